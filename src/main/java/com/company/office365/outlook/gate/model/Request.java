/*
 * Holds one inner request: its id, HTTP method, URL, headers and the ids of the requests it
 * depends on; only the id can be read back.
 */
package com.company.office365.outlook.gate.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpMethod;

/** One inner request of a Graph batch. */
public class Request {

    private String id;
    private HttpMethod method;
    private String url;
    /**
     * Keeps headers in insertion order; adding a name twice keeps the later value in the first
     * position.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private List<String> dependsOn;

    public String getId() { return id; }
    public void setId(String value) { id = value; }
    public void setMethod(HttpMethod value) { method = value; }
    public void setUrl(String value) { url = value; }
    public void setDependsOn(List<String> value) { dependsOn = value; }
    public void addHeader(String name, String value) { headers.put(name, value); }
}
