/*
 * Row tying a name and address to a message through MESSAGE_ID, with a RecipientType giving its
 * role.
 */
package com.company.office365.outlook.dao.model;

import com.company.office365.outlook.dao.model.data.RecipientType;
import com.company.product.dao.model.Row;

/** A sender or recipient of a message. */
public class RecipientRow extends Row {

    /**
     * Indexes follow the constructor's column list.
     */
    public static final int ID = 0, MESSAGE_ID = 1, TYPE = 2, NAME = 3, ADDRESS = 4;

    public RecipientRow() {
        // RecipientRowConverter fills these columns from the map of the contact's emailAddress
        // object, so NAME and ADDRESS read the name and address keys.
        super("RECIPIENT", "ID", "MESSAGE_ID", "TYPE", "NAME", "ADDRESS");
    }

    public String getMessageId() { return getString(MESSAGE_ID); }
    public RecipientRow setMessageId(String value) { return set(MESSAGE_ID, value); }
    public RecipientType getType() { return getEnum(TYPE, RecipientType.class); }
    /**
     * TYPE stores the enum, which getEnum reads back as RecipientType.
     */
    public RecipientRow setType(RecipientType value) { return set(TYPE, value); }
    public String getName() { return getString(NAME); }
    public RecipientRow setName(String value) { return set(NAME, value); }
    public String getAddress() { return getString(ADDRESS); }
    public RecipientRow setAddress(String value) { return set(ADDRESS, value); }
}
