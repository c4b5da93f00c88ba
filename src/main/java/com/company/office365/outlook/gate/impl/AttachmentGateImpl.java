/*
 * Attachment gate whose behaviour all comes from AbstractOffice365Gate typed to Attachment; the
 * constructor only hands the session factory up to it.
 */
package com.company.office365.outlook.gate.impl;

import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.AttachmentGate;
import com.company.office365.outlook.gate.model.item.Attachment;

public class AttachmentGateImpl extends AbstractOffice365Gate<Attachment> implements AttachmentGate {

    public AttachmentGateImpl(OutlookSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

}
