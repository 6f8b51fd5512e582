/*
 * Keeps a VM's firewall aliases as the JSON array it is given, unparsed, and the getter returns
 * that same array.
 */
package com.company.product.libs.proxmox.model;

import com.google.gson.JsonArray;

public class FirewallConfig {

    private final JsonArray aliases;

    public FirewallConfig(JsonArray aliases) {
        this.aliases = aliases;
    }

    public JsonArray getAliases() {
        return aliases;
    }
}
