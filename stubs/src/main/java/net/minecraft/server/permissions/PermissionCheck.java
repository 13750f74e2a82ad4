// Stand-in for Minecraft's PermissionCheck.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionCheck {
    boolean check(PermissionSet permissions);

    static PermissionCheck atLeast(PermissionLevel level) {
        return permissions -> permissions.level().isEqualOrHigherThan(level);
    }
}
