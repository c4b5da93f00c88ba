/*
 * Row of table POINT whose column names are passed to the base Row in index order; typed accessors
 * read and write by those indices.
 */
package com.company.core.dao.model;

import com.company.product.dao.model.Row;

/** A backup point of a user. */
public class PointRow extends Row {

    /**
     * These indices must match the column order given to super; changing one without the other
     * mixes up columns.
     */
    public static final int ID = 0, PARENT_ID = 1, USER_ID = 2, CREATED = 3;

    public PointRow() {
        super("POINT", "ID", "PARENT_ID", "USER_ID", "CREATED");
    }

    public String getParentId() { return getString(PARENT_ID); }
    public PointRow setParentId(String value) { return set(PARENT_ID, value); }
    public String getUserId() { return getString(USER_ID); }
    public PointRow setUserId(String value) { return set(USER_ID, value); }
    public PointRow setCreated(String value) { return set(CREATED, value); }
}
