/*
 * Holds an enum of HTTP statuses, each fixed at class load with its number and reason text and
 * read only through the two getters. NO_CONTENT is the one success status among them, and the
 * outer class holds nothing else.
 */
package com.company.product.libs.proxmox;

public class ProxmoxConstants {

    /**
     * Statuses the library checks for. The key is the text the reason phrase carries; 599, 503 and
     * 596 are what Proxmox VE's proxy answers when it can't reach the node behind it.
     */
    public enum API_RESPONSE_CODE {
        NO_CONTENT(204, "No Content"),
        SERVER_OVERLOAD(503, "Server overload"),
        BROKEN_PIPE(596, "Broken pipe"),
        TOO_MANY_REDIRECTIONS(599, "Too many redirections");

        private final int value;
        private final String key;

        API_RESPONSE_CODE(int value, String key) {
            this.value = value;
            this.key = key;
        }

        public int getValue() {
            return value;
        }

        public String getKey() {
            return key;
        }
    }
}
