/*
 * An unchecked failure that carries an error id and an optional ExceptionCode, created through
 * Builder or the static build methods.
 */
package com.company.product.exception;

import java.util.Objects;

/** The back end's failure, with an error id for the Status (0 = none) and a code. */
public class CommonException extends RuntimeException {

    private final int id;
    private final ExceptionCode code;

    private CommonException(String message, Throwable cause, int id, ExceptionCode code) {
        super(message, cause);
        this.id = id;
        this.code = code;
    }

    public int getId() { return id; }
    public ExceptionCode getCode() { return code; }
    public static CommonException build(String message, Object... args) { return newBuilder().setMessage(message, args).build(); }

    public static CommonException build(Exception ex) {
        // Returns an existing CommonException unchanged instead of wrapping it. Any other
        // exception keeps its message, or its toString when the message is null, and gets id 0 and
        // no code.
        return ex instanceof CommonException ? (CommonException) ex
                : new CommonException(Objects.toString(ex.getMessage(), ex.toString()), ex, 0, null);
    }

    public static Builder newBuilder() { return new Builder(); }
    /**
     * Discards the exception.
     */
    public static void ignore(Exception ex) { }

    /** Fluent builder of a CommonException. */
    public static class Builder {

        private int id;
        private ExceptionCode code;
        private String message;

        public Builder setId(int value) { id = value; return this; }
        public Builder setCode(ExceptionCode value) { code = value; return this; }

        public Builder setMessage(String message, Object... args) {
            // Formats only when arguments are given, so a message containing % with no arguments
            // is kept as it is.
            this.message = args.length == 0 ? message : String.format(message, args);
            return this;
        }

        /**
         * Without a message, the code's name becomes the message, or "null" when there is no code
         * either; no cause is attached.
         */
        public CommonException build() { return new CommonException(Objects.toString(message, String.valueOf(code)), null, id, code); }
    }
}
