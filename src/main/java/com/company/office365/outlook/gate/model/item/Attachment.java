/*
 * Graph attachment payload. HandlerUtil.attachments builds these from stored blobs and sets the
 * type, name, content type and bytes; size has no setter and stays as parsed.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A Graph attachment; contentBytes is base64 in the JSON. */
public class Attachment extends BaseResponse {

    @JsonProperty("@odata.type") private String odataType;
    private String name, contentType;
    private Long size;
    private byte[] contentBytes;

    public void setOdataType(String value) { odataType = value; }
    public String getName() { return name; }
    public void setName(String value) { name = value; }
    public String getContentType() { return contentType; }
    public void setContentType(String value) { contentType = value; }
    public Long getSize() { return size; }
    public byte[] getContentBytes() { return contentBytes; }
    public void setContentBytes(byte[] value) { contentBytes = value; }
}
