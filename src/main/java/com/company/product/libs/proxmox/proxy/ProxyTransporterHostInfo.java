/*
 * Immutable value naming the proxy transporter a connection sends requests through: its host and
 * port, the key, fingerprint and uuid, and a direct-connect flag. ProxmoxService only passes it on
 * to ProxmoxConnection, and most tests pass null in its place. The constructor checks nothing, so
 * null strings and any int port are kept as given.
 */
package com.company.product.libs.proxmox.proxy;

/**
 * The proxy transporter that a connection's requests go through.
 */
public class ProxyTransporterHostInfo {

    private final String host;
    private final int port;
    private final String key;
    private final String fingerprint;
    private final String uuid;
    private final boolean activeDirectConnect;

    public ProxyTransporterHostInfo(String host, int port, String key, String fingerprint, String uuid,
                                    boolean activeDirectConnect) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.fingerprint = fingerprint;
        this.uuid = uuid;
        this.activeDirectConnect = activeDirectConnect;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getKey() {
        return key;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isActiveDirectConnect() {
        return activeDirectConnect;
    }
}
