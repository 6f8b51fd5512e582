/*
 * Stand-in for the maker's proxy connection library, which is not served: an Apache HttpClient 5
 * client built from an HttpClientConfig.
 */
package com.nakivo.proxy.connection;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;

public class HttpClientContext implements AutoCloseable {

    private final URI uri;
    private final CloseableHttpClient client;

    public HttpClientContext(HttpClientConfig config) throws IOException {
        uri = URI.create((config.https ? "https://" : "http://") + config.serverIP + ':' + config.serverPort);
        HttpClientBuilder builder = HttpClients.custom();
        try {
            // Proxmox VE ships with a self-signed certificate (a chain of one), issued for the node's
            // own name.
            builder.setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                    .setTlsSocketStrategy(new DefaultClientTlsStrategy(
                            SSLContexts.custom().loadTrustMaterial((chain, authType) -> chain.length == 1).build(),
                            NoopHostnameVerifier.INSTANCE))
                    .setDefaultConnectionConfig(ConnectionConfig.custom()
                            .setConnectTimeout(Timeout.ofMilliseconds(config.connectTimeout))
                            .setSocketTimeout(Timeout.ofMilliseconds(config.readTimeout))
                            .build())
                    .build());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        if (config.proxyTransporter != null) {
            builder.setProxy(new HttpHost(config.proxyTransporter.host, config.proxyTransporter.port));
        }
        // The caller retries by itself.
        client = builder.disableAutomaticRetries().build();
    }

    @SuppressWarnings("deprecation")
    public CloseableHttpResponse execute(HttpUriRequestBase request) throws IOException {
        return client.execute(request);
    }

    public URI getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
