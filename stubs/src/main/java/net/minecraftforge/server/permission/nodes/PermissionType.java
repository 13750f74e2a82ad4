// Stand-in for Forge's PermissionType (only what Bralera calls).
package net.minecraftforge.server.permission.nodes;

public record PermissionType<T>(Class<T> typeToken, String typeName) {}
