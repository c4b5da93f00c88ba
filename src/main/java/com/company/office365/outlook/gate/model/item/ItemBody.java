package com.company.office365.outlook.gate.model.item;

/** The body of a message or an event. */
public class ItemBody {

    private String contentType, content;

    public String getContentType() { return contentType; }
    public String getContent() { return content; }
}
