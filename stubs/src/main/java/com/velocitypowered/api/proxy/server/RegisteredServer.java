// Stand-in for Velocity's RegisteredServer.
package com.velocitypowered.api.proxy.server;

/**
 * A class here; Velocity's RegisteredServer is an interface.
 */
public class RegisteredServer {
    private final ServerInfo info;

    public RegisteredServer(ServerInfo info) {
        this.info = info;
    }

    public ServerInfo getServerInfo() {
        return info;
    }
}
