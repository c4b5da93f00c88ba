/*
 * Queues jobs and serves them in batches on daemon threads. The first offer starts the threads,
 * then every offer queues its holder. Each thread blocks for one job, drains up to batchSize - 1
 * more, and passes the batch to worker. If worker throws, every holder in that batch is failed, so
 * callers blocked in ProcessHolder.get return. The loop has no exit, and daemon threads do not
 * keep the JVM alive.
 */
package com.company.core.process;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;

/** A queue of jobs served in batches by daemon worker threads. */
public abstract class AbstractProcess<H, R> {

    protected final Logger logger;
    private final String name;
    private final ProcessProps props;
    private final BlockingQueue<ProcessHolder<H, R>> queue = new LinkedBlockingQueue<>();
    private boolean started;

    protected AbstractProcess(Logger logger, String name, ProcessProps props) {
        this.logger = logger;
        this.name = name;
        this.props = props;
    }

    public void offer(ProcessHolder<H, R> holder) {
        start();
        queue.offer(holder);
    }

    /**
     * synchronized with the started flag, so concurrent first offers start the threads only once.
     * The threads are named name-0, name-1, and so on.
     */
    private synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        for (int i = 0; i < props.getThreads(); i++) {
            Thread thread = new Thread(this::run, name + "-" + i);
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void run() {
        while (true) {
            List<ProcessHolder<H, R>> holders = new ArrayList<>();
            try {
                holders.add(queue.take());
                // With batch size 10, one job is taken and up to 9 more are drained. With batch
                // size 1 the drain adds none.
                queue.drainTo(holders, props.getBatchSize() - 1);
                worker(holders);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                // On success, worker itself must complete each holder; here every holder gets the
                // same exception.
                holders.forEach(holder -> holder.failed(ex));
            }
        }
    }

    protected abstract void worker(List<ProcessHolder<H, R>> holders) throws Exception;
}
