/*
 * Sleeps for the given time; an interrupt ends the sleep early, restores the interrupt flag and is
 * not thrown.
 */
package com.company.product.util;

/** Thread helpers. */
public final class ThreadUtils {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
