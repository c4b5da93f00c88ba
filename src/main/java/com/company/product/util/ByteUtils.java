/*
 * Serializes an object to JSON bytes with the application's ObjectMapper, turning a
 * JsonProcessingException into a CommonException.
 */
package com.company.product.util;

import com.company.core.ApplicationContextProvider;
import com.company.product.exception.CommonException;
import com.fasterxml.jackson.core.JsonProcessingException;

/** Byte helpers. */
public final class ByteUtils {

    public static byte[] bytes(Object value) {
        try {
            return ApplicationContextProvider.getObjectMapper().writeValueAsBytes(value);
        } catch (JsonProcessingException ex) {
            throw CommonException.build(ex);
        }
    }
}
