/*
 * Row describing one attachment of an event, tied to the event through CALENDAR_ID.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.dao.model.Row;

/** An attachment of an event. */
public class CalendarAttachmentRow extends Row {

    /**
     * Indexes match the column order passed to the superclass constructor, counting from ID at 0.
     */
    public static final int ID = 0, CALENDAR_ID = 1, NAME = 2, CONTENT_TYPE = 3, SIZE = 4;

    public CalendarAttachmentRow() {
        // CALENDAR_ATTACHMENT names the table; the five strings after it are the columns indexed
        // above.
        super("CALENDAR_ATTACHMENT", "ID", "CALENDAR_ID", "NAME", "CONTENT_TYPE", "SIZE");
    }

    public String getCalendarId() { return getString(CALENDAR_ID); }
    public CalendarAttachmentRow setCalendarId(String value) { return set(CALENDAR_ID, value); }
    public String getName() { return getString(NAME); }
    public CalendarAttachmentRow setName(String value) { return set(NAME, value); }
    public String getContentType() { return getString(CONTENT_TYPE); }
    public CalendarAttachmentRow setContentType(String value) { return set(CONTENT_TYPE, value); }
    public Long getSize() { return getLong(SIZE); }
    public CalendarAttachmentRow setSize(long value) { return set(SIZE, value); }
}
