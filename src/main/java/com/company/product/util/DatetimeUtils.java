/*
 * Gives the current wall-clock time in milliseconds since the epoch.
 */
package com.company.product.util;

/** Time helpers. */
public final class DatetimeUtils {

    public static long nowMillis() { return System.currentTimeMillis(); }
}
