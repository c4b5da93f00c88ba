/*
 * Session type whose DAO factory and gate factory are bound to the Outlook types, so gates can
 * reach OutlookGateFactory methods such as getBatch through it.
 */
package com.company.office365.outlook.data;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

/** The session of one Outlook request. */
public class OutlookSessionFactory<D extends OutlookDaoFactory, G extends OutlookGateFactory> extends SessionFactory<D, G> {

    /**
     * Passes the request and the shared resources straight to SessionFactory.
     */
    public OutlookSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resources) {
        super(request, resources);
    }
}
