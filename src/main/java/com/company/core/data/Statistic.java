/*
 * Counts calls and total milliseconds for one group and name with atomic counters, so several
 * threads can add at once; toString prints group/name, the call count and the formatted time.
 */
package com.company.core.data;

import com.company.product.util.ConverterUtils;

import java.util.concurrent.atomic.AtomicLong;

/** One named call statistic. */
public class Statistic {

    private final String name;
    private final StatisticGroup group;
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong millis = new AtomicLong();

    public Statistic(String name, StatisticGroup group) {
        this.name = name;
        this.group = group;
    }

    /**
     * Count and time are updated separately, so a concurrent toString can see one change without
     * the other.
     */
    public void add(long millis) {
        count.incrementAndGet();
        this.millis.addAndGet(millis);
    }

    @Override
    public String toString() {
        return String.format("%s/%s: %d calls, %s", group, name, count.get(), ConverterUtils.formatTime(millis.get()));
    }
}
