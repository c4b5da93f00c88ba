package com.company.core.data;

/** Groups of statistics. */
public enum StatisticGroup {
    REST
}
