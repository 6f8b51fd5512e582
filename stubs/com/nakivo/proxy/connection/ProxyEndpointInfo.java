/*
 * Stand-in for the maker's proxy connection library, which is not served. The stand-in uses the
 * endpoint as a plain HTTP proxy: key, fingerprint, uuid and activeDirectConnect are taken and
 * not used.
 */
package com.nakivo.proxy.connection;

public class ProxyEndpointInfo {

    final String host;
    final int port;

    public ProxyEndpointInfo(String host, int port, String key, String fingerprint, String uuid,
                             boolean activeDirectConnect) {
        this.host = host;
        this.port = port;
    }
}
