/*
 * Row for one contact, filled by ContactRowConverter from a Graph contact.
 */
package com.company.office365.outlook.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.dao.model.Row;

/** A contact in a point. */
public class ContactRow extends Row {

    /**
     * Indexes follow the constructor's column list. Renaming a column also changes the JSON key it
     * is filled from; for example, PARENT_FOLDER_ID reads parentFolderId.
     */
    public static final int ID = 0, EXTERNAL_ID = 1, CHANGE_KEY = 2, PARENT_FOLDER_ID = 3, CREATED_DATE_TIME = 4,
            LAST_MODIFIED_DATE_TIME = 5, DISPLAY_NAME = 6, EMAIL_ADDRESS = 7, POINT_ID = 8, GIVEN_NAME = 9, SURNAME = 10,
            COMPANY_NAME = 11, JOB_TITLE = 12, MOBILE_PHONE = 13, CHECKSUM = 14, STATUS = 15;

    public ContactRow() {
        // EMAIL_ADDRESS reads the emailAddress key, which the converter puts in as the contact's
        // first address.
        super("CONTACT", "ID", "EXTERNAL_ID", "CHANGE_KEY", "PARENT_FOLDER_ID", "CREATED_DATE_TIME", "LAST_MODIFIED_DATE_TIME",
                "DISPLAY_NAME", "EMAIL_ADDRESS", "POINT_ID", "GIVEN_NAME", "SURNAME", "COMPANY_NAME", "JOB_TITLE", "MOBILE_PHONE",
                "CHECKSUM", "STATUS");
    }

    public String getExternalId() { return getString(EXTERNAL_ID); }
    public ContactRow setExternalId(String value) { return set(EXTERNAL_ID, value); }
    public Long getChecksum() { return getLong(CHECKSUM); }
    /**
     * CHECKSUM receives the checksum key that fill adds to the item's map.
     */
    public ContactRow setChecksum(long value) { return set(CHECKSUM, value); }
    public String getPointId() { return getString(POINT_ID); }
    public ContactRow setPointId(String value) { return set(POINT_ID, value); }
    /**
     * STATUS is read back as a Status enum.
     */
    public Status getStatus() { return getEnum(STATUS, Status.class); }
    public ContactRow setStatus(Status value) { return set(STATUS, value); }
}
