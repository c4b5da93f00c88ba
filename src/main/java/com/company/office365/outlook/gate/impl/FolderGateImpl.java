/*
 * Folder gate whose behaviour all comes from AbstractOffice365Gate typed to Folder; the
 * constructor only hands the session factory up to it.
 */
package com.company.office365.outlook.gate.impl;

import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.FolderGate;
import com.company.office365.outlook.gate.model.item.Folder;

public class FolderGateImpl extends AbstractOffice365Gate<Folder> implements FolderGate {

    public FolderGateImpl(OutlookSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
