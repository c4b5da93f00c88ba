package com.company.office365.outlook.gate;

import com.company.core.data.GateCriteria;

import java.util.List;

/** Reads and creates Graph items of type T. */
public interface Office365Gate<T> {

    T get(GateCriteria criteria);
    List<T> list(GateCriteria criteria);
    T create(GateCriteria criteria);
    byte[] getContent(GateCriteria criteria);
}
