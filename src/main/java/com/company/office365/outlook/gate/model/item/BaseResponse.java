package com.company.office365.outlook.gate.model.item;

/** Base of every Graph item: its id, or the error Graph answers instead. */
public class BaseResponse {

    private String id;
    private Error error;

    public String getId() { return id; }
    public void setId(String value) { id = value; }
    public Error getError() { return error; }
}
