/*
 * Per-request context built by an entry. It holds the request, the shared resources producer, the
 * gate and DAO factories, a pipe provider and a logger. It also keeps thread-safe stores for
 * timing measures, deduplicated warnings and a key-value cache. Handlers receive it and report
 * through it; AbstractEntry copies its warnings into the Status and then calls close, which logs
 * each measure. The factories and pipe provider are null until their setters are called.
 */
package com.company.core.data;

import com.company.core.gate.GateFactory;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.util.ConverterUtils;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The state of one request's session. */
public class SessionFactory<D, G extends GateFactory<?, ?>> {

    private final PrimaryProtocol.Request request;
    private final SharedResourcesProducer<PrimaryProtocol.Status> resources;
    /**
     * Concurrent map, so measure can be called from several threads and each key gets exactly one
     * Measure.
     */
    private final Map<Object, Measure> measures = new ConcurrentHashMap<>();
    /**
     * Warning texts are the keys, so a repeated text is kept once and getWarnings returns texts in
     * first-seen order.
     */
    private final Map<String, Warning> warnings = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Object, Object> cache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Named after the runtime class, so subclasses log under their own name unless setLogger
     * replaces it.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());
    private G gateFactory;
    private D daoFactory;
    private PipeProvider pipeProvider;

    public SessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resources) {
        this.request = request;
        this.resources = resources;
    }

    public PrimaryProtocol.Request getRequest() { return request; }
    public String getId() { return request.getId(); }
    public SharedResourcesProducer<PrimaryProtocol.Status> getResources() { return resources; }
    public Logger getLogger() { return logger; }
    public void setLogger(Logger value) { logger = value; }
    public G getGateFactory() { return gateFactory; }
    public void setGateFactory(G value) { gateFactory = value; }
    public D getDaoFactory() { return daoFactory; }
    public void setDaoFactory(D value) { daoFactory = value; }
    public PipeProvider getPipeProvider() { return pipeProvider; }
    public void setPipeProvider(PipeProvider value) { pipeProvider = value; }
    public void info(String format, Object... args) { logger.info(format, args); }
    public void warn(String format, Object... args) { logger.warn(format, args); }
    public void debug(String format, Object... args) { logger.debug(format, args); }
    public void error(String message, Throwable throwable) { logger.error(message, throwable); }

    /**
     * Never returns true: on an interrupted thread it throws, otherwise it returns false. Callers
     * that use it as a loop condition therefore abort by exception. isInterrupted leaves the
     * interrupt flag set.
     */
    public boolean isAborted() {
        if (Thread.currentThread().isInterrupted()) {
            throw CommonException.build("Session %s aborted", getId());
        }
        return false;
    }

    public boolean isProfiling() {
        Map<String, String> properties = request.getProperties();
        // True only when the "profiling" property parses as true, case-insensitively. A missing
        // map or key gives false.
        return Objects.nonNull(properties) && Boolean.parseBoolean(properties.get("profiling"));
    }

    public Measure measure(Object key) { return measures.computeIfAbsent(key, k -> new Measure()); }

    public Warning addWarning(NotificationService.ID id, Object... args) {
        // The text is the message alone, or the message + ": " + the args joined by ", ". Message
        // "M" with args 3 and "x" gives "M: 3, x", and a null arg prints as "null".
        String text = args.length == 0 ? id.getMessage() : id.getMessage() + ": "
                + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
        // The same text returns the stored Warning, so setOnline on the result changes the kept
        // entry.
        return warnings.computeIfAbsent(text, k -> new Warning());
    }

    public List<String> getWarnings() {
        // Iterating a synchronized map's key view needs the map's own lock, so the copy is taken
        // inside it.
        synchronized (warnings) {
            return new ArrayList<>(warnings.keySet());
        }
    }

    /**
     * push overwrites any value under the key, pull removes and returns it, and peek reads it
     * without removing; an absent key gives null in both reads.
     */
    public void pushCachedValue(Object key, Object value) { cache.put(key, value); }
    public Object pullCachedValue(Object key) { return cache.remove(key); }
    public Object peekCachedValue(Object key) { return cache.get(key); }
    /**
     * Only logs; measures stay in the map.
     */
    public void close() { measures.forEach((key, measure) -> logger.info("Measure \"{}\": {}", key, measure)); }

    /** Totals of one kind of interaction. */
    public static class Measure {

        /**
         * Each counter is atomic on its own, but the three are updated separately, so toString
         * during concurrent updates may mix old and new values.
         */
        private final AtomicLong calls = new AtomicLong(), items = new AtomicLong(), millis = new AtomicLong();

        /**
         * Each call counts once, adds count to items and adds millis to the total time.
         */
        public void addInteractionTime(long millis, int count) {
            calls.incrementAndGet();
            items.addAndGet(count);
            this.millis.addAndGet(millis);
        }

        @Override
        public String toString() {
            // Prints, for example, "4 calls, 120 items, " followed by the total time formatted by
            // ConverterUtils.
            return String.format("%d calls, %d items, %s", calls.get(), items.get(), ConverterUtils.formatTime(millis.get()));
        }
    }

    /** A warning kept for the Status. */
    public static class Warning {

        private boolean online;

        public Warning setOnline(boolean value) { online = value; return this; }
    }
}
