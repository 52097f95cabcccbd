/*
 * Holds the plugin's permission node names and registers them with Bukkit as a tree.
 * moreeffect.admin is granted to operators by default and has every other node as a true child,
 * including moreeffect.use. moreeffect.use grants only flag visibility, hand switching, preview
 * and the two toggles. Every node except admin defaults to false, so a player gets it only through
 * one of these parents or an explicit grant. Registration leaves untouched any node the plugin
 * manager already knows.
 */
package vn.valrinor.moreeffect;

import org.bukkit.Bukkit;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

public final class Permissions {
    public static final String ADMIN = "moreeffect.admin";
    public static final String USE = "moreeffect.use";
    /**
     * Item effect editing is granted only through admin, not through use.
     */
    public static final String ITEM = "moreeffect.command.item";
    public static final String ITEM_FLAG = "moreeffect.command.item.flag";
    public static final String ITEM_HAND = "moreeffect.command.item.hand";
    public static final String PLAYER = "moreeffect.command.player";
    public static final String DASHBOARD = "moreeffect.command.dashboard";
    public static final String RELOAD = "moreeffect.command.reload";
    public static final String LANGUAGE = "moreeffect.command.lang";
    public static final String SAVE = "moreeffect.command.save";
    public static final String LOAD = "moreeffect.command.load";
    public static final String EXPORT = "moreeffect.command.export";
    public static final String IMPORT = "moreeffect.command.import";
    public static final String CLONE = "moreeffect.command.clone";
    public static final String DEBUG = "moreeffect.command.debug";
    public static final String DOCTOR = "moreeffect.command.doctor";
    public static final String PREVIEW = "moreeffect.command.preview";
    public static final String TOGGLE_SELF = "moreeffect.command.toggle.self";
    public static final String TOGGLE_VIEW = "moreeffect.command.toggle.view";
    /**
     * Granted only by admin, so basic users remain subject to edit cooldowns.
     */
    public static final String BYPASS_COOLDOWN = "moreeffect.bypass.cooldown";

    private Permissions() {
    }

    /**
     * Example: an operator with no explicit nodes gets admin through its OP default, and through
     * admin's children every other node, even though each child's own default is false. A player
     * granted only moreeffect.use gets its five children but not item editing, reload or any other
     * admin-only node. Calling this twice adds nothing new, because each node is skipped once
     * present.
     */
    public static void register(JavaPlugin plugin) {
        Permission adminPermission = new Permission(ADMIN, "Administrative access to Moreeffect.", PermissionDefault.OP);
        // Children are filled in before the node is added, so the plugin manager receives the
        // complete child map in one step.
        adminPermission.getChildren().put(USE, true);
        adminPermission.getChildren().put(ITEM, true);
        adminPermission.getChildren().put(ITEM_FLAG, true);
        adminPermission.getChildren().put(ITEM_HAND, true);
        adminPermission.getChildren().put(PLAYER, true);
        adminPermission.getChildren().put(DASHBOARD, true);
        adminPermission.getChildren().put(RELOAD, true);
        adminPermission.getChildren().put(LANGUAGE, true);
        adminPermission.getChildren().put(SAVE, true);
        adminPermission.getChildren().put(LOAD, true);
        adminPermission.getChildren().put(EXPORT, true);
        adminPermission.getChildren().put(IMPORT, true);
        adminPermission.getChildren().put(CLONE, true);
        adminPermission.getChildren().put(DEBUG, true);
        adminPermission.getChildren().put(DOCTOR, true);
        adminPermission.getChildren().put(PREVIEW, true);
        adminPermission.getChildren().put(TOGGLE_SELF, true);
        adminPermission.getChildren().put(TOGGLE_VIEW, true);
        adminPermission.getChildren().put(BYPASS_COOLDOWN, true);
        register(adminPermission);

        // Use is itself a child of admin, so its five nodes reach admins both directly and through
        // use. Both grants are true, so the result is the same.
        Permission usePermission = new Permission(USE, "Basic access to Moreeffect.", PermissionDefault.FALSE);
        usePermission.getChildren().put(ITEM_FLAG, true);
        usePermission.getChildren().put(ITEM_HAND, true);
        usePermission.getChildren().put(PREVIEW, true);
        usePermission.getChildren().put(TOGGLE_SELF, true);
        usePermission.getChildren().put(TOGGLE_VIEW, true);
        register(usePermission);

        register(new Permission(ITEM, "Allows item effect edit commands.", PermissionDefault.FALSE));
        register(new Permission(ITEM_FLAG, "Allows item flag visibility command.", PermissionDefault.FALSE));
        register(new Permission(ITEM_HAND, "Allows switching item command hand target.", PermissionDefault.FALSE));
        register(new Permission(PLAYER, "Allows player effect edit commands.", PermissionDefault.FALSE));
        register(new Permission(DASHBOARD, "Allows opening the Moreeffect dashboard.", PermissionDefault.FALSE));
        register(new Permission(RELOAD, "Allows reloading Moreeffect.", PermissionDefault.FALSE));
        register(new Permission(LANGUAGE, "Allows changing Moreeffect language.", PermissionDefault.FALSE));
        register(new Permission(SAVE, "Allows saving custom presets.", PermissionDefault.FALSE));
        register(new Permission(LOAD, "Allows loading presets.", PermissionDefault.FALSE));
        register(new Permission(EXPORT, "Allows exporting presets.", PermissionDefault.FALSE));
        register(new Permission(IMPORT, "Allows importing presets.", PermissionDefault.FALSE));
        register(new Permission(CLONE, "Allows cloning effects between players/items.", PermissionDefault.FALSE));
        register(new Permission(DEBUG, "Allows debug and support inspection commands.", PermissionDefault.FALSE));
        register(new Permission(DOCTOR, "Allows Moreeffect doctor and auto-repair inspection commands.", PermissionDefault.FALSE));
        register(new Permission(PREVIEW, "Allows previewing effects.", PermissionDefault.FALSE));
        register(new Permission(TOGGLE_SELF, "Allows toggling self effects.", PermissionDefault.FALSE));
        register(new Permission(TOGGLE_VIEW, "Allows toggling nearby player effects visibility.", PermissionDefault.FALSE));
        register(new Permission(BYPASS_COOLDOWN, "Bypasses effect edit cooldowns.", PermissionDefault.FALSE));
        plugin.getLogger().info("Permissions registered.");
    }

    /**
     * Skips a name that is already registered, for example a node declared in the plugin
     * descriptor or one added by an earlier run of this method. The existing node, with its own
     * default and children, is kept unchanged.
     */
    private static void register(Permission permission) {
        if (Bukkit.getPluginManager().getPermission(permission.getName()) == null) {
            Bukkit.getPluginManager().addPermission(permission);
        }
    }
}
