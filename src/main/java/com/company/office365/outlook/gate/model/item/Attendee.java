/*
 * Read-only view of an event attendee: its type, its reply wrapped in ResponseStatus, and its
 * email address.
 */
package com.company.office365.outlook.gate.model.item;

/** A Graph event attendee. */
public class Attendee {

    private String type;
    private ResponseStatus status;
    private EmailAddress emailAddress;

    public String getType() { return type; }
    public ResponseStatus getStatus() { return status; }
    public EmailAddress getEmailAddress() { return emailAddress; }

    /**
     * Wraps the single response string that is nested under status.
     */
    public static class ResponseStatus {

        private String response;

        public String getResponse() { return response; }
    }
}
