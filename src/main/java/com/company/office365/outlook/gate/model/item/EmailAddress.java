/*
 * Display name and address pair shared by contacts, recipients and attendees.
 */
package com.company.office365.outlook.gate.model.item;

/** A Graph email address. */
public class EmailAddress {

    private String name, address;

    public String getName() { return name; }
    public String getAddress() { return address; }
}
