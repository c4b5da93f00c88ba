/*
 * Outlook calendar gate with no behaviour of its own. It only fixes AbstractOffice365Gate's item
 * type to Calendar, so events run through the shared gate logic as Calendar objects.
 */
package com.company.office365.outlook.gate.impl;

import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.CalendarGate;
import com.company.office365.outlook.gate.model.item.Calendar;

/** Binds the Calendar type. */
public class CalendarGateImpl extends AbstractOffice365Gate<Calendar> implements CalendarGate {

    public CalendarGateImpl(OutlookSessionFactory<?, ?> sessionFactory) { super(sessionFactory); }
}
