/*
 * Stand-in for the maker's proxy connection library, which is not served: only what
 * ProxmoxConnection calls, written from its calls.
 */
package com.nakivo.proxy.connection;

public class HttpClientConfig {

    boolean https;
    ProxyEndpointInfo proxyTransporter;
    int connectTimeout;
    int readTimeout;
    String serverIP;
    int serverPort;

    public HttpClientConfig setHttps(boolean https) {
        this.https = https;
        return this;
    }

    public HttpClientConfig setProxyTransporter(ProxyEndpointInfo proxyTransporter) {
        this.proxyTransporter = proxyTransporter;
        return this;
    }

    public HttpClientConfig setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public HttpClientConfig setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public HttpClientConfig setServerIP(String serverIP) {
        this.serverIP = serverIP;
        return this;
    }

    public HttpClientConfig setServerPort(int serverPort) {
        this.serverPort = serverPort;
        return this;
    }
}
