/*
 * Puts an item on a blocking queue and waits for space; on interrupt it restores the interrupt
 * flag and throws a CommonException.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.concurrent.BlockingQueue;

/** Queue helpers. */
public final class QueueUtils {

    public static <T> void offer(T item, BlockingQueue<T> queue) {
        try {
            queue.put(item);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw CommonException.build(ex);
        }
    }
}
