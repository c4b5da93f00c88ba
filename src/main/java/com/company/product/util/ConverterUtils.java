/*
 * Formats milliseconds as h:mm:ss.SSS; for example, 3,723,004 gives 1:02:03.004, and hours do not
 * wrap at 24.
 */
package com.company.product.util;

/** Formatting helpers. */
public final class ConverterUtils {

    public static String formatTime(long millis) {
        return String.format("%d:%02d:%02d.%03d", millis / Constants.MILLIS_IN_HOUR, millis / 60000 % 60,
                millis / Constants.MILLIS_IN_SECOND % 60, millis % Constants.MILLIS_IN_SECOND);
    }
}
