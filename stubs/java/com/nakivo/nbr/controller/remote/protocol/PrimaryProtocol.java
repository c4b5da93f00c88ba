/*
 * Mutable holders for a job request and its result status, each setter returning its own object so
 * calls chain as in the tests.
 */
package com.nakivo.nbr.controller.remote.protocol;

import java.util.List;
import java.util.Map;

/** Stand-in for the controller's protocol: its request and status. */
public final class PrimaryProtocol {

    public enum Action { BACKUP, COPY, DELETE_BACKUP, OPEN, LIST, DETAILED_INFO, DOWNLOAD, RECOVERY, SEARCH }

    public static class Request {
        private String id;
        private JavaProtocolExtender.EntryType type;
        private Action action;
        private Map<String, String> properties;

        public String getId() { return id; }
        public Request setId(String value) { id = value; return this; }
        public JavaProtocolExtender.EntryType getType() { return type; }
        public Request setType(JavaProtocolExtender.EntryType value) { type = value; return this; }
        public Action getAction() { return action; }
        public Request setAction(Action value) { action = value; return this; }
        public Map<String, String> getProperties() { return properties; }
        public Request setProperties(Map<String, String> value) { properties = value; return this; }
    }

    public static class Status {
        private String requestId;
        private int errorId;
        private String message;
        private List<String> warnings;
        private Object result;

        public String getRequestId() { return requestId; }
        public Status setRequestId(String value) { requestId = value; return this; }
        public int getErrorId() { return errorId; }
        public Status setErrorId(int value) { errorId = value; return this; }
        public String getMessage() { return message; }
        public Status setMessage(String value) { message = value; return this; }
        public List<String> getWarnings() { return warnings; }
        public Status setWarnings(List<String> value) { warnings = value; return this; }
        public Object getResult() { return result; }
        public Status setResult(Object value) { result = value; return this; }
    }
}
