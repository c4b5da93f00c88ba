package com.nakivo.nbr.controller.remote.protocol;

/** Stand-in for the controller's protocol: the error codes. */
public final class PrimaryProtocolExtender {

    public enum ErrorCode {
        GENERIC(1), EXPIRED_CLIENT_SECRET(2), INSUFFICIENT_PERMISSIONS(3), RESOURCE_LOCKED(4), FORBIDDEN(5);

        private final int code;

        ErrorCode(int code) { this.code = code; }
        public int getCode() { return code; }
    }
}
