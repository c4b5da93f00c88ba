package com.company.office365.outlook.handler.backup;

import com.company.office365.outlook.dao.model.MessageRow;

/** The MessageRow columns whose change marks a changed message. */
public class MessageBackupHandler {

    public static final int[] MESSAGE_CHECKSUM_INDEXES = {MessageRow.EXTERNAL_ID, MessageRow.CHANGE_KEY,
            MessageRow.LAST_MODIFIED_DATE_TIME, MessageRow.IS_READ, MessageRow.IMPORTANCE, MessageRow.SUBJECT,
            MessageRow.FOLDER_ID, MessageRow.SIZE};
}
