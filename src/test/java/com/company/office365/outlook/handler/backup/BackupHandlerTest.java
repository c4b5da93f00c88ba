package com.company.office365.outlook.handler.backup;

import com.company.TestSupport;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.product.dao.Dao;
import com.company.product.dao.model.Row;
import com.company.product.util.RowUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * BACKUP through Application: what a point holds, the incremental rules and the mail permission.
 */
class BackupHandlerTest {

    @Test
    void backsUpMailbox() throws Exception {
        Path repo = TestSupport.newRepository();
        backup(repo);
        OutlookDaoFactory dao = new OutlookDaoFactory(repo.toString());
        assertArrayEquals(new int[]{4, 3, 3, 3, 2, 1, 2, 1, 1}, new int[]{count(dao.getFolderDao()),
            count(dao.getMessageDao()), count(dao.getMailAttachmentDao()), count(dao.getMailBodyDao()),
            count(dao.getContactDao()), count(dao.getCalendarDao()), count(dao.getAttendeeDao()),
            count(dao.getCalendarAttachmentDao()), count(dao.getCalendarBodyDao())});
        assertEquals(Map.of("OFFICE365_MAIL", 3L, "OFFICE365_MAIL_ATTACHMENT", 3L, "OFFICE365_CONTACT", 2L,
            "OFFICE365_CONTACT_PHOTO", 1L, "OFFICE365_EVENT", 1L, "OFFICE365_EVENT_ATTACHMENT", 1L),
            Files.walk(repo.resolve("blobs")).filter(Files::isRegularFile)
                .collect(Collectors.groupingBy(f -> f.getParent().getFileName().toString(), Collectors.counting())));
    }

    @Test
    void writesOnlyChanges() throws Exception {
        Path repo = TestSupport.newRepository();
        backup(repo);
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode data = (ObjectNode) mapper.readTree(TestSupport.DATA.toFile());
        ArrayNode inbox = (ArrayNode) data.at("/mailboxes/0/mailFolders/0/messages");
        ((ObjectNode) inbox.get(0)).put("isRead", false);
        ObjectNode added = inbox.get(1).deepCopy();
        inbox.add(added.put("id", "adele-msg-new"));
        inbox.remove(1);
        Path file = Files.createTempFile("mailbox", ".json");
        mapper.writeValue(file.toFile(), data);
        try {
            TestSupport.startGraph(file);
            String point = backup(repo).getId();
            OutlookDaoFactory dao = new OutlookDaoFactory(repo.toString());
            assertEquals(Map.of("adele-msg-1", Status.ACTIVE, "adele-msg-new", Status.ACTIVE, "adele-msg-2", Status.DELETE),
                dao.getMessageDao().getRows(new MessageRow().setPointId(point)).stream()
                    .collect(Collectors.toMap(MessageRow::getExternalId, MessageRow::getStatus)));
            assertEquals(0, dao.getContactDao().getRows(new ContactRow().setPointId(point)).size()
                + dao.getCalendarDao().getRows(new CalendarRow().setPointId(point)).size());
        } finally {
            TestSupport.startGraph(TestSupport.DATA);
        }
    }

    @Test
    void needsMailRole() throws Exception {
        assertEquals(PrimaryProtocolExtender.ErrorCode.INSUFFICIENT_PERMISSIONS.getCode(), TestSupport.run(TestSupport
            .newRepository(), PrimaryProtocol.Action.BACKUP, "clientId", "44444444-0000-4000-8000-000000000004",
            "clientSecret", "nomail-secret-4").getErrorId());
    }

    private static PointRow backup(Path repo) throws Exception {
        PrimaryProtocol.Status status = TestSupport.run(repo, PrimaryProtocol.Action.BACKUP);
        assertEquals(0, status.getErrorId(), status.getMessage());
        return (PointRow) status.getResult();
    }

    private static <R extends Row> int count(Dao<R> dao) {
        return dao.getRows(RowUtils.newRow(dao.getType())).size();
    }
}
