package com.company.util.resources;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Resources shared by all sessions of a run, created once per key. */
public class SharedResourcesProducer<S> {

    private final Map<Object, Object> resources = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T> T getResource(Object key, Supplier<T> supplier) {
        return (T) resources.computeIfAbsent(key, k -> supplier.get());
    }
}
