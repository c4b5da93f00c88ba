/*
 * Collects queued REST requests, each a GateCriteria with its owning session, into one JSON batch
 * POST. The batch is sent with a shared OAuth2 token, and each sub-response is routed back to its
 * waiting holder. worker drives the cycle: createBatchRequest orders and chains the requests, and
 * execute sends them and records timing per session. A status switch then completes, fails or
 * re-queues each holder through reOffer. forceRefreshToken is shared state: an unauthorized
 * sub-response sets it during one batch, and execute uses and clears it on the next.
 */
package com.company.office365.process;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.gate.GateFactory;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.core.process.AbstractProcess;
import com.company.core.process.ProcessHolder;
import com.company.core.process.ProcessProps;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.gate.impl.MSGraphOAuth2GateImpl;
import com.company.office365.outlook.gate.model.BatchRequest;
import com.company.office365.outlook.gate.model.BatchResponse;
import com.company.office365.outlook.gate.model.Request;
import com.company.office365.outlook.gate.model.Response;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.ResolvableType;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * T is the body type of each sub-response; each process input pairs a request's criteria with the
 * session it belongs to.
 */
public class MsRestBatch<T extends BaseResponse>
        extends AbstractProcess<Pair<GateCriteria, SessionFactory>, T> {

    /**
     * BatchResponse parameterized with the caller's type reference; execute uses it to deserialize
     * the whole response.
     */
    private final ResolvableType resolvableType;
    private final Class<T> clazz;
    /**
     * Template for the outer request; it is cloned for each batch before the token, timeouts and
     * body are set.
     */
    private final GateCriteria batchCriteria;
    /**
     * Set by an unauthorized sub-response in worker and read then cleared by execute, so the
     * refreshed token applies to the following batch.
     */
    private boolean forceRefreshToken = false;
    /**
     * Holds the OAuth2 gate that issues the batch token; execute replaces that gate on every call.
     */
    private final GateFactory<?, TokenInfo> gateFactory;
    private final String name;


    public MsRestBatch(Class<T> clazz,
                       ParameterizedTypeReference<?> typeReference,
                       OAuth2Gate<TokenInfo> oAuth2Gate,
                       Logger logger,
                       GateCriteria batchCriteria,
                       ProcessProps props,
                       String name) {
        // The process and the criteria both get the label name-batch/SimpleName; name "mail" with
        // Message gives "mail-batch/Message".
        super(logger, String.join("/", name + "-batch", clazz.getSimpleName()), props);
        this.clazz = clazz;
        batchCriteria.setDescription(String.join("/", name + "-batch", clazz.getSimpleName()));
        this.batchCriteria = batchCriteria;
        this.resolvableType = ResolvableType.forClassWithGenerics(BatchResponse.class,
                ResolvableType.forType(typeReference));
        this.gateFactory = new GateFactory<>();
        this.gateFactory.setOAuth2Gate(oAuth2Gate);
        this.name = name;
    }

    /**
     * Binds a new gate to the given session; execute calls this once per batch.
     */
    public synchronized void resetOAuth2Gate(SessionFactory<?, ?> sessionFactory) {
        gateFactory.setOAuth2Gate(new MSGraphOAuth2GateImpl(sessionFactory));
    }

    /**
     * Runs one batch. Holders matched by response id are removed from the list and resolved one by
     * one. The thread then sleeps if a sub-response or the whole batch called for a pause.
     */
    @Override
    protected void worker(List<ProcessHolder<Pair<GateCriteria, SessionFactory>, T>> holders)
            throws JsonProcessingException {
        /* create request */
        BatchRequest batchRequest = createBatchRequest(holders);
        /* execute request */
        ResponseEntity<BatchResponse<T>> batchResponse = execute(batchRequest, holders);

        // Largest Retry-After seen across throttled sub-responses; it turns into one shared sleep
        // at the end.
        int retryAfterSec = 0;
        if (Objects.equals(batchResponse.getStatusCode(), HttpStatus.OK)) {
            // The debug dump below happens only if at least one session in the batch has profiling
            // on.
            boolean profiling = holders.stream().anyMatch(
                    item -> item.getHolder().getRight().isProfiling()
            );

            List<String> failedRequests = new ArrayList<>();

            BatchResponse<T> response = batchResponse.getBody();

            // Sub-responses are matched to holders by request id, which createBatchRequest sets on
            // every criteria before sending.
            for (Response<T> resp : response.getResponses()) {
                for (Iterator<ProcessHolder<Pair<GateCriteria, SessionFactory>, T>>
                     iterator = holders.iterator();
                     iterator.hasNext(); ) {

                    ProcessHolder<Pair<GateCriteria, SessionFactory>, T> processHolder
                            = iterator.next();
                    Pair<GateCriteria, SessionFactory> holder = processHolder.getHolder();
                    GateCriteria criteria = holder.getLeft();
                    SessionFactory sessionFactory = holder.getRight();

                    if (!Objects.equals(criteria.getRequestId(), resp.getId())) {
                        continue;
                    }

                    /* remove item from initial list */
                    iterator.remove();

                    try {
                        HttpStatus statusCode = HttpStatus.valueOf(resp.getStatus());
                        // Records the status for the session with zero time, because execute
                        // already charged the batch's elapsed time.
                        sessionFactory.measure(statusCode).addInteractionTime(0, holders.size());
                        T body = resp.getBody();
                        if (!Objects.equals(statusCode, HttpStatus.OK)) {
                            failedRequests.add(resp.getId() +
                                    StringUtils.wrapSquareBrackets(sessionFactory.getId()));
                        }

                        com.company.office365.outlook.gate.model.item.Error error;
                        try {
                            // A body that is not of the expected type shows up here as
                            // ClassCastException. The holder is then re-queued without lowering
                            // its Prefer limit, and the loop moves on to the next holder.
                            error = Objects.nonNull(body) ? body.getError() : null;
                        } catch (ClassCastException ex) {
                            reOffer(processHolder, false);
                            CommonException.ignore(ex);
                            continue;
                        }

                        // An empty Error lets the cases below read code and message without null
                        // checks.
                        if (Objects.isNull(error)) {
                            error = new com.company.office365.outlook.gate.model.item.Error();
                        }

                        // Each holder leaves this switch completed, re-queued, or failed by the
                        // exception handler below.
                        switch (statusCode) {
                            case OK:
                                processHolder.successful(body);
                                break;
                            // Throttling re-queues the holder with a lowered Prefer limit. It also
                            // raises the shared pause to this response's Retry-After when larger,
                            // so values of 5 and 12 seconds give 12.
                            case TOO_MANY_REQUESTS:
                            case SERVICE_UNAVAILABLE:
                                sessionFactory.addWarning(NotificationService.ID.error291)
                                        .setOnline(true);
                                reOffer(processHolder, true);
                                retryAfterSec = Math.max(
                                        RestUtil.getRetryAfter(
                                                (String) resp.getHeaders().get("Retry-After")
                                        ),
                                        retryAfterSec
                                );
                                break;
                            case UNAUTHORIZED:
                                // A 401 becomes a final error only when the marker appears in the
                                // error's message or code. Otherwise the token is forced to
                                // refresh and the request is retried like a timeout.
                                if (indicatesExpiredAzureClientSecret(error)) {
                                    throw CommonException.newBuilder()
                                            .setId(PrimaryProtocolExtender.ErrorCode.EXPIRED_CLIENT_SECRET.getCode())
                                            .setCode(ExceptionCode.OAUTH2).setMessage(
                                                    "[%s] %s - %s", statusCode,
                                                    error.getCode(), error.getMessage()
                                            ).build();
                                }
                                forceRefreshToken = true;
                                // retried like a timeout, with a refreshed token
                            case REQUEST_TIMEOUT:
                            case GATEWAY_TIMEOUT:
                            case BAD_GATEWAY:
                                // Gives the retry longer timeouts; execute takes the largest
                                // timeout among the holders, so this raises the whole next batch's
                                // timeouts.
                                criteria.setConnectTimeout(RestUtil.getTimeoutByAttempt(5));
                                criteria.setReadTimeout(RestUtil.getTimeoutByAttempt(5));
                                reOffer(processHolder, true);
                                break;
                            // Exceptions thrown in this switch are caught below and fail only this
                            // holder; the rest of the batch still gets processed.
                            case LOCKED:
                                throw CommonException.newBuilder()
                                        .setMessage("[%s] %s - %s", statusCode,
                                                error.getCode(), error.getMessage())
                                        .setId(PrimaryProtocolExtender.ErrorCode.RESOURCE_LOCKED.getCode())
                                        .setCode(ExceptionCode.LOCKED).build();
                            case GONE:
                                throw CommonException.newBuilder()
                                        .setCode(ExceptionCode.RESOURCE_GONE).build();
                            // Re-queued without lowering the Prefer limit, but its Retry-After
                            // still counts toward the shared pause.
                            case FAILED_DEPENDENCY:
                                reOffer(processHolder, false);
                                retryAfterSec = Math.max(
                                        RestUtil.getRetryAfter(
                                                (String) resp.getHeaders().get("Retry-After")
                                        ),
                                        retryAfterSec
                                );
                                break;
                            case FORBIDDEN:
                                throw CommonException.newBuilder()
                                        .setId(PrimaryProtocolExtender.ErrorCode.FORBIDDEN.getCode())
                                        .setCode(ExceptionCode.FORBIDDEN).setMessage(
                                                "[%s] %s - %s", statusCode,
                                                error.getCode(), error.getMessage()
                                        ).build();
                            // A missing item completes with a null body rather than failing,
                            // unless the marker is present. For messages, a warning with the URI
                            // is also added.
                            case NOT_FOUND:
                                if (clazz == Message.class) {
                                    sessionFactory.addWarning(
                                            NotificationService.ID.error285,
                                            criteria.getUri()
                                    );
                                }
                                if (indicatesExpiredAzureClientSecret(error)) {
                                    throw CommonException.newBuilder()
                                            .setId(PrimaryProtocolExtender.ErrorCode.EXPIRED_CLIENT_SECRET.getCode())
                                            .setCode(ExceptionCode.OAUTH2).setMessage(
                                                    "[%s] %s - %s", statusCode,
                                                    error.getCode(), error.getMessage()
                                            ).build();
                                }
                                processHolder.successful(null);
                                break;
                            // Completes with a null body like a missing item, after logging the
                            // URI and the error.
                            case INTERNAL_SERVER_ERROR:
                                sessionFactory.warn("500 UNABLE TO RECEIVE ITEM BY URL: \"{}\" " +
                                                "ERROR: \"{} - {}\"", criteria.getUri(),
                                        error.getCode(), error.getMessage());
                                if (clazz == Message.class) {
                                    sessionFactory.addWarning(
                                            NotificationService.ID.error276,
                                            criteria.getUri()
                                    );
                                }
                                processHolder.successful(null);
                                break;
                            // Two known error messages are treated as a missing item; any other
                            // 400 falls through to the generic error.
                            case BAD_REQUEST:
                                if (Objects.nonNull(error.getMessage())
                                        && error.getMessage().startsWith("Resource not found for the " +
                                        "segment")) {
                                    processHolder.successful(null);
                                    break;
                                } else if (Objects.nonNull(error.getMessage())
                                        && error.getMessage().contains(
                                        "The object data is corrupted."
                                )) {
                                    processHolder.successful(null);
                                    break;
                                }
                                // other bad requests are reported as generic errors
                            default:
                                throw CommonException.newBuilder()
                                        .setId(PrimaryProtocolExtender.ErrorCode.GENERIC.getCode()).setMessage(
                                                "[%s] %s - %s", statusCode,
                                                error.getCode(), error.getMessage()
                                        ).build();
                        }
                    } catch (Exception ex) {
                        // Every exception, including those thrown from the switch, is logged and
                        // fails only this holder.
                        ApplicationContextProvider.getErrorLogger().error(ex.getMessage(), ex);
                        processHolder.failed(ex);
                    }
                }
            }

            // Logs the whole request and response as JSON, together with the failed ids and their
            // session ids. This happens only when something failed and profiling is on.
            if (!failedRequests.isEmpty() && profiling) {
                logger.debug("Batch request \"{}\", batch response \"{}\", see details for " +
                                "\"{}\"",
                        ApplicationContextProvider.getObjectMapper().writeValueAsString(batchRequest),
                        ApplicationContextProvider.getObjectMapper().writeValueAsString(response),
                        failedRequests
                );
            }
        } else {
            // A non-200 status for the whole batch re-queues every holder without lowering Prefer
            // limits and forces a one-second pause.
            holders.forEach(holder -> reOffer(holder, false));

            retryAfterSec = 1;
        }

        // Blocks this worker thread; with several throttled responses the sleep is the largest
        // single Retry-After, not their sum.
        if (retryAfterSec > 0) {
            long millis = TimeUnit.SECONDS.toMillis(retryAfterSec);
            logger.warn("Sleep on: {}", ConverterUtils.formatTime(millis));
            ThreadUtils.sleep(millis);
        }
    }

    /**
     * Sends the batch under a new session built from one holder's request, so that session's
     * settings apply to the single outer call.
     */
    private ResponseEntity<BatchResponse<T>> execute(
            BatchRequest batchRequest,
            List<ProcessHolder<Pair<GateCriteria, SessionFactory>, T>> holders) {

        SessionFactory<?, GateFactory<?, ?>> batchSessionFactory = new SessionFactory<>(
                holders.stream().findAny().get().getHolder().getRight().getRequest(), null
        );

        /* reset o auth gate */
        resetOAuth2Gate(batchSessionFactory);

        batchSessionFactory.setGateFactory(gateFactory);
        batchSessionFactory.setLogger(super.logger);

        // Each timeout is the largest among the holders, with 3000 when none gives a value, and
        // never drops below RestUtil's attempt-3 timeout.
        GateCriteria criteria = this.batchCriteria.clone()
                .setHeader("Authorization", batchSessionFactory.getGateFactory().getOAuth2Gate()
                        .authorizationToken(forceRefreshToken, this.batchCriteria.getResource(),
                                this.batchCriteria.getGrantType()))
                .setHeader("Content-Type", "application/json")
                .setConnectTimeout(Math.max(holders.stream().mapToInt(
                        item -> item.getHolder().getLeft().getConnectTimeout()).max()
                        .orElse(3000), RestUtil.getTimeoutByAttempt(3))
                )
                .setReadTimeout(Math.max(holders.stream().mapToInt(
                        item -> item.getHolder().getLeft().getReadTimeout()).max()
                        .orElse(3000), RestUtil.getTimeoutByAttempt(3))
                )
                .setBody(batchRequest, BodyFormat.OBJECT)
                .setSessionFactory(batchSessionFactory)
                .setHttpMethod(HttpMethod.POST);

        long start = DatetimeUtils.nowMillis();
        ResponseEntity<BatchResponse<T>> response = RestUtil.execute(criteria,
                ParameterizedTypeReference.forType(resolvableType.getType()), true);
        long elapsedTime = DatetimeUtils.nowMillis() - start;

        // Timing is added once per session id. A session with several requests in the batch is
        // charged the elapsed time once, with the batch size as the count.
        Set<String> uniqueSessions = new HashSet<>();

        holders.forEach(item -> {
            SessionFactory<?, ?> sessionFactory = item.getHolder().getRight();
            if (!uniqueSessions.contains(sessionFactory.getId())) {
                uniqueSessions.add(sessionFactory.getId());
                sessionFactory.measure(
                        String.join("-", clazz.getSimpleName(), name, "batch")
                ).addInteractionTime(elapsedTime, holders.size());
            }
        });

        // Cleared only after the call returns; if the call throws, the flag stays set for the next
        // attempt.
        forceRefreshToken = false;

        return response;
    }

    /**
     * Sorts holders in place and turns each into a batch entry that depends on the one before it,
     * so they run in list order. The comparator uses the negated header check, and false orders
     * before true. Holders carrying x-ms-throttle-priority therefore come first, and the stable
     * sort keeps the rest of the order.
     */
    private BatchRequest createBatchRequest(
            List<ProcessHolder<Pair<GateCriteria, SessionFactory>, T>> holders) {
        /* sort using priorities */
        holders.sort(
                Comparator.comparing(
                        item -> !item.getHolder().getLeft().getHeaders()
                                .containsKey("x-ms-throttle-priority")
                )
        );

        String dependsOn = null;
        BatchRequest batchRequest = new BatchRequest();
        for (ProcessHolder<Pair<GateCriteria, SessionFactory>, T> holder : holders) {
            GateCriteria criteria = holder.getHolder().getLeft();

            // Request ids link sub-responses back to holders, so one is generated when missing.
            if (StringUtils.isEmpty(criteria.getRequestId())) {
                criteria.setRequestId(StringUtils.uuid());
            }

            Request request = new Request();
            for (Map.Entry<String, List<String>> entry : criteria.getHeaders().entrySet()) {
                // The outer request carries the token, so inner Authorization headers are dropped.
                if (Objects.equals("Authorization", entry.getKey())) {
                    continue;
                }

                String separator = ";";
                // Multiple header values are joined with ';', except Prefer, which is joined with
                // ','.
                if (Objects.equals("Prefer", entry.getKey())) {
                    separator = ",";
                }

                request.addHeader(entry.getKey(), String.join(separator, entry.getValue()));
            }

            request.setMethod(criteria.getHttpMethod());
            request.setId(criteria.getRequestId());

            String path = criteria.getUri();
            for (int i = 0; i <= 3; i++) {
                path = path.substring(path.indexOf("/") + 1);
            }

            request.setUrl(Office365Util.getPathValue(path));
            // The first entry has no dependency; each later entry depends on the id of the one
            // before it.
            if (StringUtils.notEmpty(dependsOn)) {
                request.setDependsOn(Collections.singletonList(dependsOn));
            }
            dependsOn = request.getId();
            batchRequest.addBatch(request);
        }
        return batchRequest;
    }

    /**
     * changeLimit replaces an existing Prefer header with the value for 100 but never adds one.
     * The high throttle priority, always set here, makes the holder sort first in the next batch.
     */
    private void reOffer(
            ProcessHolder<Pair<GateCriteria, SessionFactory>, T> holder,
            boolean changeLimit) {
        GateCriteria criteria = holder.getHolder().getLeft();

        if (changeLimit && criteria.getHeaders().containsKey("Prefer")) {
            criteria.setHeader("Prefer", OutlookUtil.getPreferHeaders(100));
        }

        criteria.setHeader("x-ms-throttle-priority", "high");
        super.offer(holder);
    }

    /**
     * True when the marker appears in the error's message or its code; a null error, message or
     * code counts as no match.
     */
    private static boolean indicatesExpiredAzureClientSecret(
            com.company.office365.outlook.gate.model.item.Error error) {
        if (Objects.isNull(error)) {
            return false;
        }
        String marker = "AADSTS7000222";
        String message = error.getMessage();
        if (Objects.nonNull(message) && message.contains(marker)) {
            return true;
        }
        String code = error.getCode();
        return Objects.nonNull(code) && code.contains(marker);
    }
}
