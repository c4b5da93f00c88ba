/*
 * Static helpers the Outlook handlers share: reading request properties, resolving the mailbox
 * user, points, items and their child rows, and listing the live items of a point chain. They also
 * turn stored blobs back into Graph objects and files. Lookups that find nothing throw a
 * CommonException whose message names the missing key, and each IOException is wrapped the same
 * way through io.
 */
package com.company.office365.outlook.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.office365.outlook.converter.OutlookConverters;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.product.dao.Dao;
import com.company.product.dao.data.Condition;
import com.company.product.dao.model.Row;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.function.FailableSupplier;

/** What the handlers share: request properties, users, points and their view, items with their blobs. */
public final class HandlerUtil {

    public static String prop(OutlookSessionFactory<?, ?> sf, String name) {
        return sf.getRequest().getProperties().get(name);
    }

    /**
     * Matches the mailbox property against the users' external id. The caller's format receives
     * the mailbox, so "Mailbox %s not found" with mailbox box1 gives "Mailbox box1 not found".
     */
    public static UserRow user(OutlookSessionFactory<?, ?> sf, String error) {
        String mailbox = prop(sf, "mailbox");
        return sf.getDaoFactory().getUserDao().getRows(new UserRow().setExternalId(mailbox)).stream().findFirst()
                .orElseThrow(() -> CommonException.build(error, mailbox));
    }

    public static PointRow getPoint(OutlookSessionFactory<?, ?> sf, String pointId) {
        return byId(sf.getDaoFactory().getPointDao(), pointId).stream().findFirst()
                .orElseThrow(() -> CommonException.build("Point %s not found", pointId));
    }

    public static PointRow getPoint(OutlookSessionFactory<?, ?> sf, Row item) {
        // Resolves the point from the row's own POINT_ID column.
        return getPoint(sf, (String) item.getColumnValue(column(item, "POINT_ID")));
    }

    public static int column(Row row, String name) {
        // Position of the named column, or -1 when the row has none, which DeleteBackupV2Handler
        // tests for.
        return Arrays.asList(row.getColumns()).indexOf(name);
    }

    /** The items of the point's chain in their newest version, deleted ones left out, narrowed by the filter. */
    public static <R extends Row> List<R> live(OutlookSessionFactory<?, ?> sf, Dao<R> dao, R filter, String pointId) {
        // Overwrites the caller's filter in place, so callers pass a fresh row. Other columns
        // already set, such as ListHandler's folder id, still narrow the result.
        filter.setColumnValue(column(filter, "STATUS"), Condition.create(Status.DELETE));
        // The chain is the list the point DAO gives for pointId's parent ids.
        filter.setColumnValue(column(filter, "POINT_ID"), sf.getDaoFactory().getPointDao().getAllParentIds(pointId));
        return dao.getRecursive(filter, null);
    }

    public static Row getItem(OutlookSessionFactory<?, ?> sf, String id) {
        OutlookDaoFactory daos = sf.getDaoFactory();
        // Tables are tried in the order message, contact, calendar; the first one holding the id
        // decides the item's type.
        return Stream.of(daos.getMessageDao(), daos.getContactDao(), daos.getCalendarDao()).<Row>flatMap(dao -> byId(dao, id).stream())
                .findFirst().orElseThrow(() -> CommonException.build("Item %s not found", id));
    }

    public static <R extends Row> List<R> byId(Dao<R> dao, String id) {
        // A blank row of the DAO's type with only the id set, so it matches by id alone.
        R filter = RowUtils.newRow(dao.getType());
        filter.setId(id);
        return dao.getRows(filter);
    }

    public static List<? extends Row> children(Row item, Dao<?> ofMessage, Dao<?> ofEvent) {
        // Messages use the first DAO and every other item the second; the query passes a
        // one-element list holding the item's id.
        return (item instanceof MessageRow ? ofMessage : ofEvent).getRows(Collections.singletonList(item.getId()));
    }

    /** The item as Graph gave it: its blob, a message's with its row's columns first..SUBJECT put back. */
    public static BaseResponse readItem(OutlookSessionFactory<?, ?> sf, Row item, int first) {
        boolean message = item instanceof MessageRow, contact = item instanceof ContactRow;
        Map<String, Object> fields = new HashMap<>();
        // Runs only for messages, from column first through SUBJECT inclusive. If first is past
        // SUBJECT, the map stays empty and the blob comes back as stored.
        for (int i = first; message && i <= MessageRow.SUBJECT; i++) {
            // Keys are converted from column names by OutlookConverters.property before being laid
            // over the parsed object.
            fields.put(OutlookConverters.property(item.getColumns()[i]), item.getColumnValue(i));
        }
        File file = sf.getDaoFactory().getFileDao().getFile(item, getPoint(sf, item),
                message ? BlobPrefix.OFFICE365_MAIL : contact ? BlobPrefix.OFFICE365_CONTACT : BlobPrefix.OFFICE365_EVENT);
        Class<? extends BaseResponse> type = message ? Message.class : contact ? Contact.class : Calendar.class;
        // The blob is parsed into the item's class, then updateValue overlays the map's entries,
        // so row values replace blob values.
        return io(() -> ApplicationContextProvider.getObjectMapper()
                .updateValue(ApplicationContextProvider.getObjectMapper().readValue(file, type), fields));
    }

    /** A message's or an event's attachments, or a contact's photo when it has one. */
    public static List<Attachment> attachments(OutlookSessionFactory<?, ?> sf, Row item) {
        OutlookDaoFactory daos = sf.getDaoFactory();
        boolean contact = item instanceof ContactRow;
        // A contact stands as its own single row, mapped to its photo blob; other items use their
        // attachment rows.
        List<? extends Row> rows = contact ? Collections.singletonList(item) : children(item, daos.getMailAttachmentDao(), daos.getCalendarAttachmentDao());
        List<Attachment> attachments = new ArrayList<>();
        // The item's point is resolved once and used to locate every attachment's file.
        PointRow point = getPoint(sf, item);
        for (Row row : rows) {
            File file = daos.getFileDao().getFile(row, point, contact ? BlobPrefix.OFFICE365_CONTACT_PHOTO
                    : item instanceof MessageRow ? BlobPrefix.OFFICE365_MAIL_ATTACHMENT : BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
            // Rows whose blob file is missing are skipped, so a contact without a photo yields an
            // empty list.
            if (file.exists()) {
                Attachment a = new Attachment();
                a.setOdataType("#microsoft.graph.fileAttachment");
                a.setName(contact ? "photo.jpg" : (String) row.getColumnValue(column(row, "NAME")));
                a.setContentType(contact ? "image/jpeg" : (String) row.getColumnValue(column(row, "CONTENT_TYPE")));
                a.setContentBytes(io(() -> Files.readAllBytes(file.toPath())));
                attachments.add(a);
            }
        }
        return attachments;
    }

    public static String write(File file, byte[] bytes) {
        // Parent directories are created first; the file is then created or overwritten, and its
        // path is returned as a string.
        file.getParentFile().mkdirs();
        return io(() -> Files.write(file.toPath(), bytes)).toString();
    }

    private static <T> T io(FailableSupplier<T, IOException> io) {
        try {
            return io.get();
        } catch (IOException ex) {
            // Turns an IOException into CommonException, so callers and lambdas need no checked
            // exception handling.
            throw CommonException.build(ex);
        }
    }
}
