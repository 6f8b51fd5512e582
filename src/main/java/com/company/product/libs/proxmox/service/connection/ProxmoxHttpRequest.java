/*
 * Holds one HTTP request as plain data for ProxmoxConnection: the method, a path or full URL, a
 * body with its content type, and the response headers to hand back. Nothing is validated or
 * copied. The static factories only cover requests without a body, so anything with a body, like
 * the sign-in, uses the constructor.
 */
package com.company.product.libs.proxmox.service.connection;

public class ProxmoxHttpRequest {

    public enum REQUEST_METHOD {
        GET, POST, PUT, DELETE
    }

    private final REQUEST_METHOD method;
    private final String url;
    private final String contentType;
    private final String content;
    /**
     * Kept by reference, so later changes to the caller's array show through getReturnHeaders().
     */
    private final String[] returnHeaders;

    /**
     * @param url           a path on the server, or a full https:// URL
     * @param returnHeaders names of the response headers to hand back, or null
     */
    public ProxmoxHttpRequest(REQUEST_METHOD method, String url, String contentType, String content,
                              String[] returnHeaders) {
        this.method = method;
        this.url = url;
        this.contentType = contentType;
        this.content = content;
        this.returnHeaders = returnHeaders;
    }

    public static ProxmoxHttpRequest get(String url) {
        return new ProxmoxHttpRequest(REQUEST_METHOD.GET, url, null, null, null);
    }

    public static ProxmoxHttpRequest post(String url) {
        return post(url, null);
    }

    public static ProxmoxHttpRequest post(String url, String[] returnHeaders) {
        // Content and contentType stay null; returnHeaders is passed on, and the one-argument form
        // passes null.
        return new ProxmoxHttpRequest(REQUEST_METHOD.POST, url, null, null, returnHeaders);
    }

    public static ProxmoxHttpRequest delete(String url) {
        return new ProxmoxHttpRequest(REQUEST_METHOD.DELETE, url, null, null, null);
    }

    public REQUEST_METHOD getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }

    public String[] getReturnHeaders() {
        return returnHeaders;
    }
}
