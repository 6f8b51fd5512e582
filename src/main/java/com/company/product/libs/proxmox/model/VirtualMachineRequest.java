/*
 * Names one VM by node and vmid, which ProxmoxService puts unescaped into the request path, so a
 * slash in either would change that path.
 */
package com.company.product.libs.proxmox.model;

public class VirtualMachineRequest {

    private final String node;
    private final String vmid;

    public VirtualMachineRequest(String node, String vmid) {
        this.node = node;
        this.vmid = vmid;
    }

    public String getNode() {
        return node;
    }

    public String getVmid() {
        return vmid;
    }
}
