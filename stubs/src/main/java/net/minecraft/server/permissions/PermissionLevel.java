// Stand-in for Minecraft's PermissionLevel (only what Bralera calls).
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL, MODERATORS, GAMEMASTERS, ADMINS, OWNERS;

    public int id() { return ordinal(); }

    public static PermissionLevel byId(int id) { return values()[Math.max(0, Math.min(4, id))]; }

    public boolean isEqualOrHigherThan(PermissionLevel other) { return ordinal() >= other.ordinal(); }
}
