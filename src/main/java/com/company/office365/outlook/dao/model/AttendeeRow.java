/*
 * Row holding one attendee of an event, linked to the event through CALENDAR_ID.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.dao.model.Row;

/** An attendee of an event. */
public class AttendeeRow extends Row {

    /**
     * Each index is the column's position in the names passed after the table name below, so the
     * two lists must change together.
     */
    public static final int ID = 0, CALENDAR_ID = 1, TYPE = 2, NAME = 3, ADDRESS = 4, RESPONSE = 5;

    /**
     * Passes the table name first, then the columns in index order starting with ID at 0.
     */
    public AttendeeRow() {
        super("ATTENDEE", "ID", "CALENDAR_ID", "TYPE", "NAME", "ADDRESS", "RESPONSE");
    }

    public String getCalendarId() { return getString(CALENDAR_ID); }
    public AttendeeRow setCalendarId(String value) { return set(CALENDAR_ID, value); }
    public String getType() { return getString(TYPE); }
    public AttendeeRow setType(String value) { return set(TYPE, value); }
    public String getName() { return getString(NAME); }
    public AttendeeRow setName(String value) { return set(NAME, value); }
    public String getAddress() { return getString(ADDRESS); }
    public AttendeeRow setAddress(String value) { return set(ADDRESS, value); }
    public String getResponse() { return getString(RESPONSE); }
}
