// Stand-in for the Bukkit API: who holds a permission nobody granted.
package org.bukkit.permissions;

public enum PermissionDefault {
    /**
     * Bukkit also has TRUE and NOT_OP.
     */
    OP,
    FALSE;

    public boolean getValue(boolean op) {
        return this == OP && op;
    }
}
