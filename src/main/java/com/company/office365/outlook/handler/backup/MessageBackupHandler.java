package com.company.office365.outlook.handler.backup;

/**
 * The MessageRow columns whose change means the message changed: EXTERNAL_ID, CHANGE_KEY, LAST_MODIFIED_DATE_TIME,
 * IS_READ, IMPORTANCE, SUBJECT, FOLDER_ID, SIZE.
 */
public class MessageBackupHandler {

    public static final int[] MESSAGE_CHECKSUM_INDEXES = {1, 2, 5, 9, 14, 15, 16, 17};
}
