package com.company.product.libs.proxmox.service.connection;

import com.company.product.libs.proxmox.ProxmoxConstants;
import com.company.product.libs.proxmox.proxy.ProxyTransporterHostInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nakivo.proxy.connection.HttpClientConfig;
import com.nakivo.proxy.connection.HttpClientContext;
import com.nakivo.proxy.connection.ProxyEndpointInfo;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NoHttpResponseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

public class ProxmoxConnection implements AutoCloseable {

    /**
     * Only the scheme is fixed here; the constructor appends host:port, so serverUrl has no
     * trailing slash and relative paths given to toFullForm need their own leading slash.
     */
    private static final String SERVER_URL_TEMPLATE = "https://%s";
    private final String serverUrl;
    private final ProxyTransporterHostInfo proxyTransporterInfo;
    /**
     * Sent on every request while non-null; setAuthorization replaces both at once, and passing
     * null drops the matching header.
     */
    private String pveAuthCookie;
    private String csrfPreventionToken;

    private HttpClientContext httpClient;
    /**
     * Static and volatile, so one setDebugMode call switches logging for all instances and is seen
     * by threads already inside a request.
     */
    private static volatile boolean debugMode = false;
    private static volatile boolean logPasswordsInDebugMode;
    private static volatile Logger logger = null;

    /**
     * Allows up to six retries after the first send, at most seven sends in all; the count is
     * shared by every retry path in sendRequestGetResponse.
     */
    private static final int RETRY_COUNT = 6;
    /**
     * Seconds slept before a retry on a retryable status, so six status retries sleep at most 60
     * seconds in total.
     */
    private static final int DEFAULT_RETRY_AFTER = 10;
    /**
     * Replaces the password value in logged request bodies when password logging is off.
     */
    private static final String SENSITIVE_STRING = "[*********]";

    public ProxmoxConnection(
            String host,
            Integer port,
            ProxyTransporterHostInfo proxyTransporter) throws Exception {

        serverUrl = String.format(SERVER_URL_TEMPLATE, host + ':' + port);
        proxyTransporterInfo = proxyTransporter;
        // The client is created eagerly, so its creation is logged only if setDebugMode ran before
        // this constructor.
        httpClient = createHttpClient();
    }

    @Override
    public void close() throws Exception {
        // Any Throwable from closing is printed and swallowed, so close does not throw; the field
        // is nulled only when the client's close returns normally.
        try {
            if (httpClient != null) {
                httpClient.close();
                httpClient = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * All three static settings are replaced together; a null logger silences every log site even
     * with debugMode true, since each one also checks the logger.
     */
    public static void setDebugMode(boolean debugMode, boolean logPasswordsInDebugMode, Logger logger) {
        ProxmoxConnection.logger = logger;
        ProxmoxConnection.debugMode = debugMode;
        ProxmoxConnection.logPasswordsInDebugMode = logPasswordsInDebugMode;
        if(logger != null) {
            logger.info("Proxmox Java lib entering debug mode.");
        }
    }

    public String toFullForm(String url) {
        if (url.startsWith("https://")) {
            return url;
        }
        return serverUrl + url;
    }

    public String getPveAuthCookie() {
        return pveAuthCookie;
    }

    public void setAuthorization(String pveAuthCookie, String csrfPreventionToken) {
        this.pveAuthCookie = pveAuthCookie;
        this.csrfPreventionToken = csrfPreventionToken;
    }

    /**
     * The overloads taking a ProxmoxHttpRequest use the HTTP method stored in the request, not the
     * one in their own name, so post, put and delete given the same request send the same thing.
     */
    public ProxmoxHttpResponse post(ProxmoxHttpRequest request) throws Exception {
        return sendRequestGetResponse(request);
    }

    public ProxmoxHttpResponse post(String url) throws Exception {
        return sendRequestGetResponse(ProxmoxHttpRequest.post(url));
    }

    public ProxmoxHttpResponse post(String url, String[] returnHeaders) throws Exception {
        return sendRequestGetResponse(ProxmoxHttpRequest.post(url, returnHeaders));
    }

    public ProxmoxHttpResponse put(ProxmoxHttpRequest request) throws Exception {
        return sendRequestGetResponse(request);
    }

    public ProxmoxHttpResponse delete(ProxmoxHttpRequest request) throws Exception {
        return sendRequestGetResponse(request);
    }

    public ProxmoxHttpResponse delete(String url) throws Exception {
        return sendRequestGetResponse(ProxmoxHttpRequest.delete(url));
    }

    public ProxmoxHttpResponse get(String url) throws Exception {
        return sendRequestGetResponse(ProxmoxHttpRequest.get(url));
    }

    /**
     * The Apache request is built once and reused for every attempt, so headers and body are
     * identical on each retry.
     */
    private ProxmoxHttpResponse sendRequestGetResponse(ProxmoxHttpRequest request) throws Exception {
        HttpUriRequestBase httpRequest = null;
        CloseableHttpResponse httpResponse = null;
        HttpEntity responseEntity = null;

        // Ties each send line to its receive lines via the client's hashCode; concurrent requests
        // on the same connection share this prefix.
        String logPrefix = httpClient.hashCode() + "_";

        try {
            String uri = toFullForm(request.getUrl());
            httpRequest = createHttpRequest(request.getMethod(), uri);

            // An empty content type is treated like a missing one and no header is added.
            if (request.getContentType() != null && !request.getContentType().isEmpty()) {
                httpRequest.addHeader("Content-Type", request.getContentType());
            }

            if (pveAuthCookie != null) {
                httpRequest.addHeader("Cookie", "PVEAuthCookie=" + pveAuthCookie);
            }

            if (csrfPreventionToken != null) {
                httpRequest.addHeader("CSRFPreventionToken", csrfPreventionToken);
            }

            String body = null;
            // The body is sent as UTF-8 and also kept for the debug log.
            if (request.getContent() != null) {
                body = request.getContent();
                httpRequest.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
            }

            if (debugMode && logger != null) {
                    logOutgoingMessage(logger, logPrefix + "PROXMOX SENDING: ", request.getMethod().name(), uri, body);
            }

            int retryCount = 0;
            String responseContent = "";
            int statusCode = ProxmoxConstants.API_RESPONSE_CODE.NO_CONTENT.getValue();
            String reasonPhrase = "";

            while (true) {

                try {
                    httpResponse = httpClient.execute(httpRequest);
                } catch (Throwable t) {
                    // A missing response is retried at once, without the sleep used for retryable
                    // statuses; any other error is thrown as it is.
                    if (t instanceof NoHttpResponseException) {
                        if (retryCount < RETRY_COUNT) {
                            retryCount++;
                            continue;
                        }
                    }
                    throw t;
                }

                // A null response counts as a retry and is resent at once with no sleep; once
                // retries are used up it becomes a plain Exception.
                if (httpResponse == null) {
                    if (retryCount < RETRY_COUNT) {
                        retryCount++;
                        continue;
                    }
                    throw new Exception("Connection problem");
                }

                responseEntity = httpResponse.getEntity();
                // The body is read fully into a string before the retry decision, so both the log
                // and the returned response see the whole text; a response without an entity gives
                // an empty string.
                responseContent = responseEntity != null ? EntityUtils.toString(responseEntity, StandardCharsets.UTF_8) : "";
                statusCode = httpResponse.getCode();
                reasonPhrase = httpResponse.getReasonPhrase();

                if (debugMode && logger != null) {
                    logger.info(logPrefix + "PROXMOX RECEIVED: HTTP " + statusCode +
                            "\r\n" + responseContent + "\r\n" + reasonPhrase);
                }

                // A retryable status after the retries are used up falls through to break and is
                // returned as a normal response, e.g. with retryCount already 6 the seventh
                // retryable reply reaches the caller.
                if (shouldRetry(statusCode, reasonPhrase)) {
                    if (retryCount < RETRY_COUNT) {
                        ++retryCount;
                        if (debugMode && logger != null) {
                            logger.info(logPrefix + "PROXMOX RETRY SENDING AFTER: " + DEFAULT_RETRY_AFTER
                                    + ", retry count: " + retryCount);
                        }
                        // The sleep blocks the calling thread; an interrupt here raises
                        // InterruptedException, which passes through the outer catch.
                        Thread.sleep(TimeUnit.SECONDS.toMillis(DEFAULT_RETRY_AFTER));
                        continue;
                    }
                }

                break;
            }

            // Headers come only from the last response, the one being returned.
            Map<String, List<String>> headers = extractResponseHeaders(request.getReturnHeaders(), httpResponse);

            return new ProxmoxHttpResponse(statusCode, responseContent, headers, reasonPhrase);
        }
        catch (Throwable t) {
            // If the thread's interrupt flag is set when any failure propagates, the original
            // error is replaced by a bare InterruptedException, so callers see cancellation and
            // lose the cause.
            if(Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            throw t;
        }
        finally {
            // Drains the last response entity whether the call returned or threw; entities from
            // earlier retried attempts were already read to the end by EntityUtils.toString.
            EntityUtils.consume(responseEntity);
        }
    }

    /**
     * Each requested header maps to a one-element list holding its last value, keyed by the
     * caller's spelling; names absent from the response are left out, and requesting no names
     * yields an immutable empty map.
     */
    private Map<String, List<String>> extractResponseHeaders(final String[] returnHeaders, final CloseableHttpResponse response) {
        Map<String, List<String>> headers;
        if (returnHeaders != null && returnHeaders.length > 0) {
            headers = new HashMap<>();
            for (final String headerName : returnHeaders) {
                final Header header = response.getLastHeader(headerName);
                if (header != null) {
                    final List<String> values = new ArrayList<>();
                    headers.put(headerName, values);
                    values.add(header.getValue());
                }
            }
        } else {
            headers = Collections.emptyMap();
        }
        return headers;
    }

    private HttpUriRequestBase createHttpRequest(final ProxmoxHttpRequest.REQUEST_METHOD method, final String uri) throws Exception {
        final HttpUriRequestBase httpRequest;
        switch (method) {
            case GET:
                httpRequest = new HttpGet(uri);
                break;
            case POST:
                httpRequest = new HttpPost(uri);
                break;
            case PUT:
                httpRequest = new HttpPut(uri);
                break;
            case DELETE:
                httpRequest = new HttpDelete(uri);
                break;
            default:
                // Reached only for enum constants other than the four handled above.
                throw new Exception("Not supported method: " + method);
        }
        return httpRequest;
    }

    /**
     * The TOO_MANY_REDIRECTIONS and SERVER_OVERLOAD codes always retry; the BROKEN_PIPE code
     * retries only when the reason phrase contains that constant's key, so reason must be non-null
     * whenever that code arrives.
     */
    public static boolean shouldRetry(final int statusCode, final String reason) {
        if (statusCode ==
                ProxmoxConstants.API_RESPONSE_CODE.TOO_MANY_REDIRECTIONS.getValue()) {
            return true;
        }
        if (statusCode == ProxmoxConstants.API_RESPONSE_CODE.SERVER_OVERLOAD.getValue()) {
            return true;
        }
        return statusCode ==
                ProxmoxConstants.API_RESPONSE_CODE.BROKEN_PIPE.getValue() &&
                reason.contains(ProxmoxConstants.API_RESPONSE_CODE.BROKEN_PIPE.getKey());
    }

    private HttpClientContext createHttpClient() throws IOException {
        // Host and port are parsed back out of serverUrl because the config takes them separately;
        // https is forced to match the URL template.
        URI uri = URI.create(serverUrl);
        HttpClientConfig httpClientConfig = new HttpClientConfig()
                .setHttps(true)
                .setProxyTransporter(toProxyEndpointInfo(proxyTransporterInfo))
                .setConnectTimeout(120000) // 2 min
                .setReadTimeout(300000)  // 5 min
                .setServerIP(uri.getHost())
                .setServerPort(uri.getPort());

        HttpClientContext client = new HttpClientContext(httpClientConfig);
        logHttpClientCreated(client);
        return client;
    }

    private void logHttpClientCreated(HttpClientContext client) {
        if (debugMode && logger != null) {
            logger.info("Proxmox HTTPCLIENT CREATED: " + constructHttpClientDebugInfo(client));
        }
    }

    /**
     * Without proxy info this returns null, which is passed as is to setProxyTransporter.
     */
    private ProxyEndpointInfo toProxyEndpointInfo(ProxyTransporterHostInfo proxyTransporterInfo) {
        if (null != proxyTransporterInfo) {
            return new ProxyEndpointInfo(proxyTransporterInfo.getHost(),
                    proxyTransporterInfo.getPort(),
                    proxyTransporterInfo.getKey(),
                    proxyTransporterInfo.getFingerprint(),
                    proxyTransporterInfo.getUuid(),
                    proxyTransporterInfo.isActiveDirectConnect());
        }
        return null;
    }

    /**
     * The timeout numbers are repeated literals, so changes in createHttpClient need matching
     * edits here.
     */
    private String constructHttpClientDebugInfo(HttpClientContext client) {
        Thread thread = Thread.currentThread();
        return new StringBuilder()
                .append(proxyTransporterInfo == null ? "" : "proxy=" + proxyTransporterInfo.getHost() + ", " )
                .append(client == null ? "httpClient=null" : "httpClient=" + client.hashCode())
                .append(", baseUrl=").append(client.getUri() == null ? null : client.getUri().getHost())
                .append(", threadId=").append(thread.getId()).append("/").append(thread.getName())
                .append(", connectTimeout=").append(120000)
                .append(", readTimeout=").append(300000)
                .toString();
    }

    private void logOutgoingMessage(final Logger localLogger,
                                    final String logPrefix,
                                    final String method,
                                    final String url,
                                    final String body) {

        String sanitizedMessage = body == null ? "" : body;

        // Masking is triggered by the literal text "password":" with no space and rewrites the
        // top-level password property of the parsed body; bodies without that exact text are
        // logged unchanged.
        if (!logPasswordsInDebugMode && sanitizedMessage.contains("\"password\":\"")) {
            JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
            obj.addProperty("password", SENSITIVE_STRING);

            sanitizedMessage = obj.toString();
        }

        // A null body logs only the method and URL, without the line break.
        localLogger.info(logPrefix + method + " " + url +
                (body == null ? "" : ("\r\n" + sanitizedMessage)));
    }
}
