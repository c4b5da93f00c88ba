/*
 * Message gate that only fixes AbstractOffice365Gate's item type to Message, so message calls run
 * entirely through the shared gate logic.
 */
package com.company.office365.outlook.gate.impl;

import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.MessageGate;
import com.company.office365.outlook.gate.model.item.Message;

/** Binds the Message type. */
public class MessageGateImpl extends AbstractOffice365Gate<Message> implements MessageGate {

    public MessageGateImpl(OutlookSessionFactory<?, ?> sessionFactory) { super(sessionFactory); }
}
