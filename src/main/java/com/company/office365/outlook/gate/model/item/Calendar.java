/*
 * Calendar event as read from JSON; HandlerUtil.readItem parses stored event blobs into it.
 * Timestamps stay strings, and the organizer reuses Contact, whose emailAddress carries the
 * person.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** A Graph calendar event. */
public class Calendar extends BaseResponse {

    private String changeKey, createdDateTime, lastModifiedDateTime, subject;
    private ItemBody body;
    private DateTimeZone start, end;
    private Location location;
    private Contact organizer;
    private List<Attendee> attendees;
    /**
     * These Boolean wrappers stay null when the key is absent. The is-prefixed JSON keys map onto
     * fields without the prefix.
     */
    @JsonProperty("isAllDay") private Boolean allDay;
    @JsonProperty("isCancelled") private Boolean cancelled;
    /**
     * No getters exist for sensitivity, showAs, allDay or cancelled, so these values are only kept
     * as parsed.
     */
    private String importance, sensitivity, showAs;
    private Boolean hasAttachments;

    public String getChangeKey() { return changeKey; }
    public String getCreatedDateTime() { return createdDateTime; }
    public String getLastModifiedDateTime() { return lastModifiedDateTime; }
    public String getSubject() { return subject; }
    public ItemBody getBody() { return body; }
    public DateTimeZone getStart() { return start; }
    public DateTimeZone getEnd() { return end; }
    public Location getLocation() { return location; }
    public Contact getOrganizer() { return organizer; }
    public List<Attendee> getAttendees() { return attendees; }
    public String getImportance() { return importance; }
    public Boolean getHasAttachments() { return hasAttachments; }

    /**
     * Pairs a local date-time string with its time zone name; neither is parsed here.
     */
    public static class DateTimeZone {

        private String dateTime, timeZone;

        public String getDateTime() { return dateTime; }
        public String getTimeZone() { return timeZone; }
    }

    public static class Location {

        private String displayName;

        public String getDisplayName() { return displayName; }
    }
}
