/*
 * Manual run against a live server: reads host and root password from the command line, opens a
 * ProxmoxService on port 8006 with no proxy, prints token state, version and release, then fetches
 * a firewall config and parses its aliases.
 */
package com.company.product.libs.proxmox.test;

import com.company.product.libs.proxmox.model.FirewallAlias;
import com.company.product.libs.proxmox.model.FirewallConfig;
import com.company.product.libs.proxmox.model.GetVersionResponse;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.util.JsonUtils;

public class TestClient {

    public static void main(String[] args) throws Exception {

        // Any Exception, including a missing argument, is reduced to a printed message;
        // try-with-resources closes the service before the catch runs.
        try {
            // build configuration
            try (ProxmoxService proxmoxService = new ProxmoxService(
                    args[0], 8006,
                    "root", args[1],
                    null
            )) {

                System.out.println("Has authorization token: " + proxmoxService.hasAuthorizationToken());

                GetVersionResponse getVersionResponse = proxmoxService.getVersion();

                System.out.println("Version: " + getVersionResponse.getVersion());
                System.out.println("Release: " + getVersionResponse.getRelease());

                FirewallConfig firewallConfig = proxmoxService.getFirewallConfig(
                        new VirtualMachineRequest("proxmox01", "140")
                );

                // The result is discarded; this only checks that the aliases parse as
                // FirewallAlias items before CHECK is printed.
                JsonUtils.fromJsonArray(firewallConfig.getAliases().toString(), FirewallAlias.class);

                System.out.println("CHECK");

            }

        } catch (Exception err) {
            System.out.println("error: " + err.getMessage());
        }
    }
}
