package com.company.core.data;

/** How RestUtil sends a body. */
public enum BodyFormat {
    FORM, OBJECT
}
