/*
 * Integration tests that run the real ProxmoxService and ProxmoxConnection against one
 * ProxmoxStandIn server, which is started before all the tests and stopped after them. Most tests
 * sign in as root and check what comes back. The others check that debug logging hides the
 * password, that a refused proxy port surfaces as ConnectException, that close() may be called
 * twice, and what TestClient prints. The server keeps tickets and aliases in memory for the whole
 * class, so state left by one test is seen by the next.
 */
package com.company.product.libs.proxmox.service;

import static com.company.product.libs.proxmox.service.connection.ProxmoxHttpRequest.REQUEST_METHOD.POST;
import static com.company.product.libs.proxmox.service.connection.ProxmoxHttpRequest.REQUEST_METHOD.PUT;
import static org.junit.jupiter.api.Assertions.*;

import com.company.product.libs.proxmox.model.FirewallAlias;
import com.company.product.libs.proxmox.model.GetVersionResponse;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.proxy.ProxyTransporterHostInfo;
import com.company.product.libs.proxmox.service.connection.ProxmoxConnection;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpRequest;
import com.company.product.libs.proxmox.test.TestClient;
import com.company.product.libs.proxmox.util.JsonUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.List;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import pve.ProxmoxStandIn;

/**
 * Runs the library against the Proxmox VE stand-in, on TestClient's port 8006.
 */
class ProxmoxServiceTest {

    /**
     * ProxmoxStandIn is started with this password, so signIn succeeds with it, and the debug test
     * searches the log for it.
     */
    private static final String PASSWORD = "s3cret-pw";
    /**
     * Includes the API root, since the raw connection below is called with full paths, just as
     * ProxmoxService calls it.
     */
    private static final String ALIASES = "/api2/json/nodes/node1/qemu/100/firewall/aliases";
    private static ProxmoxStandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 8006 is fixed because signIn and TestClient connect there; if another process holds
        // it, creating the server throws and every test in the class fails.
        standIn = new ProxmoxStandIn(8006, "root", PASSWORD);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    private static ProxmoxService signIn(String password, ProxyTransporterHostInfo proxy) throws Exception {
        return new ProxmoxService("localhost", 8006, "root", password, proxy);
    }

    /**
     * When no header names are given, the varargs array is empty, not null.
     */
    private static ProxmoxHttpRequest json(ProxmoxHttpRequest.REQUEST_METHOD method, String url, String body,
                                           String... returnHeaders) {
        return new ProxmoxHttpRequest(method, url, "application/json", body, returnHeaders);
    }

    @Test
    void signInNeedsTheRightPassword() throws Exception {
        try (ProxmoxService service = signIn(PASSWORD, null)) {
            assertTrue(service.hasAuthorizationToken());
        }
        // A wrong password still yields a service, because the constructor does not throw on 401;
        // the later read fails, and its message must carry 401.
        try (ProxmoxService service = signIn("wrong", null)) {
            assertFalse(service.hasAuthorizationToken());
            assertTrue(assertThrows(Exception.class, service::getVersion).getMessage().contains("401"));
        }
    }

    @Test
    void getVersionReadsTheServer() throws Exception {
        try (ProxmoxService service = signIn(PASSWORD, null)) {
            GetVersionResponse version = service.getVersion();
            assertEquals(ProxmoxStandIn.VERSION, version.getVersion());
            assertEquals(ProxmoxStandIn.RELEASE, version.getRelease());
        }
    }

    @Test
    void aliasesAreAddedChangedAndRemoved() throws Exception {
        // Writes go through a second, raw connection because ProxmoxService only reads; it signs
        // in separately and so holds its own ticket and CSRF token.
        try (ProxmoxService service = signIn(PASSWORD, null);
             ProxmoxConnection connection = new ProxmoxConnection("localhost", 8006, null)) {
            JsonObject ticket = JsonParser.parseString(connection.post(json(POST, "/api2/json/access/ticket",
                    "{\"username\":\"root\",\"password\":\"" + PASSWORD + "\"}")).getContent())
                    .getAsJsonObject().getAsJsonObject("data");
            connection.setAuthorization(ticket.get("ticket").getAsString(),
                    ticket.get("CSRFPreventionToken").getAsString());

            // Asking for Content-Type back checks that requested headers reach getHeaders() as a
            // list, here holding the single value ProxmoxStandIn sends.
            assertEquals(List.of("application/json;charset=UTF-8"), connection.post(json(POST, ALIASES,
                    "{\"name\":\"web\",\"cidr\":\"192.0.2.1\"}", "Content-Type")).getHeaders().get("Content-Type"));
            connection.post(json(POST, ALIASES, "{\"name\":\"db\",\"cidr\":\"192.0.2.2\"}"));
            // Replaces web with a /24 cidr and a comment; db is then removed, so only web should
            // remain.
            assertEquals(200, connection.put(json(PUT, ALIASES + "/web",
                    "{\"cidr\":\"192.0.2.0/24\",\"comment\":\"front\"}")).getStatusCode());
            assertEquals(200, connection.delete(ALIASES + "/db").getStatusCode());

            // getAliases() gives the raw JsonArray, whose text is parsed again into FirewallAlias
            // objects through JsonUtils.
            List<FirewallAlias> aliases = JsonUtils.fromJsonArray(service.getFirewallConfig(
                    new VirtualMachineRequest("node1", "100")).getAliases().toString(), FirewallAlias.class);
            // This holds only while no other test writes aliases for node1/100.
            assertEquals(1, aliases.size());
            assertEquals("web", aliases.get(0).getName());
            assertEquals("192.0.2.0/24", aliases.get(0).getCidr());
            assertEquals("front", aliases.get(0).getComment());
        }
    }

    @Test
    void debugLogMasksThePassword() throws Exception {
        // Debug output goes to an in-memory buffer, through a handler on an anonymous logger that
        // is handed to ProxmoxConnection.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        Logger logger = Logger.getAnonymousLogger();
        logger.addHandler(handler);
        // The debug switch is static, so finally turns it off again before other tests run.
        ProxmoxConnection.setDebugMode(true, false, logger);
        try {
            signIn(PASSWORD, null).close();
        } finally {
            ProxmoxConnection.setDebugMode(false, false, null);
        }
        // StreamHandler buffers its output, so it is flushed before the bytes are read.
        handler.flush();
        // The sign-in body must appear with its password replaced by the masked text, and the real
        // password must appear nowhere in the log.
        assertTrue(log.toString().contains("\"password\":\"[*********]\""));
        assertFalse(log.toString().contains(PASSWORD));
    }

    @Test
    void signInGoesThroughTheProxyTransporter() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port that was free and is now
        // closed, so connecting to it as a proxy is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ProxyTransporterHostInfo proxy = new ProxyTransporterHostInfo("localhost", closedPort, "key", "fingerprint",
                "uuid", false);
        // The refused connection itself is thrown, not a bare "Connection problem".
        assertThrows(ConnectException.class, () -> signIn(PASSWORD, proxy));
    }

    @Test
    void closeTwiceIsHarmless() throws Exception {
        ProxmoxService service = signIn(PASSWORD, null);
        service.close();
        assertDoesNotThrow(service::close);
    }

    @Test
    void testClientPrintsTheVersionAndCheck() throws Exception {
        // System.out is global, so the original stream is kept and restored in finally; autoflush
        // pushes each println into the buffer at once.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            TestClient.main(new String[] {"localhost", PASSWORD});
        } finally {
            System.setOut(console);
        }
        // (?s) lets the leading .* span earlier lines, and \R accepts any line ending, so the
        // output must end with the Version, Release and CHECK lines, each ended by a line break.
        assertTrue(printed.toString().matches("(?s).*Version: " + ProxmoxStandIn.VERSION + "\\RRelease: "
                + ProxmoxStandIn.RELEASE + "\\RCHECK\\R"));
    }
}
