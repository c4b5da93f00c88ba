/*
 * Builder-style description of one HTTP call: base uri, query params, headers, method, body and
 * its format, timeouts and OAuth settings. Every setter returns this, so calls chain. RestUtil
 * reads the uri, method, headers, body, body format and timeouts. The session factory and the
 * OAuth flag are stored without a getter. clone gives copies whose param and header maps change
 * independently, so one template can serve several calls.
 */
package com.company.core.data;

import com.company.product.exception.CommonException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.http.HttpMethod;

/** Describes one HTTP call for RestUtil. */
public class GateCriteria implements Cloneable {

    private final String uri;
    /**
     * Insertion order keeps the query string stable, and setting the same name again replaces its
     * value.
     */
    private Map<String, String> params = new LinkedHashMap<>();
    private Map<String, List<String>> headers = new LinkedHashMap<>();
    private String description, resource, requestId;
    private HttpMethod httpMethod = HttpMethod.GET;
    private Object body;
    private BodyFormat bodyFormat;
    private GrantType grantType;
    private SessionFactory<?, ?> sessionFactory;
    private boolean oAuthRequest;
    /**
     * Milliseconds, as SimpleClientHttpRequestFactory expects: 10000 is ten seconds.
     */
    private int connectTimeout = 10000, readTimeout = 10000;

    private GateCriteria(String uri) { this.uri = uri; }
    public static GateCriteria build(String uri) { return new GateCriteria(uri); }

    public String getUri() {
        // Uses "&" if the uri already has "?", else "?". Values are UTF-8 encoded with "+" turned
        // into "%20", and names are not encoded. For example, "/p?x=1" with q "a b" gives
        // "/p?x=1&q=a%20b".
        return params.isEmpty() ? uri : uri + (uri.contains("?") ? "&" : "?") + params.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8).replace("+", "%20"))
                .collect(Collectors.joining("&"));
    }

    public GateCriteria setParam(String name, String value) { params.put(name, value); return this; }
    public Map<String, List<String>> getHeaders() { return headers; }
    /**
     * Replaces any earlier values for the name with a fixed-size list of the given values.
     */
    public GateCriteria setHeader(String name, String... values) { headers.put(name, Arrays.asList(values)); return this; }
    public GateCriteria setDescription(String value) { description = value; return this; }
    public HttpMethod getHttpMethod() { return httpMethod; }
    public GateCriteria setHttpMethod(HttpMethod value) { httpMethod = value; return this; }
    public Object getBody() { return body; }
    public BodyFormat getBodyFormat() { return bodyFormat; }
    public GateCriteria setBody(Object body, BodyFormat bodyFormat) { this.body = body; this.bodyFormat = bodyFormat; return this; }
    public GrantType getGrantType() { return grantType; }
    public GateCriteria setGrantType(GrantType value) { grantType = value; return this; }
    public String getResource() { return resource; }
    public GateCriteria setResource(String value) { resource = value; return this; }
    public GateCriteria setSessionFactory(SessionFactory<?, ?> value) { sessionFactory = value; return this; }
    public GateCriteria setOAuthRequest(boolean value) { oAuthRequest = value; return this; }
    public String getRequestId() { return requestId; }
    public GateCriteria setRequestId(String value) { requestId = value; return this; }
    public int getConnectTimeout() { return connectTimeout; }
    public GateCriteria setConnectTimeout(int value) { connectTimeout = value; return this; }
    public int getReadTimeout() { return readTimeout; }
    public GateCriteria setReadTimeout(int value) { readTimeout = value; return this; }

    @Override
    public GateCriteria clone() {
        try {
            // super.clone copies fields shallowly. Only the two maps are re-created, so the body,
            // the header value lists and the session factory stay shared with the original.
            GateCriteria copy = (GateCriteria) super.clone();
            copy.params = new LinkedHashMap<>(params);
            copy.headers = new LinkedHashMap<>(headers);
            return copy;
        } catch (CloneNotSupportedException ex) {
            // Not expected, since the class implements Cloneable.
            throw CommonException.build(ex);
        }
    }
}
