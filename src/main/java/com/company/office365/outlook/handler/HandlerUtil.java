package com.company.office365.outlook.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Walks the handlers share: a point by id, the view of a point, an item by row id with its blobs, and blob files.
 */
public final class HandlerUtil {

    private HandlerUtil() {
    }

    public static PointRow getPoint(OutlookSessionFactory<?, ?> sessionFactory, String pointId) {
        PointRow filter = new PointRow();
        filter.setId(pointId);
        List<PointRow> points = sessionFactory.getDaoFactory().getPointDao().getRows(filter);
        if (points.isEmpty()) {
            throw CommonException.build("Point %s not found", pointId);
        }
        return points.get(0);
    }

    /**
     * The live items of a point: each in its newest version within the point's chain, deleted ones
     * left out; other columns set on the filter narrow that view.
     */
    public static <R extends Row> List<R> live(OutlookSessionFactory<?, ?> sessionFactory, Dao<R> dao, R filter,
                                               int pointColumn, int statusColumn, String pointId) {
        filter.setColumnValue(statusColumn, Condition.create(Status.DELETE));
        filter.setColumnValue(pointColumn, sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointId));
        return dao.getRecursive(filter, null);
    }

    /** The message, contact or event row with this row id. */
    public static Row getItem(OutlookSessionFactory<?, ?> sessionFactory, String id) {
        OutlookDaoFactory daos = sessionFactory.getDaoFactory();
        return Stream.of(daos.getMessageDao(), daos.getContactDao(), daos.getCalendarDao()).<Row>flatMap(dao -> byId(dao, id).stream())
                .findFirst().orElseThrow(() -> CommonException.build("Item %s not found", id));
    }

    public static <R extends Row> List<R> byId(Dao<R> dao, String id) {
        R filter = RowUtils.newRow(dao.getType());
        filter.setId(id);
        return dao.getRows(filter);
    }

    public static PointRow getPoint(OutlookSessionFactory<?, ?> sessionFactory, Row item) {
        // a contact's is the same column
        return getPoint(sessionFactory, (String) item.getColumnValue(item instanceof MessageRow ? MessageRow.POINT_ID : CalendarRow.POINT_ID));
    }

    /** The item as Graph gave it, read back from its blob; a message gets back its row's columns first to SUBJECT. */
    public static BaseResponse readItem(OutlookSessionFactory<?, ?> sessionFactory, Row item, int first) {
        boolean message = item instanceof MessageRow, contact = item instanceof ContactRow;
        byte[] blob = read(sessionFactory.getDaoFactory().getFileDao().getFile(item, getPoint(sessionFactory, item),
                message ? BlobPrefix.OFFICE365_MAIL : contact ? BlobPrefix.OFFICE365_CONTACT : BlobPrefix.OFFICE365_EVENT));
        Class<? extends BaseResponse> type = message ? Message.class : contact ? Contact.class : Calendar.class;
        Map<String, Object> fields = new HashMap<>();
        for (int i = first; message && i <= MessageRow.SUBJECT; i++) {
            fields.put(i == MessageRow.EXTERNAL_ID ? "id" : Pattern.compile("_(.)").matcher(item.getColumns()[i].toLowerCase())
                    .replaceAll(m -> m.group(1).toUpperCase()), item.getColumnValue(i));
        }
        try {
            return ApplicationContextProvider.getObjectMapper().updateValue(ApplicationContextProvider.getObjectMapper().readValue(blob, type), fields);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    /** The attachments of a message or an event with their bytes, or a contact's photo when it has one. */
    public static List<Attachment> attachments(OutlookSessionFactory<?, ?> sessionFactory, Row item) {
        OutlookDaoFactory daos = sessionFactory.getDaoFactory();
        List<String> key = Collections.singletonList(item.getId());
        boolean message = item instanceof MessageRow, event = item instanceof CalendarRow;
        List<? extends Row> rows = message ? daos.getMailAttachmentDao().getRows(key)
                : event ? daos.getCalendarAttachmentDao().getRows(key) : Collections.singletonList(item);
        List<Attachment> attachments = new ArrayList<>();
        for (Row row : rows) {
            File file = daos.getFileDao().getFile(row, getPoint(sessionFactory, item), message ? BlobPrefix.OFFICE365_MAIL_ATTACHMENT
                    : event ? BlobPrefix.OFFICE365_EVENT_ATTACHMENT : BlobPrefix.OFFICE365_CONTACT_PHOTO);
            if (file.exists()) {
                // event attachment rows have these columns too
                Attachment attachment = new Attachment();
                attachment.setOdataType("#microsoft.graph.fileAttachment");
                attachment.setName(row == item ? "photo.jpg" : (String) row.getColumnValue(MailAttachmentRow.NAME));
                attachment.setContentType(row == item ? "image/jpeg" : (String) row.getColumnValue(MailAttachmentRow.CONTENT_TYPE));
                attachment.setContentBytes(read(file));
                attachments.add(attachment);
            }
        }
        return attachments;
    }

    public static void write(File file, byte[] bytes) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    public static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }
}
