/*
 * Base of the beans that Application routes requests to. execute builds a session factory through
 * the subclass, picks the handler for the request's action, and puts the handler's return value
 * into a Status. Any exception is logged and turned into an error id and message instead of
 * escaping. Subclasses supply the session factory and one handler per action.
 */
package com.company.core.entry;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.core.handler.Handler;
import com.company.product.exception.CommonException;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/** Answers a request by running the handler for its action and turning the outcome into a Status. */
public abstract class AbstractEntry<SF extends SessionFactory<?, ?>> {

    /**
     * Field injection, so getBean works only after Spring has injected the context, not from a
     * subclass constructor.
     */
    @Autowired
    private ApplicationContext context;

    protected <T> T getBean(Class<T> clazz) { return context.getBean(clazz); }

    public abstract SF createSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resources);

    protected abstract Handler<?, SF> getBackupHandler();
    protected abstract Handler<?, SF> getCopyHandler();
    protected abstract Handler<?, SF> getDeleteBackupHandler();
    protected abstract Handler<?, SF> getOpenHandler();
    protected abstract Handler<?, SF> getListHandler();
    protected abstract Handler<?, SF> getDetailedInfoHandler();
    protected abstract Handler<?, SF> getDownloadHandler();
    protected abstract Handler<?, SF> getRecoveryHandler();
    protected abstract Handler<?, SF> getSearchHandler();

    public PrimaryProtocol.Status execute(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resources) {
        // The request id is set before anything can fail, so even an error Status names its
        // request.
        PrimaryProtocol.Status status = new PrimaryProtocol.Status().setRequestId(request.getId());
        SF sessionFactory = null;
        try {
            // Inside the try, so a failing factory also yields an error Status. sessionFactory
            // then stays null and the finally block skips warnings and close.
            sessionFactory = createSessionFactory(request, resources);
            status.setResult(getHandler(request.getAction()).handle(sessionFactory));
        } catch (Exception ex) {
            ApplicationContextProvider.getErrorLogger().error("Request {} failed", request.getId(), ex);
            // A CommonException supplies its own id. Other exceptions, or an id of 0, get the
            // GENERIC code instead.
            int id = ex instanceof CommonException ? ((CommonException) ex).getId() : 0;
            // Falls back to ex.toString() when there is no message, so an exception without a
            // message is reported by its class name.
            status.setErrorId(id == 0 ? PrimaryProtocolExtender.ErrorCode.GENERIC.getCode() : id)
                    .setMessage(Objects.toString(ex.getMessage(), ex.toString()));
        } finally {
            // In finally, so warnings gathered before a failure still reach the Status and
            // measures are logged either way.
            if (Objects.nonNull(sessionFactory)) {
                status.setWarnings(sessionFactory.getWarnings());
                sessionFactory.close();
            }
        }
        return status;
    }

    /**
     * A null action makes the switch throw NullPointerException, which execute catches like any
     * other failure.
     */
    private Handler<?, SF> getHandler(PrimaryProtocol.Action action) {
        switch (action) {
            case BACKUP: return getBackupHandler();
            case COPY: return getCopyHandler();
            case DELETE_BACKUP: return getDeleteBackupHandler();
            case OPEN: return getOpenHandler();
            case LIST: return getListHandler();
            case DETAILED_INFO: return getDetailedInfoHandler();
            case DOWNLOAD: return getDownloadHandler();
            case RECOVERY: return getRecoveryHandler();
            case SEARCH: return getSearchHandler();
            // Covers action constants without a case above.
            default: throw CommonException.build("Unsupported action %s", action);
        }
    }
}
