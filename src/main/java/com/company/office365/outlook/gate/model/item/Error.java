/*
 * Code and message of an error returned in place of an item.
 */
package com.company.office365.outlook.gate.model.item;

/** A Graph error. */
public class Error {

    private String code, message;

    public String getCode() { return code; }
    public String getMessage() { return message; }
}
