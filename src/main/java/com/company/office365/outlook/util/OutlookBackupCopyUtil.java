/*
 * Walks the stored rows of one point for four kinds of Outlook data: mail messages, contacts,
 * calendar events and OneNote pages. For each kind it either queues the rows for copying or
 * reports their blob files as unchanged. Each public process*Rows method pages through the point's
 * own rows 500 at a time. It offers a CopyHolder for each row, with that row's blob files, onto
 * the caller's BlockingQueue, and for rows not marked DELETE it then walks child rows such as
 * attachments, bodies, recipients, attendees and resources. Each processIncremental*Blobs method
 * instead reads rows across the point's parent chain 1000 at a time and calls fileNotChanged on
 * the pipe provider for each blob of rows held by another point. Every method is static, so the
 * queue passed in is the only object the calls share.
 */
package com.company.office365.outlook.util;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractCopyHandler;
import com.company.core.util.CopyHolder;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarBodyRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.OneNoteResourceRow;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds only static methods. Each call builds its own filter row and DaoCriteria builder, so calls
 * for different points or kinds never share paging state.
 */
public final class OutlookBackupCopyUtil {

    /**
     * Queues every message row of the given point together with its mail blob, then its
     * attachments, bodies and recipients. For each message, the message holder is offered before
     * any of its child holders, so a consumer reading the queue in order sees a parent before its
     * children.
     */
    public static <S extends OutlookSessionFactory<?, ?>> void processMessageRows(PointRow pointRow, S sessionFactory, BlockingQueue<CopyHolder> holders) {

        // Offset and limit live in this mutable builder. It is passed to each getRows call and
        // advanced after each page, so the builder itself is the cursor of the loop.
        DaoCriteria.Builder daoMessageCriteriaBuilder = DaoCriteria
                .newBuilder()
                .setOffset(0)
                .setLimit(500)
        ;

        MessageRow messageFilter = new MessageRow();
        // Filters on this point's id alone, unlike processIncrementalMessageRowBlobs, which reads
        // the whole parent chain.
        messageFilter.setPointId(pointRow.getId());

        List<MessageRow> messageRows;
        // Paging stops only when a page comes back empty, so there is always one extra query. For
        // example, 1,200 messages are read at offsets 0, 500, 1000 and 1500, returning 500, 500,
        // 200 and 0 rows.
        do {

            messageRows = sessionFactory.getDaoFactory().getMessageDao().getRows(messageFilter, daoMessageCriteriaBuilder);

            // The offset is advanced before the page is processed. The nested helpers build their
            // own criteria, so walking children cannot move this cursor.
            daoMessageCriteriaBuilder.setOffset(daoMessageCriteriaBuilder.getOffset() + daoMessageCriteriaBuilder.getLimit());

            for (MessageRow messageRow : messageRows) {

                sessionFactory.isAborted();

                // Stays empty for deleted rows, so a DELETE message is still queued, just with no
                // blob attached.
                List<Pair<File, BlobPrefix>> blobFiles = new ArrayList<>();

                if (!Objects.equals(messageRow.getStatus(), Status.DELETE)) {
                    // The blob file is resolved from the row, the point and the OFFICE365_MAIL
                    // prefix. The prefix travels in the pair, so the holder records which kind of
                    // blob each file is.
                    blobFiles.add(Pair.of(sessionFactory.getDaoFactory().getFileDao().getFile(messageRow, pointRow, BlobPrefix.OFFICE365_MAIL), BlobPrefix.OFFICE365_MAIL));
                }

                // Offered whatever the status, so deletions reach the consumer as rows without
                // files.
                QueueUtils.offer(new CopyHolder(messageRow, blobFiles), holders);

                // Children of a deleted message are never walked, so its attachments, bodies and
                // recipients produce no holders at all.
                if (!Objects.equals(messageRow.getStatus(), Status.DELETE)) {
                    processMailAttachments(sessionFactory, pointRow, messageRow, holders);
                    processMailBodies(sessionFactory, messageRow, holders);
                    processMailRecipients(sessionFactory, messageRow, holders);
                }

            }

        } while (!messageRows.isEmpty());

    }

    /**
     * Queues each attachment of one message with exactly one blob under OFFICE365_MAIL_ATTACHMENT.
     * The attachment's own status is not checked, so every matching row gets a file.
     */
    private static <S extends OutlookSessionFactory<?, ?>> void processMailAttachments(S sessionFactory, PointRow pointRow, MessageRow messageRow, BlockingQueue<CopyHolder> holders) {

        MailAttachmentRow attachmentFilter = new MailAttachmentRow();
        attachmentFilter.setMessageId(messageRow.getId());

        // A fresh builder for each message restarts paging at offset 0 for each parent.
        DaoCriteria.Builder daoMailAttachmentCriteriaBuilder = DaoCriteria
                .newBuilder()
                .setOffset(0)
                .setLimit(500);

        List<MailAttachmentRow> attachmentRows;
        do {

            attachmentRows = sessionFactory.getDaoFactory().getMailAttachmentDao().getRows(attachmentFilter, daoMailAttachmentCriteriaBuilder);

            daoMailAttachmentCriteriaBuilder.setOffset(daoMailAttachmentCriteriaBuilder.getOffset() + daoMailAttachmentCriteriaBuilder.getLimit());

            for (MailAttachmentRow attachmentRow : attachmentRows) {

                sessionFactory.isAborted();

                // Each attachment holder gets an immutable single-element list, whereas the
                // parent-row holders are built from a growable ArrayList.
                QueueUtils.offer(new CopyHolder(attachmentRow,
                                Collections.singletonList(Pair.of(sessionFactory.getDaoFactory().getFileDao().getFile(attachmentRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT), BlobPrefix.OFFICE365_MAIL_ATTACHMENT))),
                        holders);
            }

        } while (!attachmentRows.isEmpty());
    }

    /**
     * Queues the body rows of one message as holders without blob files, using the one-argument
     * CopyHolder constructor. A message with no bodies costs one empty query.
     */
    private static <S extends OutlookSessionFactory<?, ?>> void processMailBodies(S sessionFactory, MessageRow messageRow, BlockingQueue<CopyHolder> holders) {

        MailBodyRow rowFilter = new MailBodyRow();
        rowFilter.setMessageId(messageRow.getId());

        DaoCriteria.Builder criteriaBuilder = DaoCriteria
                .newBuilder()
                .setOffset(0)
                .setLimit(500);

        List<MailBodyRow> rows;
        do {
            rows = sessionFactory.getDaoFactory().getMailBodyDao().getRows(rowFilter, criteriaBuilder);
            criteriaBuilder.setOffset(criteriaBuilder.getOffset() + criteriaBuilder.getLimit());

            for (MailBodyRow row : rows) {
                sessionFactory.isAborted();
                QueueUtils.offer(new CopyHolder(row), holders);
            }

        } while (!rows.isEmpty());

    }

    /**
     * Uses the same paging as processMailBodies, keyed by message id, for recipient rows. Each
     * recipient becomes a holder without files.
     */
    private static <S extends OutlookSessionFactory<?, ?>> void processMailRecipients(S sessionFactory, MessageRow messageRow, BlockingQueue<CopyHolder> holders) {

        RecipientRow rowFilter = new RecipientRow();
        rowFilter.setMessageId(messageRow.getId());

        DaoCriteria.Builder criteriaBuilder = DaoCriteria
                .newBuilder()
                .setOffset(0)
                .setLimit(500);

        List<RecipientRow> rows;
        do {
            rows = sessionFactory.getDaoFactory().getRecipientDao().getRows(rowFilter, criteriaBuilder);
            criteriaBuilder.setOffset(criteriaBuilder.getOffset() + criteriaBuilder.getLimit());

            for (RecipientRow row : rows) {
                sessionFactory.isAborted();
                QueueUtils.offer(new CopyHolder(row), holders);
            }

        } while (!rows.isEmpty());

    }

    /**
     * Marks the mail and attachment blobs of messages held by other points as unchanged instead of
     * queueing them.
     */
    public static <S extends OutlookSessionFactory<?, ?>> void processIncrementalMessageRowBlobs(PointRow pointRow, S sessionFactory) {

        // filter by status column and by the ids of this point and its parents
        MessageRow messageFilter = new MessageRow();
        // Both conditions go on the same filter row through setColumnValue, so they combine in one
        // query. POINT_ID receives the collection returned by getAllParentIds rather than a single
        // id.
        messageFilter.setColumnValue(MessageRow.STATUS, Condition.create(Status.DELETE));
        messageFilter.setColumnValue(MessageRow.POINT_ID, sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));

        // Requests only the ID, POINT_ID and EXTERNAL_ID output columns and pages 1000 rows at a
        // time, twice the window of the full walk.
        DaoCriteria.Builder daoBuilder = DaoCriteria
                .newBuilder()
                .setOutColumns(RowUtils.buildColumns(MessageRow.class, new int[]{MessageRow.ID, MessageRow.POINT_ID, MessageRow.EXTERNAL_ID}))
                .setOffset(0)
                .setLimit(1000)
        ;

        List<MessageRow> messageRows;
        do {

            // Uses getRecursive rather than getRows, paged through the same offset-advancing
            // builder.
            messageRows = sessionFactory.getDaoFactory().getMessageDao().getRecursive(messageFilter, daoBuilder);

            daoBuilder.setOffset(daoBuilder.getOffset() + daoBuilder.getLimit());

            for (MessageRow messageRow : messageRows) {

                // Skips rows of the current point, so only rows stored under another point in the
                // chain reach fileNotChanged. For example, if a page holds rows of points 7 and 9
                // and the current point is 9, only the point-7 rows are reported.
                if (Objects.equals(messageRow.getPointId(), pointRow.getId())) {
                    continue;
                }

                // The file is resolved against the current pointRow, not against the row's own
                // point id.
                sessionFactory.getPipeProvider().fileNotChanged(sessionFactory.getDaoFactory().getFileDao().getFile(messageRow, pointRow, BlobPrefix.OFFICE365_MAIL));

                // Reads attachments with one unpaged query per message, keyed by a single-id list,
                // so all of a message's attachments load at once.
                List<MailAttachmentRow> mailAttachmentRows = sessionFactory.getDaoFactory().getMailAttachmentDao().getRows(Collections.singletonList(messageRow.getId()));

                for (MailAttachmentRow mailAttachmentRow : mailAttachmentRows) {
                    sessionFactory.getPipeProvider().fileNotChanged(sessionFactory.getDaoFactory().getFileDao().getFile(mailAttachmentRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT));
                }
            }

        } while (!messageRows.isEmpty());

    }

    /**
     * Queues each contact row of the point. Live contacts always carry two blob pairs, contact
     * then photo, and DELETE contacts carry none. Contacts have no child rows to walk, so one
     * holder per row is the whole output.
     */
    public static <S extends OutlookSessionFactory<?, ?>> void processContactRows(PointRow pointRow, S sessionFactory, BlockingQueue<CopyHolder> holders) {

        DaoCriteria.Builder daoContactCriteriaBuilder = DaoCriteria
                .newBuilder()
                .setOffset(0)
                .setLimit(500)
        ;

        ContactRow contactFilter = new ContactRow();
        contactFilter.setPointId(pointRow.getId());

        List<ContactRow> contactRows;
        do {

            contactRows = sessionFactory.getDaoFactory().getContactDao().getRows(contactFilter, daoContactCriteriaBuilder);

            daoContactCriteriaBuilder.setOffset(daoContactCriteriaBuilder.getOffset() + daoContactCriteriaBuilder.getLimit());

            for (ContactRow contactRow : contactRows) {

                sessionFactory.isAborted();
                List<Pair<File, BlobPrefix>> blobFiles = new ArrayList<>();

                if (!Objects.equals(contactRow.getStatus(), Status.DELETE)) {

                    File contactBlobFile = sessionFactory.getDaoFactory().getFileDao().getFile(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT);

                    blobFiles.add(Pair.of(contactBlobFile, BlobPrefix.OFFICE365_CONTACT));

                    // The photo file is resolved with the same row and point as the contact blob,
                    // under its own prefix.
                    File contactPhotoBlobFile = sessionFactory.getDaoFactory().getFileDao().getFile(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);

                    // A contact without a stored photo still gets a photo entry: the missing file
                    // is swapped for AbstractCopyHandler.EMPTY_FILE, so every live contact holder
                    // has exactly two pairs in the same order.
                    if (!contactPhotoBlobFile.exists()) {
                        contactPhotoBlobFile = AbstractCopyHandler.EMPTY_FILE;
                    }

                    blobFiles.add(Pair.of(contactPhotoBlobFile, BlobPrefix.OFFICE365_CONTACT_PHOTO));
                }

                QueueUtils.offer(new CopyHolder(contactRow, blobFiles), holders);

            }

        } while (!contactRows.isEmpty());

    }

    /**
     * Follows the pattern of processIncrementalMessageRowBlobs for contacts, reporting both the
     * contact blob and the photo blob of each row held by another point.
     */
    public static <S extends OutlookSessionFactory<?, ?>> void processIncrementalContactRowBlobs(PointRow pointRow, S sessionFactory) {

        // filter by status column and by the ids of this point and its parents
        ContactRow contactRowFilter = new ContactRow();
        contactRowFilter.setColumnValue(ContactRow.STATUS, Condition.create(Status.DELETE));
        contactRowFilter.setColumnValue(ContactRow.POINT_ID, sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));

        DaoCriteria.Builder daoBuilder = DaoCriteria
                .newBuilder()
                .setOutColumns(RowUtils.buildColumns(ContactRow.class, new int[]{ContactRow.ID, ContactRow.POINT_ID, ContactRow.EXTERNAL_ID}))
                .setOffset(0)
                .setLimit(1000)
        ;

        List<ContactRow> contactRows;
        do {

            contactRows = sessionFactory.getDaoFactory().getContactDao().getRecursive(contactRowFilter, daoBuilder);

            daoBuilder.setOffset(daoBuilder.getOffset() + daoBuilder.getLimit());

            for (ContactRow contactRow : contactRows) {

                // Rows owned by the current point are skipped, leaving only rows from elsewhere in
                // the chain.
                if (Objects.equals(contactRow.getPointId(), pointRow.getId())) {
                    continue;
                }

                sessionFactory.getPipeProvider().fileNotChanged(sessionFactory.getDaoFactory().getFileDao().getFile(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT));
                sessionFactory.getPipeProvider().fileNotChanged(sessionFactory.getDaoFactory().getFileDao().getFile(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO));
            }

        } while (!contactRows.isEmpty());

    }

    /**
     * Mirrors processMessageRows for calendar events. Each event is queued with its
     * OFFICE365_EVENT blob before its attachments, bodies and attendees, and DELETE events get
     * neither a blob nor children.
     */
    public static <S extends OutlookSessionFactory<?, ?>> void processCalendarRows(PointRow pointRow, S sessionFactory, BlockingQueue<CopyHolder> holders) {

        DaoCriteria.Builder daoCalendarCriteriaBuilder = DaoCriteria
                .newBuilder()
                .setOffset(0)
                .setLimit(500)
        ;

        CalendarRow calendarFilter = new CalendarRow();
        calendarFilter.setPointId(pointRow.getId());

        List<CalendarRow> calendarRows;
        do {

            calendarRows = sessionFactory.getDaoFactory().getCalendarDao().getRows(calendarFilter, daoCalendarCriteriaBuilder);

            // The offset moves on before the page is handled, so the next query reads the next
            // 500-row window.
            daoCalendarCriteriaBuilder.setOffset(daoCalendarCriteriaBuilder.getOffset() + daoCalendarCriteriaBuilder.getLimit());

            for (CalendarRow calendarRow : calendarRows) {

                sessionFactory.isAborted();

                List<Pair<File, BlobPrefix>> blobFiles = new ArrayList<>();

                if (!Objects.equals(calendarRow.getStatus(), Status.DELETE)) {
                    blobFiles.add(Pair.of(sessionFactory.getDaoFactory().getFileDao().getFile(calendarRow, pointRow, BlobPrefix.OFFICE365_EVENT), BlobPrefix.OFFICE365_EVENT));
                }

                QueueUtils.offer(new CopyHolder(calendarRow, blobFiles), holders);

                // Uses the same status test as above, and children are walked only after the
                // event's own holder has been queued.
                if (!Objects.equals(calendarRow.getStatus(), Status.DELETE)) {
                    processCalendarAttachments(sessionFactory, pointRow, calendarRow, holders);
                    processCalendarBodies(sessionFactory, calendarRow, holders);
                    processCalendarAttendees(sessionFactory, calendarRow, holders);
                }

            }

        } while (!calendarRows.isEmpty());

    }

    /**
     * Queues each attachment of one event with a single OFFICE365_EVENT_ATTACHMENT blob, paging
     * 500 at a time from offset 0 for each event.
     */
    private static <S extends OutlookSessionFactory<?, ?>> void processCalendarAttachments(S sessionFactory, PointRow pointRow, CalendarRow calendarRow, BlockingQueue<CopyHolder> holders) {

        CalendarAttachmentRow attachmentFilter = new CalendarAttachmentRow();
        attachmentFilter.setCalendarId(calendarRow.getId());

        DaoCriteria.Builder daoCalendarAttachmentCriteriaBuilder = DaoCriteria
                .newBuilder()
                .setOffset(0)
                .setLimit(500);

        List<CalendarAttachmentRow> attachmentRows;
        do {

            attachmentRows = sessionFactory.getDaoFactory().getCalendarAttachmentDao().getRows(attachmentFilter, daoCalendarAttachmentCriteriaBuilder);

            daoCalendarAttachmentCriteriaBuilder.setOffset(daoCalendarAttachmentCriteriaBuilder.getOffset() + daoCalendarAttachmentCriteriaBuilder.getLimit());

            for (CalendarAttachmentRow attachmentRow : attachmentRows) {

                sessionFactory.isAborted();

                QueueUtils.offer(new CopyHolder(attachmentRow,
                                Collections.singletonList(Pair.of(sessionFactory.getDaoFactory().getFileDao().getFile(attachmentRow, pointRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT), BlobPrefix.OFFICE365_EVENT_ATTACHMENT))),
                        holders);
            }

        } while (!attachmentRows.isEmpty());
    }

    /**
     * Builds holders without files for the body rows of one event, keyed by calendar id.
     */
    private static <S extends OutlookSessionFactory<?, ?>> void processCalendarBodies(S sessionFactory, CalendarRow calendarRow, BlockingQueue<CopyHolder> holders) {

        CalendarBodyRow rowFilter = new CalendarBodyRow();
        rowFilter.setCalendarId(calendarRow.getId());

        DaoCriteria.Builder criteriaBuilder = DaoCriteria
                .newBuilder()
                .setOffset(0)
                .setLimit(500);

        List<CalendarBodyRow> rows;
        do {
            rows = sessionFactory.getDaoFactory().getCalendarBodyDao().getRows(rowFilter, criteriaBuilder);
            criteriaBuilder.setOffset(criteriaBuilder.getOffset() + criteriaBuilder.getLimit());

            for (CalendarBodyRow row : rows) {
                sessionFactory.isAborted();
                QueueUtils.offer(new CopyHolder(row), holders);
            }

        } while (!rows.isEmpty());

    }

    /**
     * Builds holders without files for the attendee rows of one event, paged the same way as the
     * bodies.
     */
    private static <S extends OutlookSessionFactory<?, ?>> void processCalendarAttendees(S sessionFactory, CalendarRow calendarRow, BlockingQueue<CopyHolder> holders) {

        AttendeeRow rowFilter = new AttendeeRow();
        rowFilter.setCalendarId(calendarRow.getId());

        DaoCriteria.Builder criteriaBuilder = DaoCriteria
                .newBuilder()
                .setOffset(0)
                .setLimit(500);

        List<AttendeeRow> rows;
        do {
            rows = sessionFactory.getDaoFactory().getAttendeeDao().getRows(rowFilter, criteriaBuilder);
            criteriaBuilder.setOffset(criteriaBuilder.getOffset() + criteriaBuilder.getLimit());

            for (AttendeeRow row : rows) {
                sessionFactory.isAborted();
                QueueUtils.offer(new CopyHolder(row), holders);
            }

        } while (!rows.isEmpty());

    }

    /**
     * Reports as unchanged the event blob and every attachment blob of each event held by another
     * point in the chain. Attachments are fetched per event in one unpaged query.
     */
    public static <S extends OutlookSessionFactory<?, ?>> void processIncrementalCalendarRowBlobs(PointRow pointRow, S sessionFactory) {

        // filter by status column and by the ids of this point and its parents
        CalendarRow calendarRowFilter = new CalendarRow();
        calendarRowFilter.setColumnValue(CalendarRow.STATUS, Condition.create(Status.DELETE));
        calendarRowFilter.setColumnValue(CalendarRow.POINT_ID, sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));

        DaoCriteria.Builder daoBuilder = DaoCriteria
                .newBuilder()
                .setOutColumns(RowUtils.buildColumns(CalendarRow.class, new int[]{CalendarRow.ID, CalendarRow.POINT_ID, CalendarRow.EXTERNAL_ID}))
                .setOffset(0)
                .setLimit(1000)
        ;

        List<CalendarRow> calendarRows;
        do {

            calendarRows = sessionFactory.getDaoFactory().getCalendarDao().getRecursive(calendarRowFilter, daoBuilder);

            daoBuilder.setOffset(daoBuilder.getOffset() + daoBuilder.getLimit());

            for (CalendarRow calendarRow : calendarRows) {

                // Rows owned by the current point are left out, as in the message and contact
                // variants.
                if (Objects.equals(calendarRow.getPointId(), pointRow.getId())) {
                    continue;
                }

                sessionFactory.getPipeProvider().fileNotChanged(sessionFactory.getDaoFactory().getFileDao().getFile(calendarRow, pointRow, BlobPrefix.OFFICE365_EVENT));

                List<CalendarAttachmentRow> calendarAttachmentRows = sessionFactory.getDaoFactory().getCalendarAttachmentDao().getRows(Collections.singletonList(calendarRow.getId()));

                for (CalendarAttachmentRow calendarAttachmentRow : calendarAttachmentRows) {
                    sessionFactory.getPipeProvider().fileNotChanged(sessionFactory.getDaoFactory().getFileDao().getFile(calendarAttachmentRow, pointRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT));
                }
            }

        } while (!calendarRows.isEmpty());

    }

    /**
     * Queues the OneNote rows of the point. A live row carries the page blob and the content blob,
     * and its resource holders follow its own holder.
     */
    public static <S extends OutlookSessionFactory<?, ?>> void processOneNoteRows(PointRow pointRow, S sessionFactory, BlockingQueue<CopyHolder> holders) {

        DaoCriteria.Builder daoBuilder = DaoCriteria
                .newBuilder()
                .setOffset(0)
                .setLimit(500)
        ;

        OneNoteRow oneNoteFilter = new OneNoteRow();
        oneNoteFilter.setPointId(pointRow.getId());

        List<OneNoteRow> oneNoteRows;
        do {

            oneNoteRows = sessionFactory.getDaoFactory().getOneNoteDao().getRows(oneNoteFilter, daoBuilder);

            daoBuilder.setOffset(daoBuilder.getOffset() + daoBuilder.getLimit());

            for (OneNoteRow oneNoteRow : oneNoteRows) {

                sessionFactory.isAborted();

                List<Pair<File, BlobPrefix>> files = new ArrayList<>();

                if (!Objects.equals(oneNoteRow.getStatus(), Status.DELETE)) {

                    File oneNoteBlobFile = sessionFactory.getDaoFactory().getFileDao().getFile(oneNoteRow, pointRow, BlobPrefix.OFFICE365_ONE_NOTE);
                    files.add(Pair.of(oneNoteBlobFile, BlobPrefix.OFFICE365_ONE_NOTE));

                    // The content blob is a second file for the same row, resolved under
                    // OFFICE365_ONE_NOTE_CONTENT.
                    File oneNoteContentBlobFile = sessionFactory.getDaoFactory().getFileDao().getFile(oneNoteRow, pointRow, BlobPrefix.OFFICE365_ONE_NOTE_CONTENT);

                    // Keeps two pairs per live row even when no content is stored, matching the
                    // contact photo case.
                    if (!oneNoteContentBlobFile.exists()) {
                        oneNoteContentBlobFile = AbstractCopyHandler.EMPTY_FILE;
                    }

                    files.add(Pair.of(oneNoteContentBlobFile, BlobPrefix.OFFICE365_ONE_NOTE_CONTENT));
                }

                QueueUtils.offer(new CopyHolder(oneNoteRow, files), holders);

                if (!Objects.equals(oneNoteRow.getStatus(), Status.DELETE)) {
                    // Resources are skipped for deleted rows, as with mail and calendar children.
                    // This helper takes pointRow before sessionFactory, unlike the mail and
                    // calendar helpers.
                    processOneNoteResourceRows(pointRow, sessionFactory, oneNoteRow, holders);
                }

            }

        } while (!oneNoteRows.isEmpty());

    }

    /**
     * Queues each resource of one OneNote row with one OFFICE365_ONE_RESOURCE blob. The resource's
     * own status is not checked.
     */
    private static <S extends OutlookSessionFactory<?, ?>> void processOneNoteResourceRows(PointRow pointRow, S sessionFactory, OneNoteRow oneNoteRow, BlockingQueue<CopyHolder> holders) {

        OneNoteResourceRow resourceFilter = new OneNoteResourceRow();
        resourceFilter.setOneNoteId(oneNoteRow.getId());

        DaoCriteria.Builder daoOneNoteResourceCriteriaBuilder = DaoCriteria
                .newBuilder()
                .setOffset(0)
                .setLimit(500);

        List<OneNoteResourceRow> resourceRows;
        do {

            resourceRows = sessionFactory.getDaoFactory().getOneNoteResourceDao().getRows(resourceFilter, daoOneNoteResourceCriteriaBuilder);

            daoOneNoteResourceCriteriaBuilder.setOffset(daoOneNoteResourceCriteriaBuilder.getOffset() + daoOneNoteResourceCriteriaBuilder.getLimit());

            for (OneNoteResourceRow resourceRow : resourceRows) {

                sessionFactory.isAborted();

                QueueUtils.offer(new CopyHolder(resourceRow,
                                Collections.singletonList(Pair.of(sessionFactory.getDaoFactory().getFileDao().getFile(resourceRow, pointRow, BlobPrefix.OFFICE365_ONE_RESOURCE), BlobPrefix.OFFICE365_ONE_RESOURCE))),
                        holders);
            }

        } while (!resourceRows.isEmpty());
    }

    /**
     * Reports as unchanged the page, content and resource blobs of OneNote rows held by other
     * points in the chain.
     */
    public static <S extends OutlookSessionFactory<?, ?>> void processIncrementalOneNoteRowBlobs(PointRow pointRow, S sessionFactory) {

        // filter by status column and by the ids of this point and its parents
        OneNoteRow oneNoteRowFilter = new OneNoteRow();
        oneNoteRowFilter.setColumnValue(OneNoteRow.STATUS, Condition.create(Status.DELETE));
        oneNoteRowFilter.setColumnValue(OneNoteRow.POINT_ID, sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));

        DaoCriteria.Builder daoBuilder = DaoCriteria
                .newBuilder()
                .setOutColumns(RowUtils.buildColumns(OneNoteRow.class, new int[]{OneNoteRow.ID, OneNoteRow.POINT_ID, OneNoteRow.EXTERNAL_ID}))
                .setOffset(0)
                .setLimit(1000)
        ;

        List<OneNoteRow> oneNoteRows;
        do {

            // Paged with the same 1000-row window, and an empty page ends the loop as in the full
            // walks.
            oneNoteRows = sessionFactory.getDaoFactory().getOneNoteDao().getRecursive(oneNoteRowFilter, daoBuilder);

            daoBuilder.setOffset(daoBuilder.getOffset() + daoBuilder.getLimit());

            for (OneNoteRow oneNoteRow : oneNoteRows) {

                // Besides rows of the current point, rows whose status equals DELETE are also
                // skipped here, a check the message, contact and calendar variants do not make.
                if (Objects.equals(oneNoteRow.getPointId(), pointRow.getId()) || Objects.equals(oneNoteRow.getStatus(), Status.DELETE)) {
                    continue;
                }

                File oneNoteBlobFile = sessionFactory.getDaoFactory().getFileDao().getFile(oneNoteRow, pointRow, BlobPrefix.OFFICE365_ONE_NOTE);
                sessionFactory.getPipeProvider().fileNotChanged(oneNoteBlobFile);
                File oneNoteContentBlobFile = sessionFactory.getDaoFactory().getFileDao().getFile(oneNoteRow, pointRow, BlobPrefix.OFFICE365_ONE_NOTE_CONTENT);
                sessionFactory.getPipeProvider().fileNotChanged(oneNoteContentBlobFile);

                // A filter row keyed by the OneNote id selects that row's resources.
                OneNoteResourceRow oneNoteResourceFilter = new OneNoteResourceRow();
                oneNoteResourceFilter.setOneNoteId(oneNoteRow.getId());

                // Resources come from a single getRows call with only the filter and no criteria
                // builder, so no offset or limit is passed for them.
                List<OneNoteResourceRow> oneNoteResourceRows = sessionFactory.getDaoFactory().getOneNoteResourceDao().getRows(oneNoteResourceFilter);

                for (OneNoteResourceRow oneNoteResourceRow : oneNoteResourceRows) {
                    File oneNoteResourceBlobFile = sessionFactory.getDaoFactory().getFileDao().getFile(oneNoteResourceRow, pointRow, BlobPrefix.OFFICE365_ONE_RESOURCE);
                    sessionFactory.getPipeProvider().fileNotChanged(oneNoteResourceBlobFile);
                }

            }

        } while (!oneNoteRows.isEmpty());

    }

}
