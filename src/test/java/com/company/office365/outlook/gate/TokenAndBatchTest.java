/*
 * Tests the OAuth2 gate and message reads on session factories made by the EntryOutlook bean from
 * TestSupport's context. tokens checks caching, forced refresh, tenant, certificate and error-code
 * rules against the test graph. batch first reads through that graph, then points the graph URI at
 * a local HttpServer whose next reply status is set before each call, and restarts the test graph
 * at the end.
 */
package com.company.office365.outlook.gate;

import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.entry.EntryOutlook;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.util.resources.SharedResourcesProducer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.company.TestSupport.*;
import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.*;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode.*;
import static org.junit.jupiter.api.Assertions.*;

/** Token gate rules and MsRestBatch branches, on sessions built as EntryOutlook builds them. */
class TokenAndBatchTest {

    private static final String MAIL = "Mail.ReadWrite";
    /**
     * Built once in start and shared by both tests; every helper call makes a fresh session
     * factory from it.
     */
    private static EntryOutlook entry;

    @BeforeAll
    static void start() throws Exception {
        entry = context(newRepository()).getBean(EntryOutlook.class);
    }

    @Test
    void tokens() throws Exception {
        OAuth2Gate<TokenInfo> gate = gate();
        TokenInfo token = gate.clientCredentials(false, null, null);
        // A second non-forced call must return the very same TokenInfo object, so a gate keeps its
        // token.
        assertTrue(gate.hasPermission(MAIL) && token == gate.clientCredentials(false, null, null));
        // Overriding tenantId makes the permission check itself throw CommonException.
        assertThrows(CommonException.class, () -> gate("tenantId", "other-tenant").hasPermission(MAIL));
        TokenInfo fresh = gate.clientCredentials(true, null, null);
        // Passing true bypasses the kept token, and the new one then answers later non-forced
        // calls.
        assertTrue(fresh != token && fresh == gate.clientCredentials(false, null, null));
        // Certificate login: the PKCS#12 file is sent Base64-encoded along with its password
        // instead of a client secret.
        assertTrue(gate("clientId", app(5), "clientCertificatePassword", "changeit",
            "clientCertificate", Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("src/test/resources/client.p12"))))
            .hasPermission(MAIL));
        // The CommonException id carries the ErrorCode code, here the one for an expired secret.
        assertEquals(EXPIRED_CLIENT_SECRET.getCode(), assertThrows(CommonException.class, () -> gate("clientId",
            app(2), "clientSecret", "expired-secret-2").hasPermission(MAIL)).getId());
        assertEquals(INSUFFICIENT_PERMISSIONS.getCode(), assertThrows(CommonException.class, () -> gate("clientId",
            app(3), "clientSecret", "unconsented-secret-3").hasPermission(MAIL)).getId());
    }

    @Test
    void batch() throws Exception {
        OutlookSessionFactory<?, ?> sf = session();
        assertEquals("adele-msg-1", message(sf, "adele-msg-1").getId());
        // A missing message yields null instead of throwing and leaves a warning that starts with
        // error285's message.
        assertNull(message(sf, "gone"));
        assertTrue(sf.getWarnings().get(0).startsWith(error285.getMessage()));
        AtomicInteger status = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back below to build the URI.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", x -> {
            // The reply echoes the first id found in the request body, so it answers that batch
            // entry, and uses the pending status once: getAndSet(200) makes each later request get
            // 200 until status is set again.
            byte[] out = String.format("{\"responses\":[{\"id\":\"%s\",\"status\":%d,\"headers\":{},\"body\":"
                + "{\"id\":\"done\",\"error\":{\"code\":\"AADSTS7000222\"}}}]}", new String(x.getRequestBody().readAllBytes())
                .replaceAll("(?s).*?\"id\":\"([^\"]+).*", "$1"), status.getAndSet(200)).getBytes();
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before session m is made, so its calls go to the local server, as the URL in the
        // expected warning shows.
        System.setProperty("office365.graph.uri", uri);
        try {
            OutlookSessionFactory<?, ?> m = session();
            status.set(429);
            // A 429 entry does not fail the call; the expected result is the message with id done.
            assertEquals("done", message(m, "m").getId());
            status.set(401);
            // A 401 entry turns into CommonException with the expired-secret code rather than a
            // warning.
            assertEquals(EXPIRED_CLIENT_SECRET.getCode(), assertThrows(CommonException.class, () -> message(m, "m")).getId());
            status.set(500);
            // A 500 entry gives null and adds the two warnings checked next, the second naming the
            // full request URL.
            assertNull(message(m, "m"));
            assertEquals(List.of(error291.getMessage(), error276.getMessage() + ": " + uri + "/v1.0/users/" + MAILBOX + "/messages/m"),
                m.getWarnings());
        } finally {
            server.stop(0);
            // In finally, so the test graph is restarted from DATA even when an assertion fails.
            startGraph(DATA);
        }
    }

    /**
     * pairs are alternating keys and values handed to request, as the gate calls in tokens show.
     */
    private static OutlookSessionFactory<?, ?> session(String... pairs) {
        return entry.createSessionFactory(request(pairs), new SharedResourcesProducer<>());
    }

    private static OAuth2Gate<TokenInfo> gate(String... pairs) {
        return session(pairs).getGateFactory().getOAuth2Gate();
    }

    /**
     * Reads one message by id through the message gate, with a V1 criteria path under the test
     * MAILBOX.
     */
    private static Message message(OutlookSessionFactory<?, ?> sf, String id) {
        return sf.getGateFactory().getMessageGate().get(Office365Util.createCriteriaV1("users/" + MAILBOX + "/messages/" + id));
    }
}
