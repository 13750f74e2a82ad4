// Stand-in for Fabric's EnvType (only what Bralera calls).
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
