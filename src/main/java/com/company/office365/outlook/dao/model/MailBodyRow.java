/*
 * Row holding one numbered part of a message's body text, tied to the message through MESSAGE_ID.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.dao.model.Row;

/** One part of a message body. */
public class MailBodyRow extends Row {

    /**
     * Indexes follow the column list passed to the superclass, ID first.
     */
    public static final int ID = 0, MESSAGE_ID = 1, PART = 2, BODY = 3;

    public MailBodyRow() {
        super("MAIL_BODY", "ID", "MESSAGE_ID", "PART", "BODY");
    }

    public String getMessageId() { return getString(MESSAGE_ID); }
    public MailBodyRow setMessageId(String value) { return set(MESSAGE_ID, value); }
    public Integer getPart() { return getInteger(PART); }
    /**
     * PART is set from an int and read back boxed as Integer.
     */
    public MailBodyRow setPart(int value) { return set(PART, value); }
    public String getBody() { return getString(BODY); }
    public MailBodyRow setBody(String value) { return set(BODY, value); }
}
