package com.company.office365.outlook.gate.model.item.extendedproperty;

/** A single-value extended property of an item. */
public class ExtendedProperty {

    private String id, value;

    public String getId() { return id; }
    public String getValue() { return value; }
}
