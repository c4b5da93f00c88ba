/*
 * Backs up one mailbox into a new point. It first checks mail read permission, then finds or
 * creates the user row and inserts a point whose parent is the user's latest earlier point. It
 * then walks the mail folders with their messages, then contacts, then events. Each category runs
 * through backup, which loads the rows HandlerUtil.live returns for this point into the shared
 * live map, keyed by column 1. changed removes each item the walk sees from that map, so only new
 * or altered items are written, and rows still left in live become DELETE rows.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.GateCriteria;
import com.company.core.handler.Handler;
import com.company.office365.outlook.converter.OutlookConverters;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarBodyRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.handler.HandlerUtil;
import com.company.office365.outlook.util.MessageWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.dao.Dao;
import com.company.product.dao.model.Row;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.ByteUtils;
import com.company.product.util.RowUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** BACKUP: a mailbox into a new point; unchanged items are not written again, items gone get a DELETE row. */
public class BackupHandler implements Handler<PointRow, OutlookSessionFactory<?, ?>> {

    /**
     * Fields are set by handle and shared by all the helpers, so one instance must not run two
     * handle calls at once.
     */
    private OutlookSessionFactory<?, ?> sf;
    private OutlookDaoFactory dao;
    private OutlookGateFactory gate;
    private PointRow point;
    private String mailbox;
    /**
     * Rows of the category now being backed up, keyed by their column-1 value; each backup call
     * replaces the map and changed drains it.
     */
    private Map<Object, Row> live;

    @Override
    public PointRow handle(OutlookSessionFactory<?, ?> factory) {
        sf = factory;
        dao = sf.getDaoFactory();
        gate = sf.getGateFactory();
        // Runs before any row is written, so a failed check leaves the store untouched.
        if (!gate.getOAuth2Gate().hasPermission("Mail.Read", "Mail.ReadWrite")) {
            throw CommonException.newBuilder().setId(PrimaryProtocolExtender.ErrorCode.INSUFFICIENT_PERMISSIONS.getCode())
                    .setMessage("No permission to read mail").build();
        }
        mailbox = HandlerUtil.prop(sf, "mailbox");
        UserRow filter = new UserRow().setExternalId(mailbox);
        // Reuses the first user row with this external id and creates one only when none exists.
        UserRow userRow = dao.getUserDao().getRows(filter).stream().findFirst().orElseGet(() -> insert(dao.getUserDao(), filter));
        sf.pushCachedValue(UserRow.class, userRow);
        // getRows orders by ID, and zero-padded 19-digit ids sort like numbers, so reduce((a, b)
        // -> b) yields the newest earlier point as parent. The list is read before the new point
        // is inserted, so a point never becomes its own parent, and a first backup gets a null
        // parent.
        point = insert(dao.getPointDao(), new PointRow().setUserId(userRow.getId()).setCreated(Instant.now().toString())
                .setParentId(dao.getPointDao().getRows(new PointRow().setUserId(userRow.getId())).stream()
                        .map(PointRow::getId).reduce((a, b) -> b).orElse(null)));
        // The categories run one after another because each backup call replaces live;
        // interleaving them would mix their rows.
        backup(dao.getMessageDao(), () -> folders("mailFolders", null));
        backup(dao.getContactDao(), this::contacts);
        backup(dao.getCalendarDao(), this::events);
        return point;
    }

    // what the walk leaves in live is gone
    private <R extends Row> void backup(Dao<R> items, Runnable walk) {
        live = new HashMap<>();
        HandlerUtil.live(sf, items, RowUtils.newRow(items.getType()), point.getId()).forEach(row -> live.put(row.getColumnValue(1), row));
        walk.run();
        for (Row row : live.values()) {
            row.setColumnValue(HandlerUtil.column(row, "POINT_ID"), point.getId());
            row.setColumnValue(HandlerUtil.column(row, "STATUS"), Status.DELETE);
            // insert gives the reused row a fresh id, so it does not clash with the primary key of
            // the earlier row it was read from.
            insert(items, items.getType().cast(row));
        }
    }

    /**
     * Recursive: path is a folder list relative to the mailbox, and parentId is the Graph id of
     * the enclosing folder, null at the top. Folder rows are written on every run without a change
     * check.
     */
    private void folders(String path, String parentId) {
        gate.getFolderGate().list(criteria(path)).forEach(folder -> {
            insert(dao.getFolderDao(), new FolderRow().setExternalId(folder.getId()).setParentId(parentId).setName(folder.getDisplayName())
                    .setPointId(point.getId()));
            String folderPath = "mailFolders/" + folder.getId();
            gate.getMessageGate().list(criteria(folderPath + "/messages").setParam("$expand", OutlookUtil.getExpandItemSize())).forEach(message -> {
                MessageWrapper wrapper = MessageWrapper.wrap(sf, point, folder.getId(), false, message, true);
                MessageRow item = wrapper.getItem();
                // changed runs before the insert and removes the message from live either way, so
                // an unchanged message is neither rewritten nor marked deleted.
                if (changed(item, MessageRow.CHECKSUM)) {
                    dao.getMessageDao().insert(item);
                    blob(item, BlobPrefix.OFFICE365_MAIL, wrapper.getBlob());
                    wrapper.getBodyRows().forEach(dao.getMailBodyDao()::insert);
                    wrapper.getRecipientRows().forEach(dao.getRecipientDao()::insert);
                    // The message's column-1 value forms the Graph path of its attachments.
                    attachments("messages/", item, dao.getMailAttachmentDao(), BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                }
            });
            // Child folders are walked after this folder's messages, with this folder's Graph id
            // as their parent.
            folders(folderPath + "/childFolders", folder.getId());
        });
    }

    private void contacts() {
        gate.getContactGate().list(criteria("contacts")).forEach(contact -> {
            ContactRow item = new OutlookConverters.ContactRowConverter().convert(contact).setPointId(point.getId()).setStatus(Status.ACTIVE);
            if (changed(item, ContactRow.CHECKSUM)) {
                // insert returns the row with its new id, and the blob file is looked up for that
                // row; the contact's own JSON is stored as its blob.
                blob(insert(dao.getContactDao(), item), BlobPrefix.OFFICE365_CONTACT, ByteUtils.bytes(contact));
                // A null photo writes nothing, because blob ignores null content.
                blob(item, BlobPrefix.OFFICE365_CONTACT_PHOTO, gate.getContactGate().getContent(criteria("contacts/" + contact.getId() + "/photo/$value")));
            }
        });
    }

    private void events() {
        gate.getCalendarGate().list(criteria("events")).forEach(event -> {
            CalendarRow item = new OutlookConverters.CalendarRowConverter().convert(event).setPointId(point.getId()).setStatus(Status.ACTIVE);
            if (changed(item, CalendarRow.CHECKSUM)) {
                blob(insert(dao.getCalendarDao(), item), BlobPrefix.OFFICE365_EVENT, ByteUtils.bytes(event));
                // The body is stored as numbered parts of the configured size, for example parts
                // 0, 1 and 2 for a body three parts long; a missing body yields no parts.
                List<String> parts = OutlookUtil.splittingBody(sf, event.getBody());
                for (int i = 0; i < parts.size(); i++) {
                    insert(dao.getCalendarBodyDao(), new CalendarBodyRow().setCalendarId(item.getId()).setPart(i).setBody(parts.get(i)));
                }
                // One attendee row per attendee, carrying the event's new id.
                event.getAttendees().forEach(a -> insert(dao.getAttendeeDao(), OutlookConverters.fill(new AttendeeRow(), a.getEmailAddress(),
                        "calendarId", item.getId(), "type", a.getType(), "response", a.getStatus().getResponse())));
                attachments("events/", item, dao.getCalendarAttachmentDao(), BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
            }
        });
    }

    /**
     * Lists the item's attachments under path plus its column-1 value. Each one becomes a row
     * filled from the attachment, with the item's id passed as both messageId and calendarId, and
     * its content bytes become a blob.
     */
    private <R extends Row> void attachments(String path, Row item, Dao<R> rows, BlobPrefix prefix) {
        gate.getAttachmentGate().list(criteria(path + item.getColumnValue(1) + "/attachments")).forEach(a -> blob(insert(rows, OutlookConverters
                .fill(RowUtils.newRow(rows.getType()), a, "messageId", item.getId(), "calendarId", item.getId())), prefix, a.getContentBytes()));
    }

    /**
     * Removes the item's key from live and returns true when no earlier row had that key or the
     * checksum column differs. The new value is compared as its String.valueOf text, so a number
     * still matches stored text: checksum 42 against a stored "42" is unchanged, while against
     * "41", or with no stored row, it counts as changed.
     */
    private boolean changed(Row item, int checksum) {
        Row old = live.remove(item.getColumnValue(1));
        return Objects.isNull(old) || !String.valueOf(item.getColumnValue(checksum)).equals(old.getColumnValue(checksum));
    }

    /**
     * Gives the row a fresh id from Row.generateId before writing it, and returns the same row so
     * callers can chain on its id.
     */
    private <R extends Row> R insert(Dao<R> rows, R row) {
        row.generateId(sf);
        rows.insert(row);
        return row;
    }

    /**
     * Writes content to the file the file DAO assigns for this row, point and prefix; null content
     * writes nothing.
     */
    private void blob(Row row, BlobPrefix prefix, byte[] blob) {
        if (Objects.nonNull(blob)) {
            HandlerUtil.write(dao.getFileDao().getFile(row, point, prefix), blob);
        }
    }

    /**
     * Builds a Graph v1.0 request for a path under users/<mailbox>/.
     */
    private GateCriteria criteria(String path) {
        return Office365Util.createCriteriaV1("users/" + mailbox + "/" + path);
    }
}
