// Stand-in for Minecraft's PermissionSet: the level a source acts at.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    PermissionLevel level();

    static PermissionSet forLevel(PermissionLevel level) { return () -> level; }
}
