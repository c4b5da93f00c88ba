package com.company.office365.outlook.gate;

import com.company.TestSupport;
import com.company.core.Application;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.entry.EntryOutlook;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.company.product.api.plugin.factory.services.notification.NotificationService.ID.*;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Token gate rules and MsRestBatch branches, on sessions built as EntryOutlook builds them.
 */
class TokenAndBatchTest {

    private static AnnotationConfigApplicationContext context;
    private static SharedResourcesProducer<PrimaryProtocol.Status> resources = new SharedResourcesProducer<>();

    @BeforeAll
    static void start() throws Exception {
        TestSupport.startGraph(TestSupport.DATA);
        System.setProperty("backend.repository", TestSupport.newRepository().toString());
        context = new AnnotationConfigApplicationContext(Application.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void tokens() throws Exception {
        OAuth2Gate<TokenInfo> gate = session(1, "clientSecret", "backup-secret-1").getGateFactory().getOAuth2Gate();
        TokenInfo token = gate.clientCredentials(false, null, null);
        assertTrue(gate.hasPermission("Mail.ReadWrite"));
        assertSame(token, gate.clientCredentials(false, null, null));
        TokenInfo fresh = gate.clientCredentials(true, null, null);
        assertNotSame(token, fresh);
        assertSame(fresh, gate.clientCredentials(false, null, null));
        String p12 = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("src/test/resources/client.p12")));
        assertTrue(session(5, "clientCertificate", p12, "clientCertificatePassword", "changeit").getGateFactory()
                .getOAuth2Gate().hasPermission("Mail.ReadWrite"));
        assertEquals(EXPIRED_CLIENT_SECRET.getCode(), assertThrows(CommonException.class, () -> session(2,
                "clientSecret", "expired-secret-2").getGateFactory().getOAuth2Gate().hasPermission("Mail.ReadWrite")).getId());
        assertEquals(INSUFFICIENT_PERMISSIONS.getCode(), assertThrows(CommonException.class, () -> session(3,
                "clientSecret", "unconsented-secret-3").getGateFactory().getOAuth2Gate().hasPermission("Mail.ReadWrite")).getId());
    }

    @Test
    void batch() throws Exception {
        OutlookSessionFactory<?, ?> sf = session(1, "clientSecret", "backup-secret-1");
        assertEquals("adele-msg-1", message(sf, "adele-msg-1").getId());
        assertNull(message(sf, "gone"));
        assertTrue(sf.getWarnings().get(0).startsWith(error285.getMessage()), sf.getWarnings().toString());

        AtomicInteger status = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Matcher id = Pattern.compile("\"id\":\"([^\"]+)").matcher(new String(exchange.getRequestBody().readAllBytes()));
            id.find();
            int s = status.getAndSet(200);
            byte[] out = String.format("{\"responses\":[{\"id\":\"%s\",\"status\":%d,\"headers\":{\"Retry-After\":\"0\"},"
                    + "\"body\":%s}]}", id.group(1), s, s == 200 ? "{\"id\":\"done\"}"
                    : "{\"error\":{\"code\":\"E\",\"message\":\"AADSTS7000222: expired\"}}").getBytes();
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty("office365.graph.uri", "http://127.0.0.1:" + server.getAddress().getPort());
            resources = new SharedResourcesProducer<>();
            OutlookSessionFactory<?, ?> mocked = session(1, "clientSecret", "backup-secret-1");
            status.set(429);
            assertEquals("done", message(mocked, "m").getId());
            status.set(401);
            assertEquals(EXPIRED_CLIENT_SECRET.getCode(),
                    assertThrows(CommonException.class, () -> message(mocked, "m")).getId());
            status.set(500);
            assertNull(message(mocked, "m"));
            List<String> warnings = mocked.getWarnings();
            assertTrue(warnings.size() == 2 && warnings.get(0).equals(error291.getMessage())
                    && warnings.get(1).startsWith(error276.getMessage()), warnings.toString());
        } finally {
            server.stop(0);
            TestSupport.startGraph(TestSupport.DATA);
        }
    }

    private static OutlookSessionFactory<?, ?> session(int app, String... properties) {
        Map<String, String> map = new HashMap<>();
        map.put("tenantId", "2b5c8e1f-4a3d-4c6e-9f70-0d1e2f3a4b5c");
        map.put("clientId", String.format("%08d-0000-4000-8000-%012d", app * 11111111, app));
        for (int i = 0; i < properties.length; i += 2) {
            map.put(properties[i], properties[i + 1]);
        }
        return context.getBean(EntryOutlook.class).createSessionFactory(new PrimaryProtocol.Request().setProperties(map), resources);
    }

    private static Message message(OutlookSessionFactory<?, ?> sf, String id) {
        return sf.getGateFactory().getMessageGate().get(Office365Util.createCriteriaV1("users/" + TestSupport.MAILBOX + "/messages/" + id));
    }
}
