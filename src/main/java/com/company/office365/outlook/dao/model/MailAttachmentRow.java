/*
 * Row describing one attachment of a message, tied to the message through MESSAGE_ID.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.dao.model.Row;

/** An attachment of a message. */
public class MailAttachmentRow extends Row {

    /**
     * Indexes match the column order passed to the superclass, counting from ID at 0.
     */
    public static final int ID = 0, MESSAGE_ID = 1, NAME = 2, CONTENT_TYPE = 3, SIZE = 4;

    public MailAttachmentRow() {
        // MAIL_ATTACHMENT names the table; the five strings after it are the columns indexed
        // above.
        super("MAIL_ATTACHMENT", "ID", "MESSAGE_ID", "NAME", "CONTENT_TYPE", "SIZE");
    }

    public String getMessageId() { return getString(MESSAGE_ID); }
    public MailAttachmentRow setMessageId(String value) { return set(MESSAGE_ID, value); }
    public String getName() { return getString(NAME); }
    public MailAttachmentRow setName(String value) { return set(NAME, value); }
    public String getContentType() { return getString(CONTENT_TYPE); }
    public MailAttachmentRow setContentType(String value) { return set(CONTENT_TYPE, value); }
    public Long getSize() { return getLong(SIZE); }
    public MailAttachmentRow setSize(long value) { return set(SIZE, value); }
}
