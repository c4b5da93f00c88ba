/*
 * Contact gate that fixes the shared gate's item type to Contact and adds one extra call,
 * createPhoto, which sends the caller's criteria as a JPEG upload.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.ContactGate;
import com.company.office365.outlook.gate.model.item.Contact;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/** Binds the Contact type and PUTs contact photos. */
public class ContactGateImpl extends AbstractOffice365Gate<Contact> implements ContactGate {

    public ContactGateImpl(OutlookSessionFactory<?, ?> sessionFactory) { super(sessionFactory); }

    @Override
    public void createPhoto(GateCriteria criteria) {
        // Changes the caller's criteria in place to PUT with an image/jpeg content type and passes
        // it through authorize. It then runs the request and reads the reply as raw bytes; that
        // reply is not returned.
        RestUtil.execute(authorize(criteria.setHttpMethod(HttpMethod.PUT).setHeader(HttpHeaders.CONTENT_TYPE, MediaType.IMAGE_JPEG_VALUE)),
                ParameterizedTypeReference.<byte[]>forType(byte[].class), false);
    }
}
