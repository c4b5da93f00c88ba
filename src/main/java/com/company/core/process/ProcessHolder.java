/*
 * Pairs a job payload with a CompletableFuture: a worker completes it through successful or
 * failed, and get blocks the submitter until then.
 */
package com.company.core.process;

import com.company.product.exception.CommonException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/** One queued job of an AbstractProcess and its result. */
public class ProcessHolder<H, R> {

    private final H holder;
    private final CompletableFuture<R> result = new CompletableFuture<>();

    public ProcessHolder(H holder) { this.holder = holder; }
    public H getHolder() { return holder; }
    public void successful(R value) { result.complete(value); }
    public void failed(Exception ex) { result.completeExceptionally(ex); }

    /**
     * A RuntimeException cause is rethrown as is. Other causes, including the InterruptedException
     * itself, are wrapped in a CommonException.
     */
    public R get() {
        try {
            return result.get();
        } catch (InterruptedException | ExecutionException ex) {
            Throwable cause = ex instanceof ExecutionException ? ex.getCause() : ex;
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw CommonException.build((Exception) cause);
        }
    }
}
