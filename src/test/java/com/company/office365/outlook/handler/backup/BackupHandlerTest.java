/*
 * Runs BACKUP on fresh or twice-backed-up repositories and checks the row and blob counts of one
 * point, which message rows and statuses the second point holds, and the error when the app lacks
 * the mail permission.
 */
package com.company.office365.outlook.handler.backup;

import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.MessageRow;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import static com.company.TestSupport.*;
import static com.company.core.dao.model.data.Status.*;
import static com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType.USER_MAILBOX;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Action.BACKUP;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode.INSUFFICIENT_PERMISSIONS;
import static java.util.stream.Collectors.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** BACKUP through Application: what a point holds, the incremental rules and the mail permission. */
class BackupHandlerTest {

    @Test
    void backsUpMailbox() throws Exception {
        Path r = newRepository();
        ok(r, BACKUP);
        // Keys before blobs are row tables with counts; blob keys with more than three
        // slash-separated parts are grouped and counted by their third part, the blob kind.
        assertEquals("{AttendeeRow=2, CalendarAttachmentRow=1, CalendarBodyRow=1, CalendarRow=1, ContactRow=2, FolderRow=4, MailAttachmentRow=3, "
            + "MailBodyRow=3, MessageRow=3, OneNoteResourceRow=0, OneNoteRow=0, PointRow=1, RecipientRow=10, UserRow=1}{OFFICE365_CONTACT=2, "
            + "OFFICE365_CONTACT_PHOTO=1, OFFICE365_EVENT=1, OFFICE365_EVENT_ATTACHMENT=1, OFFICE365_MAIL=3, OFFICE365_MAIL_ATTACHMENT=3}",
            "" + contents(r).headMap("blobs") + contents(r).keySet().stream().filter(k -> k.split("/").length > 3)
            .collect(groupingBy(k -> k.split("/")[2], TreeMap::new, counting())));
    }

    @Test
    void writesOnlyChanges() throws Exception {
        backUpTwice();
        OutlookDaoFactory d = new OutlookDaoFactory("" + repo);
        // Messages of the second point are keyed by external id; adele-msg-2 is recorded as
        // DELETE, the rest ACTIVE, including the one with external id new.
        assertEquals(Map.of("adele-msg-1", ACTIVE, "adele-msg-4", ACTIVE, "new", ACTIVE, "adele-msg-2", DELETE), d.getMessageDao()
            .getRows(new MessageRow().setPointId(second)).stream().collect(toMap(MessageRow::getExternalId, MessageRow::getStatus)));
        // Contacts and events get no rows at all in the second point.
        assertEquals(0, d.getContactDao().getRows(new ContactRow().setPointId(second)).size()
            + d.getCalendarDao().getRows(new CalendarRow().setPointId(second)).size());
    }

    @Test
    void needsMailRole() throws Exception {
        // The request overrides the app credentials; the expected error id is the
        // INSUFFICIENT_PERMISSIONS code.
        assertEquals(INSUFFICIENT_PERMISSIONS.getCode(), run(newRepository(), USER_MAILBOX, BACKUP,
            "clientId", app(4), "clientSecret", "nomail-secret-4").getErrorId());
    }
}
