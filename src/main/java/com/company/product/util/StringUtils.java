/*
 * String helpers, including a 64-bit hash of a string's UTF-8 bytes.
 */
package com.company.product.util;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/** String helpers. */
public final class StringUtils {

    /**
     * Starts from a fixed seed, then for each byte XORs it in and multiplies by a fixed constant,
     * letting overflow wrap. Equal strings give equal hashes, but different strings can collide.
     */
    public static long convertToLong(String value) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            hash = (hash ^ (b & 0xff)) * 0x100000001b3L;
        }
        return hash;
    }

    public static boolean isEmpty(String value) { return Objects.isNull(value) || value.isEmpty(); }
    public static boolean notEmpty(String value) { return !isEmpty(value); }
    public static String uuid() { return UUID.randomUUID().toString(); }
    public static String wrapSquareBrackets(String value) { return "[" + value + "]"; }
}
