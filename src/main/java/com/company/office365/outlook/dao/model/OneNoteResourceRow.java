/*
 * Row linking one named resource and its content type to a OneNote page via ONE_NOTE_ID.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.dao.model.Row;

/** A resource of a OneNote page. */
public class OneNoteResourceRow extends Row {

    /**
     * Indexes follow the constructor's column list.
     */
    public static final int ID = 0, ONE_NOTE_ID = 1, NAME = 2, CONTENT_TYPE = 3;

    public OneNoteResourceRow() {
        super("ONE_NOTE_RESOURCE", "ID", "ONE_NOTE_ID", "NAME", "CONTENT_TYPE");
    }

    public OneNoteResourceRow setOneNoteId(String value) { return set(ONE_NOTE_ID, value); }
}
