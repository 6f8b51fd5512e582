/*
 * Checks ProxmoxConnection.shouldRetry on bare status and phrase pairs, with no server: 503
 * retries even with an empty phrase, 596 retries only with "Broken pipe", and 500 and 204 do not
 * retry, even with that phrase.
 */
package com.company.product.libs.proxmox.service.connection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProxmoxConnectionTest {

    @Test
    void retriesOnlyWhatTheProxyCouldNotDeliver() {
        assertTrue(ProxmoxConnection.shouldRetry(599, "Too many redirections"));
        assertTrue(ProxmoxConnection.shouldRetry(503, ""));
        assertTrue(ProxmoxConnection.shouldRetry(596, "Broken pipe"));
        assertFalse(ProxmoxConnection.shouldRetry(596, "Connection timed out"));
        assertFalse(ProxmoxConnection.shouldRetry(500, "Broken pipe"));
        assertFalse(ProxmoxConnection.shouldRetry(204, ""));
    }
}
