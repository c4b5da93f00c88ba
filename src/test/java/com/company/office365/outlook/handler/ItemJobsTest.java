package com.company.office365.outlook.handler;

import com.company.TestSupport;
import com.company.core.dao.model.PointRow;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.data.RecipientType;
import com.company.product.dao.model.Row;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Action;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * OPEN, LIST, DETAILED_INFO, SEARCH, DOWNLOAD and RECOVERY through Application against the Graph stand-in.
 */
class ItemJobsTest {

    @Test
    void browses() throws Exception {
        Path repo = TestSupport.newRepository();
        String point = backup(repo);
        assertEquals(point, ItemJobsTest.<List<PointRow>>run(repo, Action.OPEN).get(0).getId());
        assertNotEquals(0, TestSupport.run(repo, Action.OPEN, "mailbox", "nobody@contoso.example").getErrorId());
        Map<String, List<Row>> top = run(repo, Action.LIST, "pointId", point);
        assertEquals(Set.of("Inbox", "Sent Items", "Deleted Items"), values(top.get("folders"), "NAME"));
        assertEquals(Set.of("Megan Bowen", "Alex Wilber"), values(top.get("contacts"), "DISPLAY_NAME"));
        assertEquals(Set.of("Quarterly review"), values(top.get("events"), "SUBJECT"));
        assertEquals(Set.of("Projects"), values(list(repo, point, "adele-inbox").get("folders"), "NAME"));
        assertEquals(Set.of("Quarterly numbers", "Lunch on Friday?"), values(list(repo, point, "adele-inbox").get("messages"), "SUBJECT"));
        Map<String, List<Row>> found = run(repo, Action.SEARCH, "pointId", point, "query", "QUARTERLY");
        assertEquals(Set.of("Quarterly numbers"), values(found.get("messages"), "SUBJECT"));
        assertEquals(Set.of("Quarterly review"), values(found.get("events"), "SUBJECT"));
        Map<String, Object> info = run(repo, Action.DETAILED_INFO, "itemId", found.get("messages").get(0).getId());
        assertEquals(Set.of("alex@contoso.example"), values(((Map<?, List<Row>>) info.get("recipients")).get(RecipientType.CC), "ADDRESS"));
        assertEquals("<p>Numbers attached.</p>", info.get("body"));
        assertEquals(Set.of("numbers.csv"), values((List<Row>) info.get("attachments"), "NAME"));
        assertNotEquals(0, TestSupport.run(repo, Action.DETAILED_INFO, "itemId", "0").getErrorId());
    }

    @Test
    void downloadsMessage() throws Exception {
        Path repo = TestSupport.newRepository();
        Path item = download(repo, find(repo, backup(repo), "Quarterly", "messages"));
        JsonNode json = json(item);
        assertEquals("adele-msg-1 Quarterly numbers true high 2024-03-01T09:00:00Z <p>Numbers attached.</p>", Stream.of("/id", "/subject",
            "/isRead", "/importance", "/receivedDateTime", "/body/content").map(path -> json.at(path).asText()).collect(Collectors.joining(" ")));
        assertArrayEquals(Base64.getDecoder().decode("cSxhbW91bnQKMSwxMDAKMiwyNTAK"), Files.readAllBytes(item.resolve("numbers.csv")));
    }

    @Test
    void recovers() throws Exception {
        Path repo = TestSupport.newRepository();
        String point = backup(repo);
        List<String> ids = List.of(find(repo, point, "Quarterly", "messages"), find(repo, point, "Megan", "contacts"),
            find(repo, point, "Quarterly", "events"));
        try {
            List<String> created = run(repo, Action.RECOVERY, "itemIds", String.join(",", ids));
            backup(repo);
            OutlookDaoFactory dao = new OutlookDaoFactory(repo.toString());
            for (int i = 0; i < ids.size(); i++) {
                List<String> key = List.of(created.get(i));
                Path original = download(repo, ids.get(i)), copy = download(repo, Stream.of(dao.getMessageDao(), dao.getContactDao(),
                    dao.getCalendarDao()).<Row>flatMap(rows -> rows.getRows(key).stream()).findFirst().get().getId());
                for (String field : new String[]{"subject", "displayName", "body"}) {
                    assertEquals(json(original).get(field), json(copy).get(field));
                }
                String[] names = original.toFile().list();
                assertEquals(1, names.length);
                assertArrayEquals(Files.readAllBytes(original.resolve(names[0])), Files.readAllBytes(copy.resolve(names[0])));
            }
            run(repo, Action.RECOVERY, "itemIds", ids.get(0), "mailbox", "megan@contoso.example", "folder", "megan-archive");
            String megan = backup(repo, "mailbox", "megan@contoso.example");
            assertEquals(Set.of("Quarterly numbers"), values(list(repo, megan, "megan-archive").get("messages"), "SUBJECT"));
        } finally {
            TestSupport.startGraph(TestSupport.DATA);
        }
    }

    @Test
    void listsPointView() throws Exception {
        Path repo = TestSupport.newRepository();
        String first = backup(repo);
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode data = (ObjectNode) mapper.readTree(TestSupport.DATA.toFile());
        ArrayNode messages = (ArrayNode) data.at("/mailboxes/0/mailFolders/0/messages");
        ((ObjectNode) messages.get(0)).put("subject", "Quarterly numbers v2");
        messages.remove(1);
        Path file = Files.createTempFile("mailbox", ".json");
        mapper.writeValue(file.toFile(), data);
        try {
            TestSupport.startGraph(file);
            String second = backup(repo);
            assertEquals(Set.of("Quarterly numbers", "Lunch on Friday?"), values(list(repo, first, "adele-inbox").get("messages"), "SUBJECT"));
            assertEquals(Set.of("Quarterly numbers v2"), values(list(repo, second, "adele-inbox").get("messages"), "SUBJECT"));
        } finally {
            TestSupport.startGraph(TestSupport.DATA);
        }
    }

    private static String backup(Path repo, String... properties) throws Exception {
        return ItemJobsTest.<PointRow>run(repo, Action.BACKUP, properties).getId();
    }

    private static Map<String, List<Row>> list(Path repo, String point, String folder) throws Exception {
        return run(repo, Action.LIST, "pointId", point, "folderId", folder);
    }

    private static String find(Path repo, String point, String query, String kind) throws Exception {
        return ItemJobsTest.<Map<String, List<Row>>>run(repo, Action.SEARCH, "pointId", point, "query", query).get(kind).get(0).getId();
    }

    private static Path download(Path repo, String id) throws Exception {
        Path target = Files.createTempDirectory("download");
        run(repo, Action.DOWNLOAD, "itemIds", id, "target", target.toString());
        return target.resolve(id);
    }

    private static JsonNode json(Path item) throws Exception {
        return new ObjectMapper().readTree(new File(item + ".json"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T run(Path repo, Action action, String... properties) throws Exception {
        PrimaryProtocol.Status status = TestSupport.run(repo, action, properties);
        assertEquals(0, status.getErrorId(), status.getMessage());
        return (T) status.getResult();
    }

    private static Set<Object> values(List<Row> rows, String column) {
        return rows.stream().map(row -> row.toMap().get(column)).collect(Collectors.toSet());
    }
}
