/*
 * Carries the two strings Gson copies from the version data; any other key in that object is
 * dropped.
 */
package com.company.product.libs.proxmox.model;

/**
 * The data of GET /version, filled by Gson.
 */
public class GetVersionResponse {

    private String version;
    private String release;

    public String getVersion() {
        return version;
    }

    public String getRelease() {
        return release;
    }
}
