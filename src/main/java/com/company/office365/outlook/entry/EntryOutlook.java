/*
 * Entry point for the two mailbox entry types named in @EntryService. It pairs each operation with
 * a handler and creates the session factory those handlers work with. Each get...Handler method
 * builds its handler typed to OutlookSessionFactory; downloads go to ExportObjectHandler and
 * backup deletion to DeleteBackupV2Handler. createSessionFactory builds one session factory per
 * request and links it to gate and DAO factory beans before returning it.
 */
package com.company.office365.outlook.entry;

import com.company.core.entry.AbstractEntry;
import com.company.core.entry.EntryService;
import com.company.core.handler.Handler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.handler.CopyHandler;
import com.company.office365.outlook.handler.DeleteBackupV2Handler;
import com.company.office365.outlook.handler.DetailInfoHandler;
import com.company.office365.outlook.handler.ExportObjectHandler;
import com.company.office365.outlook.handler.ListHandler;
import com.company.office365.outlook.handler.OpenHandler;
import com.company.office365.outlook.handler.SearchHandler;
import com.company.office365.outlook.handler.backup.BackupHandler;
import com.company.office365.outlook.handler.recovery.RecoveryHandler;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

@EntryService({JavaProtocolExtender.EntryType.USER_MAILBOX, JavaProtocolExtender.EntryType.OTHER_MAILBOX})
public class EntryOutlook extends AbstractEntry<OutlookSessionFactory<?, ?>> {

    // Each getter creates a new handler on every call, so no handler instance is shared between
    // calls.
    protected Handler<?, OutlookSessionFactory<?, ?>> getDeleteBackupHandler() {
        return new DeleteBackupV2Handler<>();
    }

    protected Handler<?, OutlookSessionFactory<?, ?>> getBackupHandler() {
        return new BackupHandler();
    }

    protected Handler<?, OutlookSessionFactory<?, ?>> getCopyHandler() {
        return new CopyHandler();
    }

    protected Handler<?, OutlookSessionFactory<?, ?>> getOpenHandler() {
        return new OpenHandler();
    }

    protected Handler<?, OutlookSessionFactory<?, ?>> getListHandler() {
        return new ListHandler();
    }

    protected Handler<?, OutlookSessionFactory<?, ?>> getDetailedInfoHandler() {
        return new DetailInfoHandler();
    }

    protected Handler<?, OutlookSessionFactory<?, ?>> getDownloadHandler() {
        return new ExportObjectHandler();
    }

    protected Handler<?, OutlookSessionFactory<?, ?>> getRecoveryHandler() {
        return new RecoveryHandler();
    }

    protected Handler<?, OutlookSessionFactory<?, ?>> getSearchHandler() {
        return new SearchHandler();
    }

    @Override
    public OutlookSessionFactory<?, ?> createSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resources) {
        // The session factory is built from the incoming request and the shared status resources.
        OutlookSessionFactory<OutlookDaoFactory, OutlookGateFactory> sessionFactory = new OutlookSessionFactory<>(request, resources);
        OutlookGateFactory gateFactory = getBean(OutlookGateFactory.class);
        // The gate factory and the session factory are set to reference each other before the
        // session factory is returned. The DAO factory also comes from a bean lookup.
        gateFactory.setSessionFactory(sessionFactory);
        sessionFactory.setGateFactory(gateFactory);
        sessionFactory.setDaoFactory(getBean(OutlookDaoFactory.class));
        return sessionFactory;
    }
}
