/*
 * Runs the item jobs through TestSupport's run and ok helpers on repositories filled by
 * backUpTwice, after which repo and the first and second point ids are used. The tests cover OPEN
 * for each entry type, LIST, SEARCH and DETAILED_INFO, DOWNLOAD against the source JSON, RECOVERY
 * checked through a fresh backup, COPY, DELETE_BACKUP and the holders queued by the copy utility's
 * row processors. run returns the Status, so error cases use it where ok is used for results.
 */
package com.company.office365.outlook.handler;

import com.company.core.util.CopyHolder;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.dao.model.Row;
import com.fasterxml.jackson.databind.JsonNode;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

import static com.company.TestSupport.*;
import static com.company.core.dao.model.data.Status.DELETE;
import static com.company.core.handler.AbstractCopyHandler.EMPTY_FILE;
import static com.company.office365.outlook.util.OutlookBackupCopyUtil.*;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Action.*;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.*;

/** Dispatch and the jobs but BACKUP through Application, and the copy rules. */
class ItemJobsTest {

    @Test
    void dispatchesBothTypes() throws Exception {
        for (EntryType type : EntryType.values()) {
            Status s = run(newRepository(), type, OPEN, "mailbox", "x");
            // On an empty repository every entry type fails alike: request id OPEN, error id 1 and
            // a message naming the mailbox property value.
            assertEquals("OPEN 1 Mailbox x has no backup", s.getRequestId() + " " + s.getErrorId() + " " + s.getMessage());
        }
    }

    @Test
    void browses() throws Exception {
        backUpTwice();
        // OPEN lists the second point ahead of the first.
        assertEquals(List.of(second, first), ok(repo, OPEN).findValuesAsText("ID"));
        assertEquals("{contacts=[Alex Wilber, Megan Bowen], events=[Quarterly review], folders=[Deleted Items, Inbox, Sent Items]}",
            names(ok(repo, LIST, "pointId", second)));
        // The same inbox differs by point: the first lists the original messages, the second lists
        // added and v2 instead.
        assertEquals("{folders=[Projects], messages=[Lunch on Friday?, Quarterly numbers]}{folders=[Projects], messages=[added, v2]}",
            names(ok(repo, LIST, "pointId", first, "folderId", "adele-inbox")) + names(ok(repo, LIST, "pointId", second, "folderId", "adele-inbox")));
        // Search ignores case: QUARTERLY matches the event and the message while contacts stay
        // empty.
        JsonNode found = ok(repo, SEARCH, "pointId", first, "query", "QUARTERLY");
        assertEquals("{contacts=[], events=[Quarterly review], messages=[Quarterly numbers]}", names(found));
        JsonNode info = ok(repo, DETAILED_INFO, "itemId", found.at("/messages/0/ID").asText());
        assertEquals("[alex@contoso.example][numbers.csv]<p>Numbers attached.</p>", info.at("/recipients/CC").findValuesAsText("ADDRESS")
            + "" + info.get("attachments").findValuesAsText("NAME") + info.get("body").asText());
        // An unknown item id gives a nonzero error id.
        assertNotEquals(0, run(repo, EntryType.USER_MAILBOX, DETAILED_INFO, "itemId", "0").getErrorId());
    }

    @Test
    void downloadsMessage() throws Exception {
        backUpTwice();
        // download returns the item folder; its JSON sits beside it as that path plus .json, read
        // by json.
        Path item = download(repo, find("Quarterly", "messages"));
        // Only the listed fields are compared with the first message of the first folder of the
        // first mailbox in the source data.
        same(MAPPER.readTree(DATA.toFile()).at("/mailboxes/0/mailFolders/0/messages/0"), json(item), "id subject isRead importance receivedDateTime body");
        // The attachment is written inside the item folder under its own name.
        assertEquals("q,amount\n1,100\n2,250\n", Files.readString(item.resolve("numbers.csv")));
    }

    @Test
    void recovers() throws Exception {
        backUpTwice();
        List<String> ids = List.of(find("Quarterly", "messages"), find("Megan", "contacts"), find("Quarterly", "events"));
        try {
            // The loop below reads created by index, pairing created.get(i) with ids.get(i).
            JsonNode created = ok(repo, RECOVERY, "itemIds", String.join(",", ids));
            Path r = newRepository();
            // A fresh backup of the graph shows what recovery wrote to it.
            ok(r, BACKUP);
            OutlookDaoFactory d = new OutlookDaoFactory("" + r);
            for (int i = 0; i < 3; i++) {
                List<String> key = List.of(created.get(i).asText());
                // The created id is looked up in every DAO of the new repository, since the three
                // items sit in different tables, and the first matching row's id is downloaded.
                Path a = download(repo, ids.get(i)), b = download(r, d.getDaos().stream().<Row>flatMap(x -> x.getRows(key).stream())
                    .findFirst().get().getId());
                same(json(a), json(b), "subject displayName body");
                String[] names = a.toFile().list();
                // Each downloaded item holds exactly one file, compared byte for byte with its
                // counterpart.
                assertEquals(1, names.length);
                assertArrayEquals(Files.readAllBytes(a.resolve(names[0])), Files.readAllBytes(b.resolve(names[0])));
            }
            // Recovery into another mailbox and folder; the MEGAN backup below must then list the
            // message in megan-archive.
            ok(repo, RECOVERY, "itemIds", ids.get(0), "mailbox", MEGAN, "folder", "megan-archive");
            assertEquals("{folders=[], messages=[Quarterly numbers]}", names(ok(r, LIST, "pointId", ok(r, BACKUP, "mailbox", MEGAN)
                .get("ID").asText(), "folderId", "megan-archive")));
        } finally {
            // The graph is restarted from DATA because the recoveries wrote into it.
            startGraph(DATA);
        }
    }

    @Test
    void copiesPointWithParents() throws Exception {
        backUpTwice();
        Path target = newRepository();
        // The target starts empty, so an equal view means the copied point brings along whatever
        // earlier data it refers to.
        ok(repo, COPY, "pointId", second, "target", "" + target);
        assertEquals(view(repo), view(target));
    }

    private static List<Object> view(Path r) throws Exception {
        JsonNode inbox = ok(r, LIST, "pointId", second, "folderId", "adele-inbox");
        // tailMap("blobs") keeps entries from the blobs key onward in sorted order, so stored
        // files are compared but the table counts before it are not.
        return List.of(ok(r, LIST, "pointId", second), inbox, ok(r, DETAILED_INFO, "itemId", inbox.at("/messages/0/ID").asText()),
            contents(r).tailMap("blobs"));
    }

    @Test
    void copyRules() throws Exception {
        backUpTwice();
        // Null constructor arguments; the processors here are given a factory with only the DAO
        // factory set next.
        OutlookSessionFactory<OutlookDaoFactory, ?> sf = new OutlookSessionFactory<>(null, null);
        OutlookDaoFactory d = new OutlookDaoFactory("" + repo);
        sf.setDaoFactory(d);
        String deleted = d.getMessageDao().getRows(new MessageRow().setStatus(DELETE)).get(0).getId();
        // A body row pointing at the deleted message, so the check below covers the message and
        // rows naming it in column 1.
        MailBodyRow body = new MailBodyRow().setMessageId(deleted);
        body.generateId(sf);
        d.getMailBodyDao().insert(body);
        LinkedBlockingQueue<CopyHolder> q = new LinkedBlockingQueue<>();
        processMessageRows(HandlerUtil.getPoint(sf, second), sf, q);
        // Holders match by row id or by column 1 holding the deleted id; exactly one must match,
        // and it must carry no files.
        assertEquals(List.of(List.of()), q.stream().filter(h -> deleted.equals(h.getRow().getId())
            || deleted.equals(h.getRow().getColumnValue(1))).map(CopyHolder::getFiles).collect(toList()));
        q.clear();
        processContactRows(HandlerUtil.getPoint(sf, first), sf, q);
        // Of the two contacts one has a photo (OFFICE365_CONTACT_PHOTO=1 in the backup test), so
        // file slot 1 is EMPTY_FILE for exactly one; sorting puts false before true.
        assertEquals(List.of(false, true), q.stream().map(h -> h.getFiles().get(1).getLeft() == EMPTY_FILE).sorted().collect(toList()));
    }

    @Test
    void deletesOneMailbox() throws Exception {
        backUpTwice();
        List<Object> before = List.of(contents(repo), ok(repo, OPEN), view(repo));
        // Backing up MEGAN adds one point, which DELETE_BACKUP for that mailbox must return and
        // fully remove, leaving contents, OPEN and view as before.
        String megan = ok(repo, BACKUP, "mailbox", MEGAN).get("ID").asText();
        assertEquals("[\"" + megan + "\"]", "" + ok(repo, DELETE_BACKUP, "mailbox", MEGAN));
        assertEquals(before, List.of(contents(repo), ok(repo, OPEN), view(repo)));
    }

    private static String find(String query, String kind) throws Exception {
        // ID of the first hit of the given kind in a search on the first point.
        return ok(repo, SEARCH, "pointId", first, "query", query).at("/" + kind + "/0/ID").asText();
    }

    private static Path download(Path r, String id) throws Exception {
        Path target = Files.createTempDirectory("download");
        ok(r, DOWNLOAD, "itemIds", id, "target", "" + target);
        return target.resolve(id);
    }

    /**
     * A field missing on both sides counts as equal, since JsonNode.get returns null for each.
     */
    private static void same(JsonNode a, JsonNode b, String fields) {
        for (String field : fields.split(" ")) {
            assertEquals(a.get(field), b.get(field));
        }
    }

    private static JsonNode json(Path item) throws Exception {
        return MAPPER.readTree(new File(item + ".json"));
    }
}
