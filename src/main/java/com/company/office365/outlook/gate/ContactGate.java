/*
 * Gate for contacts, with contact and photo path segments; createPhoto adds a photo operation
 * driven by gate criteria.
 */
package com.company.office365.outlook.gate;

import com.company.core.data.GateCriteria;
import com.company.office365.outlook.gate.model.item.Contact;

public interface ContactGate extends Office365Gate<Contact> {

    String CONTACT_PATH = "contacts";
    String PHOTO_PATH = "photo";

    void createPhoto(GateCriteria criteria);
}
