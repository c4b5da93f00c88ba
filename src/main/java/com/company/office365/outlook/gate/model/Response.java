/*
 * Mirror of one inner batch response read back from JSON, with the body typed by the caller's T.
 */
package com.company.office365.outlook.gate.model;

import java.util.HashMap;
import java.util.Map;

/** One inner response of a Graph batch. */
public class Response<T> {

    private String id;
    /**
     * Stays 0 when the JSON has no status.
     */
    private int status;
    /**
     * Starts as an empty map rather than null.
     */
    private Map<String, Object> headers = new HashMap<>();
    private T body;

    public String getId() { return id; }
    public int getStatus() { return status; }
    public Map<String, Object> getHeaders() { return headers; }
    public T getBody() { return body; }
}
