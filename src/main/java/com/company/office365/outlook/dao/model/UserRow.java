/*
 * Row for one mailbox user, stored in table MAILBOX_USER with an ID and the user's external id.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.dao.model.Row;

/** A backed-up mailbox. */
public class UserRow extends Row {

    public static final int ID = 0, EXTERNAL_ID = 1;

    public UserRow() {
        super("MAILBOX_USER", "ID", "EXTERNAL_ID");
    }

    public String getExternalId() { return getString(EXTERNAL_ID); }
    public UserRow setExternalId(String value) { return set(EXTERNAL_ID, value); }
}
