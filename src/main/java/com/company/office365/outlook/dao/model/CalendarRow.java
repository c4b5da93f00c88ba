/*
 * Row for one event, with the column set that CalendarRowConverter fills from a Graph event.
 */
package com.company.office365.outlook.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.dao.model.Row;

/** An event in a point. */
public class CalendarRow extends Row {

    /**
     * Indexes follow the column list in the constructor. Through OutlookConverters.property, each
     * column except ID is read from its camel-case JSON key, so IS_ALL_DAY comes from isAllDay and
     * START_TIME_ZONE from the startTimeZone extra.
     */
    public static final int ID = 0, EXTERNAL_ID = 1, CHANGE_KEY = 2, CREATED_DATE_TIME = 3, LAST_MODIFIED_DATE_TIME = 4,
            SUBJECT = 5, START = 6, END = 7, POINT_ID = 8, LOCATION = 9, ORGANIZER = 10, IS_ALL_DAY = 11, IS_CANCELLED = 12,
            IMPORTANCE = 13, SENSITIVITY = 14, SHOW_AS = 15, HAS_ATTACHMENTS = 16, START_TIME_ZONE = 17, END_TIME_ZONE = 18,
            CHECKSUM = 19, STATUS = 20;

    public CalendarRow() {
        super("CALENDAR", "ID", "EXTERNAL_ID", "CHANGE_KEY", "CREATED_DATE_TIME", "LAST_MODIFIED_DATE_TIME", "SUBJECT", "START",
                "END", "POINT_ID", "LOCATION", "ORGANIZER", "IS_ALL_DAY", "IS_CANCELLED", "IMPORTANCE", "SENSITIVITY", "SHOW_AS",
                "HAS_ATTACHMENTS", "START_TIME_ZONE", "END_TIME_ZONE", "CHECKSUM", "STATUS");
    }

    public String getExternalId() { return getString(EXTERNAL_ID); }
    public CalendarRow setExternalId(String value) { return set(EXTERNAL_ID, value); }
    public Long getChecksum() { return getLong(CHECKSUM); }
    /**
     * CHECKSUM receives the value that fill computes from the item's JSON map under the key
     * checksum.
     */
    public CalendarRow setChecksum(long value) { return set(CHECKSUM, value); }
    public String getPointId() { return getString(POINT_ID); }
    public CalendarRow setPointId(String value) { return set(POINT_ID, value); }
    /**
     * STATUS is stored and read back as a Status enum through getEnum.
     */
    public Status getStatus() { return getEnum(STATUS, Status.class); }
    public CalendarRow setStatus(Status value) { return set(STATUS, value); }
}
