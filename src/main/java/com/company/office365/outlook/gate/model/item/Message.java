/*
 * Graph message as parsed from JSON. HandlerUtil.readItem reads a stored message blob into this
 * class and then lays some of the row's columns over it with ObjectMapper.updateValue, keyed by
 * property name. Dates stay strings, and each sender or recipient is a Contact carrying its email
 * address. Several fields have a setter but no getter, so they can be filled but not read back
 * through this class.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** A Graph message. */
public class Message extends BaseResponse {

    private String changeKey, parentFolderId, createdDateTime, lastModifiedDateTime, receivedDateTime, sentDateTime;
    private Boolean hasAttachments;
    /**
     * The is-prefixed JSON keys map onto fields without the prefix; all four flags stay null when
     * their key is absent.
     */
    @JsonProperty("isRead") private Boolean read;
    @JsonProperty("isDraft") private Boolean draft;
    @JsonProperty("isReadReceiptRequested") private Boolean readReceiptRequested;
    @JsonProperty("isDeliveryReceiptRequested") private Boolean deliveryReceiptRequested;
    /**
     * inferenceClassification has a setter but no getter; bodyPreview has neither and is only kept
     * as parsed.
     */
    private String inferenceClassification, importance, subject, bodyPreview;
    private ItemBody body;
    private Contact from, sender;
    /**
     * Recipient lists are null, not empty, when the JSON lacks them; replyTo has no accessor.
     */
    private List<Contact> toRecipients, ccRecipients, bccRecipients, replyTo;
    /**
     * Parsed only; neither id has an accessor.
     */
    private String conversationId, internetMessageId;
    /**
     * Extended properties as id and value string pairs; the setter replaces the whole list.
     */
    private List<ExtendedProperty> singleValueExtendedProperties;

    public String getChangeKey() { return changeKey; }
    public void setChangeKey(String value) { changeKey = value; }
    public String getParentFolderId() { return parentFolderId; }
    public void setParentFolderId(String value) { parentFolderId = value; }
    public String getCreatedDateTime() { return createdDateTime; }
    public void setCreatedDateTime(String value) { createdDateTime = value; }
    public String getLastModifiedDateTime() { return lastModifiedDateTime; }
    public void setLastModifiedDateTime(String value) { lastModifiedDateTime = value; }
    public void setReceivedDateTime(String value) { receivedDateTime = value; }
    public void setSentDateTime(String value) { sentDateTime = value; }
    public Boolean getHasAttachments() { return hasAttachments; }
    public void setHasAttachments(Boolean value) { hasAttachments = value; }
    public void setRead(Boolean value) { read = value; }
    public void setDraft(Boolean value) { draft = value; }
    public void setReadReceiptRequested(Boolean value) { readReceiptRequested = value; }
    public void setDeliveryReceiptRequested(Boolean value) { deliveryReceiptRequested = value; }
    public void setInferenceClassification(String value) { inferenceClassification = value; }
    public String getImportance() { return importance; }
    public void setImportance(String value) { importance = value; }
    public String getSubject() { return subject; }
    public void setSubject(String value) { subject = value; }
    public ItemBody getBody() { return body; }
    public Contact getFrom() { return from; }
    public Contact getSender() { return sender; }
    public List<Contact> getToRecipients() { return toRecipients; }
    public List<Contact> getCcRecipients() { return ccRecipients; }
    public List<Contact> getBccRecipients() { return bccRecipients; }
    public List<ExtendedProperty> getSingleValueExtendedProperties() { return singleValueExtendedProperties; }
    public void setSingleValueExtendedProperties(List<ExtendedProperty> value) { singleValueExtendedProperties = value; }
}
