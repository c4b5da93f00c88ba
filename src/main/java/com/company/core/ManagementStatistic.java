/*
 * Keeps one Statistic per group and name in a concurrent map shared by the whole process, so
 * repeated createStatistic calls for the same pair share one counter; updateStatistic adds a
 * timing and logs the running totals at debug.
 */
package com.company.core;

import com.company.core.data.Statistic;
import com.company.core.data.StatisticGroup;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Process-wide call statistics, logged at debug on each update. */
public final class ManagementStatistic {

    private static final Logger LOGGER = LoggerFactory.getLogger(ManagementStatistic.class);
    private static final ConcurrentMap<String, Statistic> STATISTICS = new ConcurrentHashMap<>();

    public static Statistic createStatistic(String name, StatisticGroup group) {
        // The key is group + "/" + name, for example REST/token. computeIfAbsent creates the entry
        // at most once, even under concurrent calls.
        return STATISTICS.computeIfAbsent(group + "/" + name, key -> new Statistic(name, group));
    }

    public static void updateStatistic(Statistic statistic, long millis, String details) {
        statistic.add(millis);
        LOGGER.debug("{} ({})", statistic, details);
    }
}
