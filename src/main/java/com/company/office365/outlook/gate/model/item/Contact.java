/*
 * One class serves two shapes. A stored contact fills names, the email list, folder and change
 * key; a message recipient or organizer fills only emailAddress. HandlerUtil.readItem parses
 * contact blobs into it.
 */
package com.company.office365.outlook.gate.model.item;

import java.util.List;

/** A Graph contact, or a message recipient. */
public class Contact extends BaseResponse {

    private EmailAddress emailAddress;
    /**
     * Dates stay strings; givenName, surname, companyName, jobTitle and mobilePhone have no
     * getters.
     */
    private String changeKey, parentFolderId, createdDateTime, lastModifiedDateTime, displayName, givenName, surname;
    private List<EmailAddress> emailAddresses;
    private String companyName, jobTitle, mobilePhone;

    public EmailAddress getEmailAddress() { return emailAddress; }
    public String getChangeKey() { return changeKey; }
    public String getParentFolderId() { return parentFolderId; }
    public String getCreatedDateTime() { return createdDateTime; }
    public String getLastModifiedDateTime() { return lastModifiedDateTime; }
    public String getDisplayName() { return displayName; }
    public List<EmailAddress> getEmailAddresses() { return emailAddresses; }
}
