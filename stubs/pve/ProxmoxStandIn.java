/*
 * Stand-in for Proxmox VE, a server that commands machines and is not rebuilt here: an HTTPS
 * server on loopback that answers the API paths this library calls, its state kept in memory.
 * Run: ProxmoxStandIn [port] user password (port 8006 when left out).
 */
package pve;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProxmoxStandIn {

    public static final String VERSION = "8.2.4";
    public static final String RELEASE = "8.2";
    private static final String API_URL = "/api2/json";
    private static final String COOKIE = "PVEAuthCookie=";
    private static final Pattern ALIASES =
            Pattern.compile("/nodes/([^/]+)/qemu/(\\d+)/firewall/aliases(/([^/]+))?");

    private final String user;
    private final String password;
    // CSRF token by ticket, and aliases by node/vmid, then by name
    private final Map<String, String> csrfTokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JsonObject>> aliases = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public ProxmoxStandIn(int port, String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        char[] keyStorePassword = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/pve/localhost.p12")) {
            keyStore.load(in, keyStorePassword);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(keyStore, keyStorePassword);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(API_URL, this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int first = args.length - 2;
        ProxmoxStandIn standIn = new ProxmoxStandIn(first > 0 ? Integer.parseInt(args[0]) : 8006,
                args[first], args[first + 1]);
        System.out.println("Proxmox VE stand-in on https://localhost:" + standIn.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("data", JsonNull.INSTANCE);
        int status;
        try {
            status = answer(exchange, answer);
        } catch (RuntimeException e) {
            // a body that is not the JSON object expected
            status = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private int answer(HttpExchange exchange, JsonObject answer) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(API_URL.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject fields = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        JsonObject data = new JsonObject();

        if (path.equals("/access/ticket") && method.equals("POST")) {
            if (!user.equals(text(fields, "username")) || !password.equals(text(fields, "password"))) {
                return 401;
            }
            // Tickets here never expire and live only in memory, unlike Proxmox VE, whose tickets
            // are signed and expire after two hours.
            String ticket = "PVE:" + user + ":" + UUID.randomUUID();
            String csrf = UUID.randomUUID().toString();
            csrfTokens.put(ticket, csrf);
            data.addProperty("username", user);
            data.addProperty("ticket", ticket);
            data.addProperty("CSRFPreventionToken", csrf);
            answer.add("data", data);
            return 200;
        }

        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String csrf = cookie != null && cookie.startsWith(COOKIE) ? csrfTokens.get(cookie.substring(COOKIE.length())) : null;
        if (csrf == null || !method.equals("GET")
                && !csrf.equals(exchange.getRequestHeaders().getFirst("CSRFPreventionToken"))) {
            return 401;
        }

        if (path.equals("/version") && method.equals("GET")) {
            data.addProperty("version", VERSION);
            data.addProperty("release", RELEASE);
            data.addProperty("repoid", "stand-in");
            answer.add("data", data);
            return 200;
        }

        Matcher matcher = ALIASES.matcher(path);
        if (!matcher.matches()) {
            return 501;
        }
        // Any node and vmid gets a list here, whereas Proxmox VE answers with an error for a VM
        // that does not exist.
        Map<String, JsonObject> vmAliases =
                aliases.computeIfAbsent(matcher.group(1) + '/' + matcher.group(2), key -> new ConcurrentSkipListMap<>());
        String name = matcher.group(3) == null ? text(fields, "name") : matcher.group(4);
        switch (method + (matcher.group(3) == null ? "" : " name")) {
            case "GET":
                JsonArray list = new JsonArray();
                vmAliases.values().forEach(list::add);
                answer.add("data", list);
                return 200;
            case "POST":
                // A POST with a name already present replaces that alias here, whereas Proxmox VE
                // refuses a duplicate alias name; a missing cidr is stored too, though Proxmox VE
                // requires it.
                vmAliases.put(name, alias(name, fields));
                return 200;
            case "PUT name":
                return vmAliases.replace(name, alias(name, fields)) == null ? 404 : 200;
            case "DELETE name":
                return vmAliases.remove(name) == null ? 404 : 200;
            default:
                return 501;
        }
    }

    private static JsonObject alias(String name, JsonObject fields) {
        JsonObject alias = new JsonObject();
        alias.addProperty("name", name);
        alias.add("cidr", fields.get("cidr"));
        alias.add("comment", fields.get("comment"));
        return alias;
    }

    private static String text(JsonObject fields, String key) {
        return fields.has(key) ? fields.get(key).getAsString() : null;
    }
}
