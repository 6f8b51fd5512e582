/*
 * Maps one alias object from the API's JSON: Gson copies its name, cidr and comment keys, and any
 * absent key leaves its field null.
 */
package com.company.product.libs.proxmox.model;

/**
 * One entry of a VM's firewall aliases, filled by Gson.
 */
public class FirewallAlias {

    private String name;
    private String cidr;
    private String comment;

    public String getName() {
        return name;
    }

    public String getCidr() {
        return cidr;
    }

    public String getComment() {
        return comment;
    }
}
