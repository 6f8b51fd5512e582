/*
 * Signs in to a Proxmox VE API through a ProxmoxConnection and reads typed data from it. The
 * constructor posts the credentials to /access/ticket and, on 200, stores the ticket and CSRF
 * token on the connection for later requests. Every read goes through getData, which prefixes the
 * API root, turns any status but 200 into an exception and returns the top-level data member. The
 * service owns its connection, and close() passes straight to it.
 */
package com.company.product.libs.proxmox.service;

import com.company.product.libs.proxmox.model.FirewallConfig;
import com.company.product.libs.proxmox.model.GetVersionResponse;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.proxy.ProxyTransporterHostInfo;
import com.company.product.libs.proxmox.service.connection.ProxmoxConnection;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpRequest;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ProxmoxService implements AutoCloseable {

    private static final String API_URL = "/api2/json";
    private static final int HTTP_OK = 200;
    private static final Gson GSON = new Gson();

    private final ProxmoxConnection connection;

    /**
     * Opens a connection and signs in. A sign-in answered with any status but 200 leaves the
     * connection without a token, which hasAuthorizationToken() tells.
     */
    public ProxmoxService(String host, Integer port, String user, String password,
                          ProxyTransporterHostInfo proxyTransporterHostInfo) throws Exception {
        connection = new ProxmoxConnection(host, port, proxyTransporterHostInfo);

        JsonObject credentials = new JsonObject();
        credentials.addProperty("username", user);
        credentials.addProperty("password", password);
        ProxmoxHttpResponse response = connection.post(new ProxmoxHttpRequest(
                ProxmoxHttpRequest.REQUEST_METHOD.POST, API_URL + "/access/ticket",
                "application/json", credentials.toString(), null));

        // Nothing is thrown here; without a token the first read fails instead, as getVersion does
        // with HTTP 401 in the tests.
        if (response.getStatusCode() == HTTP_OK) {
            // A 200 body must hold data.ticket and data.CSRFPreventionToken as strings; if either
            // key is absent, get returns null and the call throws.
            JsonObject data = JsonParser.parseString(response.getContent()).getAsJsonObject()
                    .getAsJsonObject("data");
            connection.setAuthorization(data.get("ticket").getAsString(),
                    data.get("CSRFPreventionToken").getAsString());
        }
    }

    public boolean hasAuthorizationToken() {
        return connection.getPveAuthCookie() != null;
    }

    public GetVersionResponse getVersion() throws Exception {
        return GSON.fromJson(getData("/version"), GetVersionResponse.class);
    }

    public FirewallConfig getFirewallConfig(VirtualMachineRequest request) throws Exception {
        // For node1 and VM 100 this reads /api2/json/nodes/node1/qemu/100/firewall/aliases; data
        // that is not an array makes getAsJsonArray throw.
        return new FirewallConfig(getData("/nodes/" + request.getNode() + "/qemu/" + request.getVmid()
                + "/firewall/aliases").getAsJsonArray());
    }

    private JsonElement getData(String path) throws Exception {
        ProxmoxHttpResponse response = connection.get(API_URL + path);
        // Any status but 200, even 204, counts as failure; the message carries the status and
        // reason phrase, which the tests match on.
        if (response.getStatusCode() != HTTP_OK) {
            throw new Exception("GET " + path + " failed: HTTP " + response.getStatusCode() + " "
                    + response.getReasonPhrase());
        }
        // The body must be a JSON object; the result is whatever sits under data, or Java null if
        // that key is absent.
        return JsonParser.parseString(response.getContent()).getAsJsonObject().get("data");
    }

    @Override
    public void close() throws Exception {
        connection.close();
    }
}
