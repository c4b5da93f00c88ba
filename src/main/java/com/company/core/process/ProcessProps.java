/*
 * Immutable settings: how many jobs one worker call may receive and how many threads serve the
 * queue.
 */
package com.company.core.process;

/** Settings of an AbstractProcess. */
public class ProcessProps {

    private final int batchSize;
    private final int threads;

    public ProcessProps(int batchSize, int threads) { this.batchSize = batchSize; this.threads = threads; }
    public int getBatchSize() { return batchSize; }
    public int getThreads() { return threads; }
}
