package com.company.office365.outlook.dao.model.data;

/** The role of a recipient row in its message. */
public enum RecipientType {
    FROM, SENDER, TO, CC, BCC
}
