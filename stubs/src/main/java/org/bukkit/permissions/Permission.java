// Stand-in for the Bukkit API: a permission node, its default and the children it grants.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Permission {
    private final String name;
    private final String description;
    private final PermissionDefault permissionDefault;
    private final Map<String, Boolean> children = new LinkedHashMap<>();

    public Permission(String name, String description, PermissionDefault permissionDefault) {
        this.name = name;
        this.description = description;
        this.permissionDefault = permissionDefault;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public PermissionDefault getDefault() {
        return permissionDefault;
    }

    public Map<String, Boolean> getChildren() {
        return children;
    }
}
