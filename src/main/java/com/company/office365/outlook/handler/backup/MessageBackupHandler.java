package com.company.office365.outlook.handler.backup;

/** The MessageRow columns whose change marks a changed message. */
public class MessageBackupHandler {

    public static final int[] MESSAGE_CHECKSUM_INDEXES = {1, 2, 5, 9, 14, 15, 16, 17};
}
