/*
 * Time unit sizes in milliseconds; an hour is 3,600,000.
 */
package com.company.product.util;

/** Shared constants. */
public final class Constants {

    public static final long MILLIS_IN_SECOND = 1000L;
    public static final long MILLIS_IN_HOUR = 3600L * MILLIS_IN_SECOND;
}
