// Stand-in for Bukkit's PermissionDefault: the plugin.yml "default" of a permission.
package org.bukkit.permissions;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    // plugin.yml spelling: true, false, op, not op (and Bukkit's aliases)
    public static PermissionDefault getByName(String name) {
        return switch (name.toLowerCase().replaceAll("[^a-z!]", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> NOT_OP;
            default -> null;
        };
    }
}
