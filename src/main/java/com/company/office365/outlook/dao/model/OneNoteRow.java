/*
 * Row for one OneNote page of a point, with its section, content URL and level.
 */
package com.company.office365.outlook.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.dao.model.Row;

/** A OneNote page in a point. */
public class OneNoteRow extends Row {

    /**
     * Indexes follow the column list in the constructor, with ID at 0, and must stay in step with
     * it.
     */
    public static final int ID = 0, EXTERNAL_ID = 1, TITLE = 2, SECTION_ID = 3, CREATED_DATE_TIME = 4,
            LAST_MODIFIED_DATE_TIME = 5, CONTENT_URL = 6, POINT_ID = 7, LEVEL = 8, CHECKSUM = 9, STATUS = 10;

    public OneNoteRow() {
        super("ONE_NOTE", "ID", "EXTERNAL_ID", "TITLE", "SECTION_ID", "CREATED_DATE_TIME", "LAST_MODIFIED_DATE_TIME",
                "CONTENT_URL", "POINT_ID", "LEVEL", "CHECKSUM", "STATUS");
    }

    public String getExternalId() { return getString(EXTERNAL_ID); }
    public OneNoteRow setExternalId(String value) { return set(EXTERNAL_ID, value); }
    public Long getChecksum() { return getLong(CHECKSUM); }
    /**
     * CHECKSUM is set from a primitive long and read back boxed through getChecksum.
     */
    public OneNoteRow setChecksum(long value) { return set(CHECKSUM, value); }
    public String getPointId() { return getString(POINT_ID); }
    public OneNoteRow setPointId(String value) { return set(POINT_ID, value); }
    public Status getStatus() { return getEnum(STATUS, Status.class); }
    /**
     * STATUS is stored and read back as a Status enum.
     */
    public OneNoteRow setStatus(Status value) { return set(STATUS, value); }
}
