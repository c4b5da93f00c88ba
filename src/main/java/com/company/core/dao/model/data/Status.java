package com.company.core.dao.model.data;

/** State of an item row in a point. */
public enum Status {
    ACTIVE, DELETE
}
