// Stand-in for the Bukkit API: a permission node, its default and the children it grants.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Permission {
    private final String name;
    private final PermissionDefault permissionDefault;
    private final Map<String, Boolean> children = new LinkedHashMap<>();

    /**
     * The description is dropped; Bukkit keeps it for getDescription.
     */
    public Permission(String name, String description, PermissionDefault permissionDefault) {
        this.name = name;
        this.permissionDefault = permissionDefault;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return permissionDefault;
    }

    public Map<String, Boolean> getChildren() {
        return children;
    }
}
