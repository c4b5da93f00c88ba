/*
 * Turns a mail message fetched from the service into a MessageRow and stores it in one wrapper.
 * Unless only minimal info is asked for, the wrapper also gets the message's body parts, recipient
 * rows and a serialized blob. wrap is the only entry point. It resolves the message's single-value
 * extended properties from the session cache, then the message itself, then an optional remote
 * fetch. It then converts the message to a row and builds child rows keyed by that row's generated
 * id. cleanMessageAndGetBytes changes the passed message, so it runs last.
 */
package com.company.office365.outlook.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.ManagementStatistic;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.core.data.Statistic;
import com.company.core.data.StatisticGroup;
import com.company.core.util.AbstractWrapper;
import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.RecipientType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.handler.backup.MessageBackupHandler;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.util.ByteUtils;
import com.company.product.util.CollectionUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.RowUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.PostItem;

/**
 * Adds the row's children to the generic wrapper; the item and the blob are stored through the
 * inherited setItem and setBlob.
 */
public class MessageWrapper extends AbstractWrapper<MessageRow> {


    /**
     * Only stored and returned here; wrap never sets it.
     */
    private String basePath;
    /**
     * Body chunks in split order; stays null when the wrapper was built with minimalInfo.
     */
    private List<MailBodyRow> bodyRows;
    /**
     * From and sender rows come first, then to, cc and bcc; stays null with minimalInfo.
     */
    private List<RecipientRow> recipientRows;

    /**
     * Not filled by wrap; only its accessors touch it, as with postItem below.
     */
    private EmailMessage emailMessage;


    private PostItem postItem;

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public List<MailBodyRow> getBodyRows() {
        return bodyRows;
    }

    public void setBodyRows(List<MailBodyRow> bodyRows) {
        this.bodyRows = bodyRows;
    }

    public List<RecipientRow> getRecipientRows() {
        return recipientRows;
    }

    public void setRecipientRows(List<RecipientRow> recipientRows) {
        this.recipientRows = recipientRows;
    }

    public EmailMessage getEmailMessage() {
        return emailMessage;
    }

    public void setEmailMessage(EmailMessage emailMessage) {
        this.emailMessage = emailMessage;
    }

    public PostItem getPostItem() {
        return postItem;
    }

    public void setPostItem(PostItem postItem) {
        this.postItem = postItem;
    }

    /**
     * minimalInfo limits the result to the message row. loadExtendedProperties allows one extra
     * remote call when neither the session cache nor the message carries extended properties.
     */
    public static MessageWrapper wrap(OutlookSessionFactory<?, ?> sessionFactory,
                                      PointRow pointRow,
                                      String folderId,
                                      boolean minimalInfo,
                                      Message message,
                                      boolean loadExtendedProperties) {
        sessionFactory.isAborted();

        // A value cached under the message id wins; the message's own list is used only when the
        // cache returns nothing.
        List<ExtendedProperty> extendedProperties =
                CommonUtils.valueOrDefault(
                        (List<ExtendedProperty>) sessionFactory.pullCachedValue(message.getId()),
                        message::getSingleValueExtendedProperties
                );

        // The remote fetch runs only when both sources gave a null or empty list and the caller
        // allowed it.
        if (CollectionUtils.isEmpty(extendedProperties) && loadExtendedProperties) {
            long start = DatetimeUtils.nowMillis();
            try {
                // The mailbox owner row is read from the session cache under UserRow.class; its
                // external id builds the path users/{externalId}/messages/{messageId}.
                UserRow userRow = (UserRow) sessionFactory.peekCachedValue(UserRow.class);
                extendedProperties = sessionFactory.getGateFactory().getMessageGate().get(
                        Office365Util.createCriteriaV1(String.join("/", "users",
                                        userRow.getExternalId(), "messages", message.getId()))
                                .setParam("$expand", OutlookUtil.getExpandItemSize())
                                .setParam("$select", "id")
                ).getSingleValueExtendedProperties();
            } catch (Exception ex) {
                // A failed lookup is logged as a warning and the message is still wrapped, just
                // without the extra properties.
                CommonException.ignore(ex);
                sessionFactory.warn("Failed to load message size \"{}\" \"{}\". {}",
                        message.getSubject(), message.getId(), ex.getMessage());
            } finally {
                // Recorded in finally, so the call's duration counts whether the fetch succeeded
                // or threw.
                Statistic statistic = ManagementStatistic
                        .createStatistic("LoadMessageExternalInfo", StatisticGroup.REST);
                ManagementStatistic.updateStatistic(statistic, DatetimeUtils.nowMillis() - start,
                        String.format("Message %s", message.getId()));

            }
        }

        // Null becomes an empty list, so the conversion below always sees a list.
        message.setSingleValueExtendedProperties(
                CommonUtils.valueOrDefault(extendedProperties, Collections::emptyList)
        );

        MessageRow messageRow = ApplicationContextProvider.getConversionService()
                .convert(message, MessageRow.class);

        // The row id must exist before the body and recipient rows are built, because they all
        // reference it.
        messageRow.generateId(sessionFactory);
        messageRow.setPointId(pointRow.getId());
        messageRow.setStatus(Status.ACTIVE);
        messageRow.setFolderId(folderId);
        // Computed after point, status and folder are set, so those values affect the checksum
        // when their indexes are among MESSAGE_CHECKSUM_INDEXES.
        messageRow.setChecksum(RowUtils.checksum(messageRow,
                MessageBackupHandler.MESSAGE_CHECKSUM_INDEXES));

        MessageWrapper messageWrapper = new MessageWrapper();
        messageWrapper.setItem(messageRow);
        // With minimalInfo the wrapper holds only the row; bodies, recipients and blob stay null.
        if (!minimalInfo) {
            List<String> bodies = OutlookUtil.splittingBody(sessionFactory, message.getBody());
            List<MailBodyRow> bodyRows =  new ArrayList<>(bodies.size());
            for (String body: bodies) {
                MailBodyRow bodyRow = new MailBodyRow();
                bodyRow.generateId(sessionFactory);
                bodyRow.setMessageId(messageRow.getId());
                // The part number is the list size before adding, so chunks are numbered from zero
                // in split order; three chunks get parts 0, 1 and 2.
                bodyRow.setPart(bodyRows.size());
                bodyRow.setBody(body);
                bodyRows.add(bodyRow);
            }
            List<RecipientRow> recipientRows = parseRecipients(sessionFactory,
                    messageRow.getId(), message);
            // Must come after body splitting and parseRecipients, because it clears fields on the
            // caller's own message object.
            byte[] blob = cleanMessageAndGetBytes(message);

            messageWrapper.setRecipientRows(recipientRows);
            messageWrapper.setBodyRows(bodyRows);
            messageWrapper.setBlob(blob);
        }


        return messageWrapper;
    }

    /**
     * Clears ids, change key, parent folder, timestamps, flags, importance and subject on the
     * given message itself, then serializes what is left. Fields not cleared here, such as body
     * and recipients, stay in the bytes. The caller's message remains changed afterwards.
     */
    private static byte[] cleanMessageAndGetBytes(Message message) {
        message.setId(null);
        message.setChangeKey(null);
        message.setParentFolderId(null);
        message.setLastModifiedDateTime(null);
        message.setCreatedDateTime(null);
        message.setReceivedDateTime(null);
        message.setSentDateTime(null);

        message.setHasAttachments(null);
        message.setRead(null);
        message.setDraft(null);
        message.setReadReceiptRequested(null);
        message.setDeliveryReceiptRequested(null);
        message.setInferenceClassification(null);

        message.setImportance(null);
        message.setSubject(null);
        return ByteUtils.bytes(message);
    }

    /**
     * Builds rows in a fixed order: from, sender, then to, cc and bcc. A missing from or sender
     * adds no row.
     */
    private static List<RecipientRow> parseRecipients(SessionFactory<?, ?> sessionFactory,
                                                      String messageId, Message message) {
        List<RecipientRow> recipientRows = new ArrayList<>();
        if (Objects.nonNull(message.getFrom())) {
            recipientRows.add(
                    getRecipient(sessionFactory,
                            messageId,
                            message.getFrom(), RecipientType.FROM)
            );
        }

        if (Objects.nonNull(message.getSender())) {
            recipientRows.add(
                    getRecipient(sessionFactory,
                            messageId,
                            message.getSender(),
                            RecipientType.SENDER)
            );
        }

        recipientRows.addAll(
                convertRecipients(sessionFactory, message.getToRecipients(), messageId,
                        RecipientType.TO)
        );
        recipientRows.addAll(
                convertRecipients(sessionFactory, message.getCcRecipients(), messageId,
                        RecipientType.CC)
        );
        recipientRows.addAll(
                convertRecipients(sessionFactory, message.getBccRecipients(), messageId,
                        RecipientType.BCC)
        );
        return recipientRows;
    }

    private static List<RecipientRow> convertRecipients(SessionFactory<?, ?> sessionFactory,
                                                        List<Contact> recipients, String messageId,
                                                        RecipientType type) {
        // A null or empty list yields an empty result instead of failing in the stream.
        if (CollectionUtils.isEmpty(recipients)) {
            recipients = Collections.emptyList();
        }

        return recipients.stream().map(
                recipient -> getRecipient(sessionFactory, messageId, recipient, type)
        ).collect(Collectors.toList());
    }

    /**
     * Each call generates a new row id, so a contact listed twice yields two separate rows, both
     * linked to messageId with the given type.
     */
    private static RecipientRow getRecipient(SessionFactory<?, ?> sessionFactory,
                                             String messageId, Contact contact, RecipientType type) {
        RecipientRow recipientRow = ApplicationContextProvider.getConversionService()
                .convert(contact, RecipientRow.class);
        recipientRow.generateId(sessionFactory);
        recipientRow.setMessageId(messageId);
        recipientRow.setType(type);
        return recipientRow;
    }
}
