/*
 * Test helpers that start a local Python server answering Graph requests from a JSON data file and
 * point the office365 URI properties at it. Each request runs through Application in a fresh
 * Spring context. run and ok send a request against a repository directory, and names and contents
 * turn results and repository state into sorted text for assertions. backUpTwice builds, once, a
 * repository shared by the tests that holds a backup of the default data and a second backup after
 * edits, then restores the default data.
 */
package com.company;

import com.company.core.Application;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.product.dao.Dao;
import com.company.product.util.RowUtils;
import com.company.util.resources.SharedResourcesProducer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Shared by the tests: the Graph stand-in, requests through Application, a mailbox backed up twice. */
public final class TestSupport {

    public static final String MAILBOX = "adele@contoso.example", MEGAN = "megan@contoso.example";
    public static final Path DATA = Paths.get("stubs/graph/mailbox.json");
    public static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Set once by backUpTwice, together with first and second, the ids of its two points.
     */
    public static Path repo;
    public static String first, second;
    /**
     * The running server process, replaced by each startGraph call.
     */
    private static Process graph;

    /** (Re)starts the stand-in on a free port with the given data file. */
    public static synchronized void startGraph(Path data) throws Exception {
        if (graph != null) {
            graph.destroy();
        }
        int port;
        // Binding port 0 lets the system choose a free port, which is released again before the
        // server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        graph = new ProcessBuilder("python3", "stubs/graph/graph.py", "" + port, "" + data).inheritIO().start();
        // Each start adds another hook, so every process started is destroyed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(graph::destroy));
        String uri = "http://127.0.0.1:" + port;
        // The properties are set before any context is created, so contexts built afterwards use
        // this server.
        System.setProperty("office365.graph.uri", uri);
        System.setProperty("office365.oauth.login.uri", uri + "/%s/oauth2/v2.0/token");
        // Polls until the server accepts a connection: up to 101 attempts 100 ms apart, about 10
        // seconds, after which the last IOException is thrown.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException ex) {
                if (i > 99) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }

    public static Path newRepository() throws IOException {
        return Files.createTempDirectory("repository");
    }

    public static AnnotationConfigApplicationContext context(Path repository) throws Exception {
        // The first call starts the server with the default data.
        if (graph == null) {
            startGraph(DATA);
        }
        System.setProperty("backend.repository", "" + repository);
        return new AnnotationConfigApplicationContext(Application.class);
    }

    /** A request for adele with app 1's secret; the given pairs override. */
    public static Request request(String... pairs) {
        Map<String, String> map = new HashMap<>(Map.of("mailbox", MAILBOX, "tenantId", "2b5c8e1f-4a3d-4c6e-9f70-0d1e2f3a4b5c",
                "clientId", app(1), "clientSecret", "backup-secret-1"));
        // pairs alternate key and value and override the defaults; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return new Request().setProperties(map);
    }

    public static String app(int n) {
        // For example, 1 gives 11111111-0000-4000-8000-000000000001 and 2 gives
        // 22222222-0000-4000-8000-000000000002; n from 1 to 9 keeps the first group at eight
        // digits.
        return String.format("%08d-0000-4000-8000-%012d", n * 11111111, n);
    }

    public static Status run(Path repository, EntryType type, Action action, String... pairs) throws Exception {
        // Each run builds and closes its own context with a new SharedResourcesProducer, so no
        // resources carry over between runs.
        try (AnnotationConfigApplicationContext context = context(repository)) {
            return Application.execute(context, request(pairs).setId(action.name()).setType(type).setAction(action),
                    new SharedResourcesProducer<>());
        }
    }

    /** Runs a USER_MAILBOX request, checks it succeeded, gives its result as JSON. */
    public static JsonNode ok(Path repository, Action action, String... pairs) throws Exception {
        Status status = run(repository, EntryType.USER_MAILBOX, action, pairs);
        // Error id 0 means success; otherwise the status message is shown in the failure.
        assertEquals(0, status.getErrorId(), status.getMessage());
        return MAPPER.valueToTree(status.getResult());
    }

    /** Each entry of a result with the names and subjects in its rows. */
    public static String names(JsonNode result) {
        Map<String, Object> map = new TreeMap<>();
        result.fields().forEachRemaining(e -> {
            TreeSet<String> values = new TreeSet<>();
            for (String column : new String[]{"NAME", "DISPLAY_NAME", "SUBJECT"}) {
                // findValuesAsText searches the whole subtree, so values nested at any depth are
                // collected; TreeMap and TreeSet keep the text order stable.
                values.addAll(e.getValue().findValuesAsText(column));
            }
            map.put(e.getKey(), values);
        });
        return "" + map;
    }

    /** Row count of each table, then each path under blobs with its size. */
    public static TreeMap<String, Object> contents(Path repository) throws IOException {
        TreeMap<String, Object> map = new TreeMap<>();
        // A filter row with no columns set counts all rows in each table.
        for (Dao dao : new OutlookDaoFactory("" + repository).getDaos()) {
            map.put(dao.getType().getSimpleName(), dao.getRows(RowUtils.newRow(dao.getType())).size());
        }
        // Files.walk includes the blobs directory itself, so it appears as an entry too.
        Files.walk(repository.resolve("blobs")).forEach(f -> map.put("" + repository.relativize(f), f.toFile().length()));
        return map;
    }

    /**
     * Backs adele up into repo (first), then again (second) after the first Inbox message got subject
     * v2, the second was replaced by "new" (subject added) and the Projects one was read.
     */
    public static synchronized void backUpTwice() throws Exception {
        if (repo == null) {
            Path r = newRepository();
            // The first backup runs against the default data.
            first = ok(r, Action.BACKUP).get("ID").asText();
            JsonNode data = MAPPER.readTree(DATA.toFile());
            data.withObject("/mailboxes/0/mailFolders/0/messages/0").put("subject", "v2");
            // With a new id, the second backup sees the old message as gone and this one as new.
            data.withObject("/mailboxes/0/mailFolders/0/messages/1").put("id", "new").put("subject", "added");
            data.withObject("/mailboxes/0/mailFolders/0/childFolders/0/messages/0").put("isRead", true);
            Path file = Files.createTempFile("mailbox", ".json");
            MAPPER.writeValue(file.toFile(), data);
            // The second backup reads the edited copy, and the default data is restored right
            // after so later tests see it.
            startGraph(file);
            second = ok(r, Action.BACKUP).get("ID").asText();
            startGraph(DATA);
            // repo is set last, so a failure leaves it null and the next call starts over.
            repo = r;
        }
    }
}
