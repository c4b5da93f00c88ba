package com.company.office365.outlook.handler;

import com.company.TestSupport;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractCopyHandler;
import com.company.core.util.CopyHolder;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.util.OutlookBackupCopyUtil;
import com.company.product.dao.Dao;
import com.company.product.util.RowUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Action;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * COPY, the copy rules of OutlookBackupCopyUtil and DELETE_BACKUP.
 */
class CopyDeleteTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String MEGAN = "megan@contoso.example";
    private static Path repo;
    private static String point;

    @BeforeAll
    static void backUpTwice() throws Exception {
        repo = TestSupport.newRepository();
        run(repo, Action.BACKUP);
        JsonNode data = MAPPER.readTree(TestSupport.DATA.toFile());
        data.withObject("/mailboxes/0/mailFolders/0/messages/0").put("subject", "Changed");
        data.withObject("/mailboxes/0/mailFolders/0/messages/1").put("id", "moved");
        Path file = Files.createTempFile("mailbox", ".json");
        MAPPER.writeValue(file.toFile(), data);
        try {
            TestSupport.startGraph(file);
            point = run(repo, Action.BACKUP).get("ID").asText();
        } finally {
            TestSupport.startGraph(TestSupport.DATA);
        }
    }

    @Test
    void copiesPointWithParents() throws Exception {
        Path target = TestSupport.newRepository();
        run(repo, Action.COPY, "pointId", point, "target", target.toString());
        JsonNode top = run(repo, Action.LIST, "pointId", point);
        assertEquals(top, run(target, Action.LIST, "pointId", point));
        String folder = top.at("/folders/0/EXTERNAL_ID").asText();
        JsonNode messages = run(repo, Action.LIST, "pointId", point, "folderId", folder);
        assertEquals(messages, run(target, Action.LIST, "pointId", point, "folderId", folder));
        String item = messages.at("/messages/0/ID").asText();
        assertEquals(run(repo, Action.DETAILED_INFO, "itemId", item), run(target, Action.DETAILED_INFO, "itemId", item));
        assertEquals(blobs(repo), blobs(target));
    }

    @Test
    void copyRules() {
        OutlookSessionFactory<OutlookDaoFactory, OutlookGateFactory> sf = new OutlookSessionFactory<>(null, null);
        OutlookDaoFactory daos = new OutlookDaoFactory(repo.toString());
        sf.setDaoFactory(daos);
        String deleted = daos.getMessageDao().getRows(new MessageRow().setStatus(Status.DELETE)).get(0).getId();
        MailBodyRow body = new MailBodyRow().setMessageId(deleted);
        body.generateId(sf);
        daos.getMailBodyDao().insert(body);
        LinkedBlockingQueue<CopyHolder> queue = new LinkedBlockingQueue<>();
        OutlookBackupCopyUtil.processMessageRows(HandlerUtil.getPoint(sf, point), sf, queue);
        assertEquals(List.of(List.of()), queue.stream().filter(holder -> deleted.equals(holder.getRow().getId())
            || deleted.equals(holder.getRow().getColumnValue(1))).map(CopyHolder::getFiles).collect(Collectors.toList()));
        queue.clear();
        OutlookBackupCopyUtil.processContactRows(HandlerUtil.getPoint(sf, HandlerUtil.getPoint(sf, point).getParentId()), sf, queue);
        assertEquals(List.of(false, true), queue.stream().map(holder -> holder.getFiles().get(1).getLeft()
            == AbstractCopyHandler.EMPTY_FILE).sorted().collect(Collectors.toList()));
    }

    @Test
    void deletesOneMailbox() throws Exception {
        Path both = TestSupport.newRepository();
        String adele = run(both, Action.BACKUP).get("USER_ID").asText();
        List<Integer> counts = counts(both);
        JsonNode open = run(both, Action.OPEN);
        String id = open.at("/0/ID").asText();
        JsonNode list = run(both, Action.LIST, "pointId", id);
        JsonNode megan = run(both, Action.BACKUP, "mailbox", MEGAN).get("ID");
        assertEquals("[" + megan + "]", run(both, Action.DELETE_BACKUP, "mailbox", MEGAN).toString());
        assertEquals(open, run(both, Action.OPEN));
        assertEquals(list, run(both, Action.LIST, "pointId", id));
        assertEquals(counts, counts(both));
        assertEquals(List.of(adele), Arrays.asList(both.resolve("blobs").toFile().list()));
    }

    private static JsonNode run(Path repo, Action action, String... properties) throws Exception {
        PrimaryProtocol.Status status = TestSupport.run(repo, action, properties);
        assertEquals(0, status.getErrorId(), status.getMessage());
        return MAPPER.valueToTree(status.getResult());
    }

    private static List<String> blobs(Path repo) throws Exception {
        return Files.walk(repo.resolve("blobs")).map(file -> repo.relativize(file) + " " + file.toFile().length()).sorted()
            .collect(Collectors.toList());
    }

    private static List<Integer> counts(Path repo) {
        return new OutlookDaoFactory(repo.toString()).getDaos().stream()
            .map(dao -> ((Dao) dao).getRows(RowUtils.newRow(dao.getType())).size()).collect(Collectors.toList());
    }
}
