/*
 * Row for one message, filled by MessageRowConverter from a Graph message.
 */
package com.company.office365.outlook.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.dao.model.Row;

/** A message in a point. */
public class MessageRow extends Row {

    /**
     * Indexes follow the constructor's column list. Each column but ID is filled from the
     * camel-case JSON key of its name, so IS_READ_RECEIPT_REQUESTED reads isReadReceiptRequested
     * and SIZE reads the size extra the converter adds.
     */
    public static final int ID = 0, EXTERNAL_ID = 1, CHANGE_KEY = 2, PARENT_FOLDER_ID = 3, CREATED_DATE_TIME = 4,
            LAST_MODIFIED_DATE_TIME = 5, RECEIVED_DATE_TIME = 6, SENT_DATE_TIME = 7, HAS_ATTACHMENTS = 8, IS_READ = 9,
            IS_DRAFT = 10, IS_READ_RECEIPT_REQUESTED = 11, IS_DELIVERY_RECEIPT_REQUESTED = 12, INFERENCE_CLASSIFICATION = 13,
            IMPORTANCE = 14, SUBJECT = 15, FOLDER_ID = 16, SIZE = 17, CHECKSUM = 18, CONVERSATION_ID = 19, POINT_ID = 20,
            INTERNET_MESSAGE_ID = 21, STATUS = 22;

    public MessageRow() {
        // PARENT_FOLDER_ID and FOLDER_ID are separate columns; fill gives them the keys
        // parentFolderId and folderId.
        super("MESSAGE", "ID", "EXTERNAL_ID", "CHANGE_KEY", "PARENT_FOLDER_ID", "CREATED_DATE_TIME", "LAST_MODIFIED_DATE_TIME",
                "RECEIVED_DATE_TIME", "SENT_DATE_TIME", "HAS_ATTACHMENTS", "IS_READ", "IS_DRAFT", "IS_READ_RECEIPT_REQUESTED",
                "IS_DELIVERY_RECEIPT_REQUESTED", "INFERENCE_CLASSIFICATION", "IMPORTANCE", "SUBJECT", "FOLDER_ID", "SIZE",
                "CHECKSUM", "CONVERSATION_ID", "POINT_ID", "INTERNET_MESSAGE_ID", "STATUS");
    }

    public String getExternalId() { return getString(EXTERNAL_ID); }
    public MessageRow setExternalId(String value) { return set(EXTERNAL_ID, value); }
    public String getFolderId() { return getString(FOLDER_ID); }
    public MessageRow setFolderId(String value) { return set(FOLDER_ID, value); }
    public Long getChecksum() { return getLong(CHECKSUM); }
    /**
     * CHECKSUM receives the value that fill computes over the message's JSON before the extras are
     * added.
     */
    public MessageRow setChecksum(long value) { return set(CHECKSUM, value); }
    public String getPointId() { return getString(POINT_ID); }
    public MessageRow setPointId(String value) { return set(POINT_ID, value); }
    public Status getStatus() { return getEnum(STATUS, Status.class); }
    /**
     * STATUS is stored through set and read back as a Status enum.
     */
    public MessageRow setStatus(Status value) { return set(STATUS, value); }
}
