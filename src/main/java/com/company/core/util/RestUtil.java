/*
 * Turns a GateCriteria into one HTTP exchange, using a new RestTemplate per call. The body is sent
 * as a form, as raw bytes or as JSON, and the reply is read as bytes, then mapped to the requested
 * type with the shared ObjectMapper. result is the silent form for a plain class, so a non-2xx
 * reply is returned instead of thrown. The class also parses Retry-After values and scales
 * timeouts by attempt.
 */
package com.company.core.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.product.exception.CommonException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/** Runs the HTTP call a GateCriteria describes. */
public final class RestUtil {

    public static <R> ResponseEntity<R> result(GateCriteria criteria, Class<R> clazz) { return execute(criteria, ParameterizedTypeReference.forType(clazz), true); }

    @SuppressWarnings("unchecked")
    public static <R> ResponseEntity<R> execute(GateCriteria criteria, ParameterizedTypeReference<R> type, boolean silent) {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(criteria.getConnectTimeout());
        factory.setReadTimeout(criteria.getReadTimeout());
        // Buffers the request body in memory instead of streaming it.
        factory.setOutputStreaming(false);
        // Only byte-array and form converters are registered, so by exchange time the body must be
        // byte[] or a form map; that is why other objects are serialized to JSON bytes below.
        RestTemplate template = new RestTemplate(Arrays.asList(new ByteArrayHttpMessageConverter(), new FormHttpMessageConverter()));
        template.setRequestFactory(factory);
        if (silent) {
            // Reporting no error returns 4xx and 5xx replies like successes, so callers must check
            // the status code.
            template.setErrorHandler(new DefaultResponseErrorHandler() {
                @Override
                public boolean hasError(ClientHttpResponse response) { return false; }
            });
        }
        ObjectMapper mapper = ApplicationContextProvider.getObjectMapper();
        HttpHeaders headers = new HttpHeaders();
        headers.putAll(criteria.getHeaders());
        Object body = criteria.getBody();
        try {
            if (Objects.equals(criteria.getBodyFormat(), BodyFormat.FORM)) {
                MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
                ((List<BasicNameValuePair>) body).forEach(pair -> form.add(pair.getName(), pair.getValue()));
                body = form;
            } else if (Objects.nonNull(body) && !(body instanceof byte[])) {
                body = mapper.writeValueAsBytes(body);
                if (Objects.isNull(headers.getContentType())) {
                    headers.setContentType(MediaType.APPLICATION_JSON);
                }
            }
            ResponseEntity<byte[]> response = template.exchange(URI.create(criteria.getUri()),
                    criteria.getHttpMethod(), new HttpEntity<>(body, headers), byte[].class);
            Object result = response.getBody();
            // The reply is mapped only when it is non-empty and the requested type is not byte[];
            // a byte[] request gets the raw bytes.
            if (ArrayUtils.isNotEmpty(response.getBody()) && !Objects.equals(type.getType(), byte[].class)) {
                result = mapper.readValue(response.getBody(), mapper.constructType(type.getType()));
            }
            // A new entity is built so the typed body keeps the original status code and headers.
            return ResponseEntity.status(response.getStatusCodeValue()).headers(response.getHeaders()).body((R) result);
        } catch (IOException ex) {
            // Only JSON write or read failures land here. RestTemplate reports connection problems
            // with its own unchecked exceptions, which pass through.
            throw CommonException.build(ex);
        }
    }

    public static int getRetryAfter(String value) {
        try {
            // Only the numeric form is read: " 30 " gives 30. Any other text, or null, is caught
            // and gives 0.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    /**
     * Grows linearly: attempt 1 gives 10000 and attempt 3 gives 30000, on the same scale as
     * GateCriteria's default timeouts.
     */
    public static int getTimeoutByAttempt(int attempt) { return attempt * 10000; }
}
