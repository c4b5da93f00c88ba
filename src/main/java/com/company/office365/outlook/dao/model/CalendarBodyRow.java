/*
 * Row holding one numbered part of an event's body text, tied to its event through CALENDAR_ID.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.dao.model.Row;

/** One part of an event body. */
public class CalendarBodyRow extends Row {

    /**
     * Indexes follow the column list passed to the superclass, ID first.
     */
    public static final int ID = 0, CALENDAR_ID = 1, PART = 2, BODY = 3;

    public CalendarBodyRow() {
        super("CALENDAR_BODY", "ID", "CALENDAR_ID", "PART", "BODY");
    }

    public String getCalendarId() { return getString(CALENDAR_ID); }
    public CalendarBodyRow setCalendarId(String value) { return set(CALENDAR_ID, value); }
    public Integer getPart() { return getInteger(PART); }
    /**
     * PART is set from an int and read back boxed as Integer.
     */
    public CalendarBodyRow setPart(int value) { return set(PART, value); }
    public String getBody() { return getString(BODY); }
    public CalendarBodyRow setBody(String value) { return set(BODY, value); }
}
