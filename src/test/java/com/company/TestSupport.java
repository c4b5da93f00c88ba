package com.company;

import com.company.core.Application;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Shared by the tests: starts the Graph stand-in, points the settings at it and runs requests
 * through Application as the program does.
 */
public final class TestSupport {

    public static final String MAILBOX = "adele@contoso.example";
    public static final Path DATA = Paths.get("stubs/graph/mailbox.json");

    private static Process graph;
    private static SharedResourcesProducer<PrimaryProtocol.Status> resources;

    /**
     * (Re)starts the stand-in on a free port with the given data file.
     */
    public static synchronized void startGraph(Path data) throws Exception {
        if (graph != null) {
            graph.destroy();
            graph.waitFor();
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        graph = new ProcessBuilder("python3", "stubs/graph/graph.py", String.valueOf(port), data.toString()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(graph::destroy));
        String uri = "http://127.0.0.1:" + port;
        System.setProperty("office365.graph.uri", uri);
        System.setProperty("office365.oauth.login.uri", uri + "/%s/oauth2/v2.0/token");
        resources = new SharedResourcesProducer<>();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException ex) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("Graph stand-in did not start");
    }

    public static Path newRepository() throws IOException {
        return Files.createTempDirectory("repository");
    }

    /**
     * Runs one request of the mailbox's entry type against the repository; the given properties
     * are added to the default mailbox and credentials.
     */
    public static PrimaryProtocol.Status run(Path repository, PrimaryProtocol.Action action, String... properties) throws Exception {
        return run(repository, JavaProtocolExtender.EntryType.USER_MAILBOX, action, properties);
    }

    public static synchronized PrimaryProtocol.Status run(Path repository, JavaProtocolExtender.EntryType type, PrimaryProtocol.Action action, String... properties) throws Exception {
        if (graph == null) {
            startGraph(DATA);
        }
        Map<String, String> map = new HashMap<>();
        map.put("mailbox", MAILBOX);
        map.put("tenantId", "2b5c8e1f-4a3d-4c6e-9f70-0d1e2f3a4b5c");
        map.put("clientId", "11111111-0000-4000-8000-000000000001");
        map.put("clientSecret", "backup-secret-1");
        for (int i = 0; i < properties.length; i += 2) {
            map.put(properties[i], properties[i + 1]);
        }
        System.setProperty("backend.repository", repository.toString());
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Application.class)) {
            return Application.execute(context, new PrimaryProtocol.Request().setId(action.name()).setType(type)
                    .setAction(action).setProperties(map), resources);
        }
    }
}
