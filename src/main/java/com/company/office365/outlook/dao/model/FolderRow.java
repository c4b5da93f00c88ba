/*
 * Row for one mail folder, with its name and the point it belongs to.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.dao.model.Row;

/** A mail folder in a point; PARENT_ID is the parent's external id. */
public class FolderRow extends Row {

    /**
     * Indexes follow the column list in the constructor, with ID at 0.
     */
    public static final int ID = 0, EXTERNAL_ID = 1, PARENT_ID = 2, NAME = 3, POINT_ID = 4;

    public FolderRow() {
        // FOLDER is the table name; the five strings after it are the columns.
        super("FOLDER", "ID", "EXTERNAL_ID", "PARENT_ID", "NAME", "POINT_ID");
    }

    public String getExternalId() { return getString(EXTERNAL_ID); }
    public FolderRow setExternalId(String value) { return set(EXTERNAL_ID, value); }
    public String getParentId() { return getString(PARENT_ID); }
    public FolderRow setParentId(String value) { return set(PARENT_ID, value); }
    public String getName() { return getString(NAME); }
    public FolderRow setName(String value) { return set(NAME, value); }
    public String getPointId() { return getString(POINT_ID); }
    public FolderRow setPointId(String value) { return set(POINT_ID, value); }
}
