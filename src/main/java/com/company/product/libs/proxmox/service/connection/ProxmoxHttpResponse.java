/*
 * Holds one response as ProxmoxConnection hands it back: the status code, body text, a map from
 * header name to its values, and the reason phrase. Everything is stored and returned as given,
 * with no copy or check. ProxmoxService reads the status, body and reason, and the tests also read
 * the headers.
 */
package com.company.product.libs.proxmox.service.connection;

import java.util.List;
import java.util.Map;

public class ProxmoxHttpResponse {

    private final int statusCode;
    private final String content;
    private final Map<String, List<String>> headers;
    private final String reasonPhrase;

    public ProxmoxHttpResponse(int statusCode, String content, Map<String, List<String>> headers,
                               String reasonPhrase) {
        this.statusCode = statusCode;
        this.content = content;
        this.headers = headers;
        this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContent() {
        return content;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
