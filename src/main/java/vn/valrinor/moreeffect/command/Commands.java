/*
 * Runs the plugin's chat command and its tab completion. onCommand picks a handler from the first
 * argument. Each handler checks a permission (moreeffect.admin grants every one), checks the token
 * count, resolves target players and effect parameters, then passes the change to the plugin's
 * services and replies with language-manager messages. Effect edits on items and players, preset
 * loads and clones first pass a shared per-player edit cooldown. Preset save, load, export and
 * import fire a cancellable MoreeffectPresetEvent and stop with an action-cancelled reply when a
 * listener cancels it. onTabComplete follows the same argument layouts, so its suggestions line up
 * with what the handlers parse.
 */
package vn.valrinor.moreeffect.command;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Particle;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import vn.valrinor.moreeffect.MoreeffectPlugin;
import vn.valrinor.moreeffect.Placeholders;
import vn.valrinor.moreeffect.api.event.MoreeffectPresetEvent;
import vn.valrinor.moreeffect.data.PlayerProfile;
import vn.valrinor.moreeffect.doctor.DoctorService;
import vn.valrinor.moreeffect.effect.EffectDefinition;
import vn.valrinor.moreeffect.effect.EffectHeights;
import vn.valrinor.moreeffect.effect.EffectShape;
import vn.valrinor.moreeffect.effect.HandSelection;
import vn.valrinor.moreeffect.effect.ParticleCatalog;
import vn.valrinor.moreeffect.effect.ParticleDataFactory;
import vn.valrinor.moreeffect.preset.PresetDefinition;
import vn.valrinor.moreeffect.service.EffectMutationService;

/**
 * Serves as both the executor and the tab completer. Its only field is the plugin, so every call
 * reads profiles, config and services fresh instead of caching them here.
 */
public final class Commands implements TabExecutor {

    /**
     * Gives access to every manager and service this class uses: language, player data, presets,
     * effect mutation, item effects, preview, doctor, cooldown and renderer. None of their results
     * are kept between calls.
     */
    private final MoreeffectPlugin plugin;

    public Commands(MoreeffectPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare command with no arguments shows help instead of the unknown-command message.
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }
        // Lowercasing with Locale.ROOT makes "HELP" and "Help" match the same case. It also keeps
        // letter folding the same whatever the server's default locale is.
        String root = args[0].toLowerCase(Locale.ROOT);
        // Every handler reached from this switch returns true on every path, so Bukkit never
        // prints the command's usage line. Errors and bad syntax are reported through language
        // messages and the help list instead.
        return switch (root) {
            case "help" -> executeHelp(sender);
            case "reload" -> executeReload(sender);
            case "lang" -> executeLang(sender, args);
            case "dashboard", "gui" -> executeDashboard(sender);
            case "item" -> executeItem(sender, args);
            case "player" -> executePlayer(sender, args);
            case "save" -> executeSave(sender, args);
            case "load" -> executeLoad(sender, args);
            case "export" -> executeExport(sender, args);
            case "import" -> executeImport(sender, args);
            case "clone" -> executeClone(sender, args);
            case "debug" -> executeDebug(sender, args);
            case "doctor" -> executeDoctor(sender, args);
            case "preview" -> executePreview(sender, args);
            // The lowercased root ("on" or "off") is passed on as the requested state, so a single
            // handler covers both words.
            case "on", "off" -> executeSelfToggle(sender, root);
            case "effect" -> executeEffectToggle(sender, args);
            default -> executeUnknown(sender);
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For the first token, "help" is always offered and every other root only when the sender
        // holds its permission. "item" appears if any one of its three permissions is held,
        // because its sub-actions are split across those permissions and completeItem filters them
        // again.
        if (args.length == 1) {
            List<String> values = new ArrayList<>();
            values.add("help");
            if (has(sender, "moreeffect.command.item.flag") || has(sender, "moreeffect.command.item.hand") || has(sender, "moreeffect.command.item")) {
                values.add("item");
            }
            if (has(sender, "moreeffect.command.toggle.self")) {
                values.add("on");
                values.add("off");
            }
            if (has(sender, "moreeffect.command.toggle.view")) {
                values.add("effect");
            }
            if (has(sender, "moreeffect.command.preview")) {
                values.add("preview");
            }
            if (has(sender, "moreeffect.command.save")) {
                values.add("save");
            }
            if (has(sender, "moreeffect.command.load")) {
                values.add("load");
            }
            if (has(sender, "moreeffect.command.export")) {
                values.add("export");
            }
            if (has(sender, "moreeffect.command.import")) {
                values.add("import");
            }
            if (has(sender, "moreeffect.command.clone")) {
                values.add("clone");
            }
            if (has(sender, "moreeffect.command.debug")) {
                values.add("debug");
            }
            if (has(sender, "moreeffect.command.doctor")) {
                values.add("doctor");
            }
            if (has(sender, "moreeffect.command.player")) {
                values.add("player");
            }
            if (has(sender, "moreeffect.command.reload")) {
                values.add("reload");
            }
            if (has(sender, "moreeffect.command.lang")) {
                values.add("lang");
            }
            if (has(sender, "moreeffect.command.dashboard")) {
                values.add("dashboard");
                values.add("gui");
            }
            return complete(args[0], values);
        }

        // For later tokens, each root is routed only when the sender holds that root's permission.
        // "item" is routed without a check here because completeItem checks the permission of each
        // sub-action. Unknown roots, or roots the sender lacks permission for, return an empty
        // list, so no suggestions appear.
        String root = args[0].toLowerCase(Locale.ROOT);
        if (root.equals("lang") && has(sender, "moreeffect.command.lang")) {
            // Only the second token is completed. Any further token gets no suggestions.
            return args.length == 2 ? complete(args[1], List.of("vn", "en")) : List.of();
        }
        if (root.equals("effect") && has(sender, "moreeffect.command.toggle.view")) {
            return args.length == 2 ? complete(args[1], List.of("on", "off")) : List.of();
        }
        if (root.equals("item")) {
            return completeItem(sender, args);
        }
        if (root.equals("player") && has(sender, "moreeffect.command.player")) {
            return completePlayer(sender, args);
        }
        if (root.equals("save") && has(sender, "moreeffect.command.save")) {
            return completeSave(args);
        }
        if (root.equals("load") && has(sender, "moreeffect.command.load")) {
            return completeLoad(sender, args);
        }
        if (root.equals("export") && has(sender, "moreeffect.command.export")) {
            return completeExport(args);
        }
        if (root.equals("import") && has(sender, "moreeffect.command.import")) {
            return completeImport(args);
        }
        if (root.equals("clone") && has(sender, "moreeffect.command.clone")) {
            return completeClone(sender, args);
        }
        if (root.equals("debug") && has(sender, "moreeffect.command.debug")) {
            return completeDebug(args);
        }
        if (root.equals("doctor") && has(sender, "moreeffect.command.doctor")) {
            return completeDoctor(args);
        }
        if (root.equals("preview") && has(sender, "moreeffect.command.preview")) {
            return completePreview(args);
        }
        return List.of();
    }

    private boolean executeHelp(CommandSender sender) {
        showHelp(sender);
        return true;
    }

    private boolean executeReload(CommandSender sender) {
        // Permission is checked first, so an unauthorised sender never triggers a reload.
        if (!has(sender, "moreeffect.command.reload")) {
            plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
            return true;
        }
        // The plugin state is reloaded before the confirmation is sent, so the reply is built
        // after the reload has run.
        plugin.reloadPluginState();
        plugin.getLanguageManager().send(sender, "general.reloaded", placeholders(sender));
        return true;
    }

    private boolean executeLang(CommandSender sender, String[] args) {
        if (!has(sender, "moreeffect.command.lang")) {
            plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
            return true;
        }
        // Exactly two tokens ("lang <key>") are needed. Any other count gets the invalid-language
        // message, not help.
        if (args.length != 2) {
            plugin.getLanguageManager().send(sender, "general.invalid-language", placeholders(sender));
            return true;
        }
        // updateLanguage reports whether the key was accepted. A false result sends the same
        // invalid-language message as a wrong token count.
        boolean changed = plugin.getLanguageManager().updateLanguage(args[1]);
        if (!changed) {
            plugin.getLanguageManager().send(sender, "general.invalid-language", placeholders(sender));
            return true;
        }
        // The %language% value is echoed in lowercase whatever casing the sender typed. For
        // example, "EN" is shown as "en".
        plugin.getLanguageManager().send(sender, "general.language-changed", merge(placeholders(sender),
                "%language%", args[1].toLowerCase(Locale.ROOT)));
        return true;
    }

    private boolean executeDashboard(CommandSender sender) {
        // Permission is checked before the player-only check, so a console without the permission
        // sees no-permission rather than player-only.
        if (!has(sender, "moreeffect.command.dashboard")) {
            plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // The dashboard opens with index 0 and an empty string as its second and third arguments.
        plugin.getDashboardMenu().open(player, 0, "");
        return true;
    }

    /**
     * state is the already-lowercased root word, so comparing it with "on" is enough to tell the
     * two commands apart.
     */
    private boolean executeSelfToggle(CommandSender sender, String state) {
        if (!has(sender, "moreeffect.command.toggle.self")) {
            plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        PlayerProfile profile = plugin.getPlayerDataManager().getProfile(player);
        boolean enabled = state.equals("on");
        profile.setSelfEffectEnabled(enabled);
        // The profile flag is changed in memory, then the player data is saved asynchronously so
        // the change persists.
        plugin.getPlayerDataManager().saveAsync();
        plugin.getLanguageManager().send(player, enabled ? "toggle.self-on" : "toggle.self-off", placeholders(player));
        return true;
    }

    private boolean executeEffectToggle(CommandSender sender, String[] args) {
        if (!has(sender, "moreeffect.command.toggle.view")) {
            plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // The second token must be "on" or "off", ignoring case. Missing, extra or other tokens
        // all get the invalid-toggle message.
        if (args.length != 2 || (!args[1].equalsIgnoreCase("on") && !args[1].equalsIgnoreCase("off"))) {
            plugin.getLanguageManager().send(sender, "general.invalid-toggle", placeholders(sender));
            return true;
        }
        boolean enabled = args[1].equalsIgnoreCase("on");
        PlayerProfile profile = plugin.getPlayerDataManager().getProfile(player);
        // This flag is separate from the self-effect flag set by executeSelfToggle, and it has its
        // own permission.
        profile.setViewOtherEffectsEnabled(enabled);
        plugin.getPlayerDataManager().saveAsync();
        plugin.getLanguageManager().send(player, enabled ? "toggle.view-on" : "toggle.view-off", placeholders(player));
        return true;
    }

    private boolean executeItem(CommandSender sender, String[] args) {
        // Unlike most roots, the player-only check comes before any permission check, because
        // every item action works on the sender's own hands.
        if (!(sender instanceof Player player)) {
            plugin.getLanguageManager().send(sender, "general.player-only", placeholders(sender));
            return true;
        }
        if (args.length < 2) {
            showHelp(sender);
            return true;
        }

        // Each sub-action checks its own permission. add, set and clear share
        // moreeffect.command.item, while flag and hand have their own nodes.
        String action = args[1].toLowerCase(Locale.ROOT);
        return switch (action) {
            case "add" -> {
                if (!has(sender, "moreeffect.command.item")) {
                    plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
                    yield true;
                }
                // requireSelectedItem has already sent item.no-item when it returns null, so the
                // branch only has to stop.
                ItemStack item = requireSelectedItem(player);
                if (item == null) {
                    yield true;
                }
                yield handleItemAdd(player, item, args);
            }
            case "set" -> {
                if (!has(sender, "moreeffect.command.item")) {
                    plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
                    yield true;
                }
                ItemStack item = requireSelectedItem(player);
                if (item == null) {
                    yield true;
                }
                yield handleItemSet(player, item, args);
            }
            case "clear" -> {
                if (!has(sender, "moreeffect.command.item")) {
                    plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
                    yield true;
                }
                ItemStack item = requireSelectedItem(player);
                if (item == null) {
                    yield true;
                }
                yield handleItemClear(player, item, args);
            }
            case "flag" -> {
                if (!has(sender, "moreeffect.command.item.flag")) {
                    plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
                    yield true;
                }
                ItemStack item = requireSelectedItem(player);
                if (item == null) {
                    yield true;
                }
                yield handleItemFlag(player, item, args);
            }
            // "hand" does not require a held item, since it only changes which hand later item
            // commands read.
            case "hand" -> {
                if (!has(sender, "moreeffect.command.item.hand")) {
                    plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
                    yield true;
                }
                yield handleItemHand(player, args);
            }
            default -> executeUnknown(sender);
        };
    }

    private boolean executePlayer(CommandSender sender, String[] args) {
        // Console may use this root. Each action resolves its target from the tokens, and
        // "%player%" falls back to the sender only when the sender is a player.
        if (!has(sender, "moreeffect.command.player")) {
            plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
            return true;
        }
        if (args.length < 2) {
            showHelp(sender);
            return true;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        return switch (action) {
            case "add" -> handlePlayerAdd(sender, args);
            case "set" -> handlePlayerSet(sender, args);
            case "clear" -> handlePlayerClear(sender, args);
            default -> executeUnknown(sender);
        };
    }

    private boolean executeSave(CommandSender sender, String[] args) {
        if (!has(sender, "moreeffect.command.save")) {
            plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
            return true;
        }
        // Allowed counts run from 2 to 5 tokens, which cover every layout
        // resolvePresetSourceForSave accepts. That method still decides which layout applies.
        if (args.length < 2 || args.length > 5) {
            showHelp(sender);
            return true;
        }
        PresetSource source = resolvePresetSourceForSave(sender, args);
        if (source == null) {
            return true;
        }
        // Any source with no effects is refused here, including an item that holds no effects or a
        // player without effects.
        if (source.effects().isEmpty()) {
            plugin.getLanguageManager().send(sender, "preset.no-source-effects", placeholders(sender));
            return true;
        }
        String presetName = source.presetName();
        // The effects pass through EffectDefinition.resequence while the definition is built. The
        // list later saved is read back from this definition, so listeners of the event see the
        // same effects that get stored.
        PresetDefinition presetDefinition = new PresetDefinition(
                presetName,
                source.description(),
                false,
                source.theme(),
                EffectDefinition.resequence(source.effects())
        );
        // Listeners can cancel before anything is written. In that case saveCustomPreset is never
        // called.
        if (!firePresetEvent(sender, MoreeffectPresetEvent.Action.SAVE, presetDefinition, source.contextDisplay(), null)) {
            plugin.getLanguageManager().send(sender, "general.action-cancelled", placeholders(sender));
            return true;
        }
        // A false result from the preset service is reported as save-failed with the preset name,
        // and no success message follows.
        boolean saved = plugin.getPresetService().saveCustomPreset(presetName, source.description(), source.theme(), presetDefinition.effects());
        if (!saved) {
            plugin.getLanguageManager().send(sender, "preset.save-failed", merge(placeholders(sender), "%preset%", presetName));
            return true;
        }
        plugin.getLanguageManager().send(sender, "preset.saved", merge(placeholders(sender),
                "%preset%", presetName,
                "%source%", source.contextDisplay()));
        return true;
    }

    private boolean executeLoad(CommandSender sender, String[] args) {
        if (!has(sender, "moreeffect.command.load")) {
            plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
            return true;
        }
        // Allowed counts run from 2 to 4 tokens: "load <name>", "load item <name>", "load player
        // <name>" and "load player <target> <name>".
        if (args.length < 2 || args.length > 4) {
            showHelp(sender);
            return true;
        }
        LoadTarget loadTarget = resolveLoadTarget(sender, args);
        if (loadTarget == null) {
            return true;
        }
        // The preset is looked up before ensureEditCooldown, so an unknown name is reported
        // without reaching the cooldown check.
        Optional<PresetDefinition> preset = plugin.getPresetService().findPreset(loadTarget.presetName());
        if (preset.isEmpty()) {
            plugin.getLanguageManager().send(sender, "preset.not-found", merge(placeholders(sender), "%preset%", loadTarget.presetName()));
            return true;
        }
        if (!ensureEditCooldown(sender)) {
            return true;
        }
        PresetDefinition selectedPreset = preset.get();
        // The resequenced list is used both for the replacement and for the %effect_count% shown
        // in the reply.
        List<EffectDefinition> effects = EffectDefinition.resequence(selectedPreset.effects());
        if (!firePresetEvent(sender, MoreeffectPresetEvent.Action.LOAD, selectedPreset, loadTarget.targetDisplay(), null)) {
            plugin.getLanguageManager().send(sender, "general.action-cancelled", placeholders(sender));
            return true;
        }
        // The switch covers both LoadTargetType values, so there is no default branch. Each branch
        // replaces the whole effect list of its target.
        EffectMutationService.MutationResult result = switch (loadTarget.type()) {
            case ITEM -> plugin.getEffectMutationService().replaceItemEffects(sender, loadTarget.itemStack(), effects);
            case PLAYER -> plugin.getEffectMutationService().replacePlayerEffects(sender, loadTarget.targetPlayer(), effects);
        };
        // Only CANCELLED counts as failure. Every other mutation result goes on to the
        // preset.loaded reply.
        if (result == EffectMutationService.MutationResult.CANCELLED) {
            plugin.getLanguageManager().send(sender, "general.action-cancelled", placeholders(sender));
            return true;
        }
        plugin.getLanguageManager().send(sender, "preset.loaded", merge(placeholders(sender),
                "%preset%", selectedPreset.name(),
                "%target%", loadTarget.targetDisplay(),
                "%effect_count%", String.valueOf(effects.size())));
        return true;
    }

    private boolean executeExport(CommandSender sender, String[] args) {
        if (!has(sender, "moreeffect.command.export")) {
            plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
            return true;
        }
        // Exactly three tokens are needed: "export <format> <preset>". Any other count shows help.
        if (args.length != 3) {
            showHelp(sender);
            return true;
        }
        String format = args[1].toLowerCase(Locale.ROOT);
        Optional<PresetDefinition> preset = plugin.getPresetService().findPreset(args[2]);
        if (preset.isEmpty()) {
            plugin.getLanguageManager().send(sender, "preset.not-found", merge(placeholders(sender), "%preset%", args[2]));
            return true;
        }
        // The preset is exported by the name stored in its definition, not by the token typed, so
        // the export call receives the name the service itself holds.
        PresetDefinition presetDefinition = preset.get();
        // For text export the event fires first, and the exported string is only produced once
        // listeners allow it. It is then sent in chat through %data%.
        if (format.equals("text")) {
            if (!firePresetEvent(sender, MoreeffectPresetEvent.Action.EXPORT_TEXT, presetDefinition, "chat", null)) {
                plugin.getLanguageManager().send(sender, "general.action-cancelled", placeholders(sender));
                return true;
            }
            Optional<String> exported = plugin.getPresetService().exportPresetText(presetDefinition.name());
            if (exported.isEmpty()) {
                plugin.getLanguageManager().send(sender, "preset.export-failed", merge(placeholders(sender), "%preset%", presetDefinition.name()));
                return true;
            }
            plugin.getLanguageManager().send(sender, "preset.exported-text", merge(placeholders(sender),
                    "%preset%", presetDefinition.name(),
                    "%data%", exported.get()));
            return true;
        }
        // For "yml" or "yaml", the export call runs before the event fires, so the event can carry
        // the resulting file. That file is null when the export returned nothing.
        if (format.equals("yml") || format.equals("yaml")) {
            Optional<File> exported = plugin.getPresetService().exportPresetYaml(presetDefinition.name());
            File exportedFile = exported.orElse(null);
            if (!firePresetEvent(sender, MoreeffectPresetEvent.Action.EXPORT_YAML, presetDefinition, "file", exportedFile)) {
                plugin.getLanguageManager().send(sender, "general.action-cancelled", placeholders(sender));
                return true;
            }
            if (exported.isEmpty()) {
                plugin.getLanguageManager().send(sender, "preset.export-failed", merge(placeholders(sender), "%preset%", presetDefinition.name()));
                return true;
            }
            plugin.getLanguageManager().send(sender, "preset.exported-yml", merge(placeholders(sender),
                    "%preset%", presetDefinition.name(),
                    "%file%", exported.get().getName()));
            return true;
        }
        // Any format other than text, yml or yaml falls through to help.
        showHelp(sender);
        return true;
    }

    private boolean executeImport(CommandSender sender, String[] args) {
        if (!has(sender, "moreeffect.command.import")) {
            plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
            return true;
        }
        // At least three tokens are needed before the format is read. Each format then checks its
        // own exact count.
        if (args.length < 3) {
            showHelp(sender);
            return true;
        }
        String format = args[1].toLowerCase(Locale.ROOT);
        if (format.equals("text")) {
            // Text import needs exactly four tokens: "import text <name> <data>". Bukkit splits
            // arguments on spaces, so the data must be a single token.
            if (args.length != 4) {
                showHelp(sender);
                return true;
            }
            // The data is decoded once to build a preview definition for the event.
            // importPresetText then decodes and stores it only if no listener cancelled.
            Optional<PresetDefinition> decoded = plugin.getPresetService().decodePresetText(args[3]);
            if (decoded.isEmpty()) {
                plugin.getLanguageManager().send(sender, "preset.import-invalid", placeholders(sender));
                return true;
            }
            // The preview uses the name the sender asked for, not the decoded name, so listeners
            // see the name the preset would be stored under.
            PresetDefinition importedPreview = new PresetDefinition(args[2], decoded.get().description(), false, decoded.get().theme(), decoded.get().effects());
            if (!firePresetEvent(sender, MoreeffectPresetEvent.Action.IMPORT_TEXT, importedPreview, "text", null)) {
                plugin.getLanguageManager().send(sender, "general.action-cancelled", placeholders(sender));
                return true;
            }
            Optional<PresetDefinition> imported = plugin.getPresetService().importPresetText(args[2], args[3]);
            if (imported.isEmpty()) {
                plugin.getLanguageManager().send(sender, "preset.import-invalid", placeholders(sender));
                return true;
            }
            plugin.getLanguageManager().send(sender, "preset.imported", merge(placeholders(sender),
                    "%preset%", imported.get().name(),
                    "%theme%", imported.get().theme(),
                    "%effect_count%", String.valueOf(imported.get().effects().size())));
            return true;
        }
        if (format.equals("yml") || format.equals("yaml")) {
            if (args.length != 3 && args.length != 4) {
                showHelp(sender);
                return true;
            }
            String overrideName = args.length == 4 ? args[3] : null;
            // The file token is passed to the service as typed. The File built below is only used
            // to describe the source to event listeners.
            Optional<PresetDefinition> decoded = plugin.getPresetService().decodePresetYamlFile(args[2]);
            if (decoded.isEmpty()) {
                plugin.getLanguageManager().send(sender, "preset.import-invalid", placeholders(sender));
                return true;
            }
            // ".yml" is appended only when the token does not already end with it, ignoring case.
            // For example, "fire" becomes "fire.yml" and "Fire.YML" stays unchanged.
            File sourceFile = new File(plugin.getPresetService().getExportFolder(), args[2].toLowerCase(Locale.ROOT).endsWith(".yml") ? args[2] : args[2] + ".yml");
            // A missing or blank override falls back to the name decoded from the file. The
            // preview passed to listeners shows the name that will be used.
            String preferredName = overrideName != null && !overrideName.isBlank() ? overrideName : decoded.get().name();
            PresetDefinition importedPreview = new PresetDefinition(
                    preferredName,
                    decoded.get().description(),
                    false,
                    decoded.get().theme(),
                    decoded.get().effects()
            );
            if (!firePresetEvent(sender, MoreeffectPresetEvent.Action.IMPORT_YAML, importedPreview, sourceFile.getName(), sourceFile)) {
                plugin.getLanguageManager().send(sender, "general.action-cancelled", placeholders(sender));
                return true;
            }
            // The override, which may be null, goes to the service unchanged, so the stored name
            // follows the same fallback as the preview.
            Optional<PresetDefinition> imported = plugin.getPresetService().importPresetYaml(args[2], overrideName);
            if (imported.isEmpty()) {
                plugin.getLanguageManager().send(sender, "preset.import-invalid", placeholders(sender));
                return true;
            }
            plugin.getLanguageManager().send(sender, "preset.imported", merge(placeholders(sender),
                    "%preset%", imported.get().name(),
                    "%theme%", imported.get().theme(),
                    "%effect_count%", String.valueOf(imported.get().effects().size())));
            return true;
        }
        showHelp(sender);
        return true;
    }

    private boolean executeClone(CommandSender sender, String[] args) {
        if (!has(sender, "moreeffect.command.clone")) {
            plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
            return true;
        }
        if (args.length < 2) {
            showHelp(sender);
            return true;
        }
        // The second token chooses between cloning between the sender's two hands and cloning
        // between two players. Anything else is reported as an unknown command.
        return switch (args[1].toLowerCase(Locale.ROOT)) {
            case "item" -> executeCloneItem(sender, args);
            case "player" -> executeClonePlayer(sender, args);
            default -> executeUnknown(sender);
        };
    }

    private boolean executeCloneItem(CommandSender sender, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        HandSelection sourceHand;
        HandSelection targetHand;
        // With two tokens the source is the profile's selected hand and the target is the other
        // hand. A selected MAIN copies MAIN to OFF, and a selected OFF copies OFF to MAIN.
        if (args.length == 2) {
            sourceHand = plugin.getPlayerDataManager().getProfile(player).getSelectedHand();
            targetHand = sourceHand == HandSelection.OFF ? HandSelection.MAIN : HandSelection.OFF;
        } else if (args.length == 4) {
            // With four tokens both hands are given explicitly. Each must be main, off or offhand,
            // otherwise invalid-hand is sent once for the pair.
            Optional<HandSelection> sourceOptional = parseHandSelection(args[2]);
            Optional<HandSelection> targetOptional = parseHandSelection(args[3]);
            if (sourceOptional.isEmpty() || targetOptional.isEmpty()) {
                plugin.getLanguageManager().send(sender, "general.invalid-hand", placeholders(sender));
                return true;
            }
            sourceHand = sourceOptional.get();
            targetHand = targetOptional.get();
        } else {
            showHelp(sender);
            return true;
        }
        // Copying a hand onto itself is refused before the cooldown is checked, so this mistake
        // never reaches ensureEditCooldown.
        if (sourceHand == targetHand) {
            plugin.getLanguageManager().send(sender, "clone.same-hand", placeholders(sender));
            return true;
        }
        if (!ensureEditCooldown(sender)) {
            return true;
        }
        ItemStack sourceItem = itemInHand(player, sourceHand);
        ItemStack targetItem = itemInHand(player, targetHand);
        // The source must hold a non-air item. The target is checked next and has its own message,
        // so the sender learns which hand was empty.
        if (sourceItem == null || sourceItem.getType().isAir()) {
            plugin.getLanguageManager().send(sender, "item.no-item", placeholders(sender));
            return true;
        }
        if (targetItem == null || targetItem.getType().isAir()) {
            plugin.getLanguageManager().send(sender, "clone.no-target-item", placeholders(sender));
            return true;
        }
        List<EffectDefinition> sourceEffects = plugin.getItemEffectService().getEffects(sourceItem);
        // The source's lore-hidden state is read before anything changes, so it can be carried
        // over to the target below.
        boolean hidden = plugin.getItemEffectService().isLoreHidden(sourceItem);
        // The mutation service gets the first chance to apply the replacement. Only a CANCELLED
        // result stops the clone.
        EffectMutationService.MutationResult result = plugin.getEffectMutationService().replaceItemEffects(sender, targetItem, sourceEffects);
        if (result == EffectMutationService.MutationResult.CANCELLED) {
            plugin.getLanguageManager().send(sender, "general.action-cancelled", placeholders(sender));
            return true;
        }
        // After the mutation service accepts, replaceEffects writes the same effects with the
        // source's hidden flag, so the target's hide setting follows the source.
        plugin.getItemEffectService().replaceEffects(targetItem, sourceEffects, hidden);
        plugin.getLanguageManager().send(sender, "clone.item", merge(placeholders(sender),
                "%source_hand%", sourceHand.key(),
                "%target_hand%", targetHand.key(),
                "%effect_count%", String.valueOf(sourceEffects.size())));
        return true;
    }

    private boolean executeClonePlayer(CommandSender sender, String[] args) {
        // Exactly four tokens are needed: "clone player <source> <target>". Each player may be
        // "%player%" or an exact online name.
        if (args.length != 4) {
            showHelp(sender);
            return true;
        }
        // Both targets are resolved before either is checked, so two bad names produce two
        // invalid-player messages.
        Player sourcePlayer = resolveTarget(sender, args[2]);
        Player targetPlayer = resolveTarget(sender, args[3]);
        if (sourcePlayer == null || targetPlayer == null) {
            return true;
        }
        if (!ensureEditCooldown(sender)) {
            return true;
        }
        // The source effects are copied into a new list, so the target's replacement does not
        // share the source profile's list object.
        List<EffectDefinition> sourceEffects = new ArrayList<>(plugin.getPlayerDataManager().getProfile(sourcePlayer).getEffects());
        EffectMutationService.MutationResult result = plugin.getEffectMutationService().replacePlayerEffects(sender, targetPlayer, sourceEffects);
        if (result == EffectMutationService.MutationResult.CANCELLED) {
            plugin.getLanguageManager().send(sender, "general.action-cancelled", placeholders(sender));
            return true;
        }
        plugin.getLanguageManager().send(sender, "clone.player", merge(placeholders(sender),
                "%source%", sourcePlayer.getName(),
                "%target%", targetPlayer.getName(),
                "%effect_count%", String.valueOf(sourceEffects.size())));
        return true;
    }

    private boolean executeDebug(CommandSender sender, String[] args) {
        if (!has(sender, "moreeffect.command.debug")) {
            plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
            return true;
        }
        // With no mode, or with "status", the performance summary is shown. "color" and "special"
        // or "data" list particles, and any other token is treated as a particle name to inspect.
        if (args.length == 1 || args[1].equalsIgnoreCase("status")) {
            sendDebugStatus(sender);
            return true;
        }
        String mode = args[1].toLowerCase(Locale.ROOT);
        return switch (mode) {
            case "color" -> {
                sendParticleSupportList(sender, true);
                yield true;
            }
            case "special", "data" -> {
                sendParticleSupportList(sender, false);
                yield true;
            }
            default -> inspectParticle(sender, args[1]);
        };
    }

    private boolean executeDoctor(CommandSender sender, String[] args) {
        if (!has(sender, "moreeffect.command.doctor")) {
            plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
            return true;
        }
        // Only "doctor" and "doctor fix" are accepted, with "fix" in any case. Any other form
        // shows help without running a scan.
        if (args.length > 2 || (args.length == 2 && !args[1].equalsIgnoreCase("fix"))) {
            showHelp(sender);
            return true;
        }
        boolean fixMode = args.length == 2 && args[1].equalsIgnoreCase("fix");
        // A console sender passes null as the player, so runDoctor gets no player to inspect.
        Player player = sender instanceof Player onlinePlayer ? onlinePlayer : null;
        DoctorService.DoctorReport report = plugin.getDoctorService().runDoctor(player, fixMode);
        sendDoctorReport(sender, report);
        return true;
    }

    private boolean executePreview(CommandSender sender, String[] args) {
        if (!has(sender, "moreeffect.command.preview")) {
            plugin.getLanguageManager().send(sender, "general.no-permission", placeholders(sender));
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // "stop" is matched before any preset lookup, so it always ends the preview even if a
        // preset had that name.
        if (args.length == 2 && args[1].equalsIgnoreCase("stop")) {
            plugin.getPreviewManager().clear(player);
            plugin.getLanguageManager().send(player, "preview.stopped", placeholders(player));
            return true;
        }
        // A two-token form is first tried as a preset name. An unknown name falls through to the
        // later checks, and since none accept two tokens it ends in help.
        Optional<PresetDefinition> directPreset = args.length == 2
                ? plugin.getPresetService().findPreset(args[1])
                : Optional.empty();
        if (directPreset.isPresent()) {
            plugin.getPreviewManager().preview(player, directPreset.get().effects(), directPreset.get().name());
            plugin.getLanguageManager().send(player, "preview.started-preset", merge(placeholders(player), "%preset%", directPreset.get().name()));
            return true;
        }
        // The explicit "preview preset <name>" form reports an unknown preset directly instead of
        // falling through.
        if (args.length == 3 && args[1].equalsIgnoreCase("preset")) {
            Optional<PresetDefinition> preset = plugin.getPresetService().findPreset(args[2]);
            if (preset.isEmpty()) {
                plugin.getLanguageManager().send(player, "preset.not-found", merge(placeholders(player), "%preset%", args[2]));
                return true;
            }
            plugin.getPreviewManager().preview(player, preset.get().effects(), preset.get().name());
            plugin.getLanguageManager().send(player, "preview.started-preset", merge(placeholders(player), "%preset%", preset.get().name()));
            return true;
        }
        // The raw effect form takes "preview <particle> <shape> <size> <height> [amount]", which
        // is five or six tokens.
        if (args.length != 5 && args.length != 6) {
            showHelp(sender);
            return true;
        }
        // The id is fixed at "1", so the preview needs no id token. Amount is optional and
        // defaults inside parseEffectDefinition.
        EffectDefinition effectDefinition = parseEffectDefinition(player, args[1], args[2], args[3], args[4], "1", args.length == 6 ? args[5] : null);
        if (effectDefinition == null) {
            return true;
        }
        plugin.getPreviewManager().preview(player, List.of(effectDefinition), effectDefinition.shortParticleName());
        plugin.getLanguageManager().send(player, "preview.started", merge(placeholders(player), "%effect%", effectDefinition.shortParticleName()));
        return true;
    }

    private boolean handleItemAdd(Player player, ItemStack selectedItem, String[] args) {
        // The layout is "item add <particle> <shape> <size> <height> <id> [amount]", which is
        // seven or eight tokens.
        if (args.length != 7 && args.length != 8) {
            showHelp(player);
            return true;
        }
        EffectDefinition effectDefinition = parseEffectDefinition(player, args[2], args[3], args[4], args[5], args[6], args.length == 8 ? args[7] : null);
        // Parsing runs before the cooldown, and the || stops early on a null result, so invalid
        // input is reported without reaching ensureEditCooldown.
        if (effectDefinition == null || !ensureEditCooldown(player)) {
            return true;
        }
        EffectMutationService.MutationResult result = plugin.getEffectMutationService().addItemEffect(player, selectedItem, effectDefinition);
        // A clash with an existing id is reported using the raw id token the sender typed.
        if (result == EffectMutationService.MutationResult.DUPLICATE_ID) {
            plugin.getLanguageManager().send(player, "general.effect-id-exists", merge(placeholders(player), "%id%", args[6]));
            return true;
        }
        if (result == EffectMutationService.MutationResult.CANCELLED) {
            plugin.getLanguageManager().send(player, "general.action-cancelled", placeholders(player));
            return true;
        }
        plugin.getLanguageManager().send(player, "item.added", merge(placeholders(player),
                "%effect%", effectDefinition.shortParticleName(),
                "%id%", args[6],
                "%amount%", effectDefinition.amountDisplay()));
        return true;
    }

    private boolean handleItemClear(Player player, ItemStack selectedItem, String[] args) {
        // The layout is "item clear <particle> <id>", exactly four tokens.
        if (args.length != 4) {
            showHelp(player);
            return true;
        }
        // Unlike add and set, the cooldown is checked here before the particle and id are parsed.
        if (!ensureEditCooldown(player)) {
            return true;
        }
        Optional<String> particleKey = resolveParticleKey(player, args[2]);
        if (particleKey.isEmpty()) {
            return true;
        }
        int id = parseId(player, args[3]);
        if (id < 0) {
            return true;
        }
        EffectMutationService.MutationResult result = plugin.getEffectMutationService().clearItemEffect(player, selectedItem, particleKey.get(), id);
        if (result == EffectMutationService.MutationResult.MISSING_ID) {
            plugin.getLanguageManager().send(player, "general.effect-id-missing", merge(placeholders(player), "%id%", args[3]));
            return true;
        }
        if (result == EffectMutationService.MutationResult.CANCELLED) {
            plugin.getLanguageManager().send(player, "general.action-cancelled", placeholders(player));
            return true;
        }
        // The "minecraft:" prefix is stripped from the canonical key so the reply shows the short
        // particle name.
        plugin.getLanguageManager().send(player, "item.cleared", merge(placeholders(player),
                "%effect%", particleKey.get().replace("minecraft:", ""),
                "%id%", args[3]));
        return true;
    }

    private boolean handleItemSet(Player player, ItemStack selectedItem, String[] args) {
        // The layout is "item set <id> <particle> <shape> <size> <height> [amount]". The id comes
        // first because it names the existing effect to replace.
        if (args.length != 7 && args.length != 8) {
            showHelp(player);
            return true;
        }
        // The id is parsed on its own first, so a bad id is reported before any particle or shape
        // error. The same token is then passed on as the new effect's id.
        int id = parseId(player, args[2]);
        if (id < 0) {
            return true;
        }
        EffectDefinition effectDefinition = parseEffectDefinition(player, args[3], args[4], args[5], args[6], args[2], args.length == 8 ? args[7] : null);
        if (effectDefinition == null || !ensureEditCooldown(player)) {
            return true;
        }
        EffectMutationService.MutationResult result = plugin.getEffectMutationService().setItemEffect(player, selectedItem, id, effectDefinition);
        if (result == EffectMutationService.MutationResult.MISSING_ID) {
            plugin.getLanguageManager().send(player, "general.effect-id-missing", merge(placeholders(player), "%id%", args[2]));
            return true;
        }
        if (result == EffectMutationService.MutationResult.CANCELLED) {
            plugin.getLanguageManager().send(player, "general.action-cancelled", placeholders(player));
            return true;
        }
        plugin.getLanguageManager().send(player, "item.set", merge(placeholders(player),
                "%effect%", effectDefinition.shortParticleName(),
                "%id%", args[2],
                "%amount%", effectDefinition.amountDisplay()));
        return true;
    }

    private boolean handleItemFlag(Player player, ItemStack selectedItem, String[] args) {
        // Only "item flag hide" is accepted. The command toggles, so the same input switches
        // hiding on and off.
        if (args.length != 3 || !args[2].equalsIgnoreCase("hide")) {
            showHelp(player);
            return true;
        }
        // An item without effects cannot have its effect lore hidden, so the toggle is refused
        // instead of being stored.
        if (!plugin.getItemEffectService().hasEffects(selectedItem)) {
            plugin.getLanguageManager().send(player, "item.no-effects", placeholders(player));
            return true;
        }
        boolean hidden = plugin.getItemEffectService().toggleLoreHidden(selectedItem);
        plugin.getLanguageManager().send(player, hidden ? "item.hide-on" : "item.hide-off", placeholders(player));
        return true;
    }

    private boolean handleItemHand(Player player, String[] args) {
        if (args.length != 3) {
            showHelp(player);
            return true;
        }
        // The raw token goes straight to HandSelection.fromInput, unlike parseHandSelection, which
        // first restricts input to main, off or offhand.
        HandSelection handSelection = HandSelection.fromInput(args[2]);
        PlayerProfile profile = plugin.getPlayerDataManager().getProfile(player);
        profile.setSelectedHand(handSelection);
        plugin.getPlayerDataManager().saveAsync();
        plugin.getLanguageManager().send(player, "item.hand-set", merge(placeholders(player), "%hand%", handSelection.key()));
        return true;
    }

    private boolean handlePlayerAdd(CommandSender sender, String[] args) {
        // parsePlayerEffectArguments has already sent any error or help. A null result, or a
        // cooldown refusal, just ends the command.
        ParsedPlayerEffectArguments parsed = parsePlayerEffectArguments(sender, args, PlayerCommandMode.ADD);
        if (parsed == null || !ensureEditCooldown(sender)) {
            return true;
        }
        EffectMutationService.MutationResult result = plugin.getEffectMutationService().addPlayerEffect(sender, parsed.targetPlayer(), parsed.effectDefinition());
        if (result == EffectMutationService.MutationResult.DUPLICATE_ID) {
            // The id in the duplicate message comes from the parsed definition, so it shows the
            // number as parsed rather than the raw token.
            plugin.getLanguageManager().send(sender, "general.effect-id-exists", merge(placeholders(sender), "%id%", String.valueOf(parsed.effectDefinition().id())));
            return true;
        }
        if (result == EffectMutationService.MutationResult.CANCELLED) {
            plugin.getLanguageManager().send(sender, "general.action-cancelled", placeholders(sender));
            return true;
        }
        plugin.getLanguageManager().send(sender, "player.added", merge(placeholders(sender),
                "%target%", parsed.targetPlayer().getName(),
                "%effect%", parsed.effectDefinition().shortParticleName(),
                "%id%", String.valueOf(parsed.effectDefinition().id()),
                "%amount%", parsed.effectDefinition().amountDisplay()));
        return true;
    }

    private boolean handlePlayerClear(CommandSender sender, String[] args) {
        // Target, particle and id are resolved before the cooldown, so bad input is reported
        // without reaching ensureEditCooldown.
        ParsedPlayerClearArguments parsed = parsePlayerClearArguments(sender, args);
        if (parsed == null || !ensureEditCooldown(sender)) {
            return true;
        }
        EffectMutationService.MutationResult result = plugin.getEffectMutationService().clearPlayerEffect(sender, parsed.targetPlayer(), parsed.particleKey(), parsed.id());
        if (result == EffectMutationService.MutationResult.MISSING_ID) {
            plugin.getLanguageManager().send(sender, "general.effect-id-missing", merge(placeholders(sender), "%id%", String.valueOf(parsed.id())));
            return true;
        }
        if (result == EffectMutationService.MutationResult.CANCELLED) {
            plugin.getLanguageManager().send(sender, "general.action-cancelled", placeholders(sender));
            return true;
        }
        plugin.getLanguageManager().send(sender, "player.cleared", merge(placeholders(sender),
                "%target%", parsed.targetPlayer().getName(),
                "%effect%", parsed.particleKey().replace("minecraft:", ""),
                "%id%", String.valueOf(parsed.id())));
        return true;
    }

    private boolean handlePlayerSet(CommandSender sender, String[] args) {
        ParsedPlayerEffectArguments parsed = parsePlayerEffectArguments(sender, args, PlayerCommandMode.SET);
        if (parsed == null || !ensureEditCooldown(sender)) {
            return true;
        }
        // For set, the id inside the parsed definition names the effect to replace. A MISSING_ID
        // result means the target has no effect with that id.
        EffectMutationService.MutationResult result = plugin.getEffectMutationService().setPlayerEffect(sender, parsed.targetPlayer(), parsed.effectDefinition());
        if (result == EffectMutationService.MutationResult.MISSING_ID) {
            plugin.getLanguageManager().send(sender, "general.effect-id-missing", merge(placeholders(sender), "%id%", String.valueOf(parsed.effectDefinition().id())));
            return true;
        }
        if (result == EffectMutationService.MutationResult.CANCELLED) {
            plugin.getLanguageManager().send(sender, "general.action-cancelled", placeholders(sender));
            return true;
        }
        plugin.getLanguageManager().send(sender, "player.set", merge(placeholders(sender),
                "%target%", parsed.targetPlayer().getName(),
                "%effect%", parsed.effectDefinition().shortParticleName(),
                "%id%", String.valueOf(parsed.effectDefinition().id()),
                "%amount%", parsed.effectDefinition().amountDisplay()));
        return true;
    }

    private boolean executeUnknown(CommandSender sender) {
        // The unknown-command message is always followed by the help list that fits the sender's
        // permissions.
        plugin.getLanguageManager().send(sender, "general.unknown-command", placeholders(sender));
        showHelp(sender);
        return true;
    }

    private void showHelp(CommandSender sender) {
        // Senders with any admin-level permission see the admin help list. Everyone else sees the
        // member list.
        if (shouldShowAdminHelp(sender)) {
            plugin.getLanguageManager().sendList(sender, "help.admin", placeholders(sender));
            return;
        }
        plugin.getLanguageManager().sendList(sender, "help.member", placeholders(sender));
    }

    /**
     * has also returns true for moreeffect.admin, so holders of that node always get the admin
     * help.
     */
    private boolean shouldShowAdminHelp(CommandSender sender) {
        return has(sender, "moreeffect.command.item")
                || has(sender, "moreeffect.command.player")
                || has(sender, "moreeffect.command.dashboard")
                || has(sender, "moreeffect.command.reload")
                || has(sender, "moreeffect.command.lang")
                || has(sender, "moreeffect.command.save")
                || has(sender, "moreeffect.command.load")
                || has(sender, "moreeffect.command.export")
                || has(sender, "moreeffect.command.import")
                || has(sender, "moreeffect.command.clone")
                || has(sender, "moreeffect.command.debug")
                || has(sender, "moreeffect.command.doctor");
    }

    /**
     * Fields are checked in a fixed order: particle, shape, size, height, id, amount. The first
     * failure sends its own message and returns null, so callers only test for null and never send
     * a second error.
     */
    private EffectDefinition parseEffectDefinition(CommandSender sender, String particleArg, String shapeArg, String sizeArg, String heightArg, String idArg, String amountArg) {
        Optional<String> particleKey = resolveParticleKey(sender, particleArg);
        if (particleKey.isEmpty()) {
            return null;
        }
        Optional<EffectShape> shape = EffectShape.fromInput(shapeArg);
        if (shape.isEmpty()) {
            plugin.getLanguageManager().send(sender, "general.invalid-shape", placeholders(sender));
            return null;
        }
        double size;
        try {
            size = Double.parseDouble(sizeArg);
        } catch (NumberFormatException exception) {
            plugin.getLanguageManager().send(sender, "general.invalid-size", placeholders(sender));
            return null;
        }
        // The upper size limit comes from config on every call, so a changed limit applies once
        // the config object returns the new value.
        double maxSize = plugin.getSourceConfig().getDouble("limits.max-size", 20.0D);
        // Size must be strictly positive and at most limits.max-size (default 20). Every
        // comparison with NaN is false, so NaN is rejected on its own.
        if (Double.isNaN(size) || size <= 0.0D || size > maxSize) {
            plugin.getLanguageManager().send(sender, "general.invalid-size", placeholders(sender));
            return null;
        }
        // Height stays a string: EffectHeights decides whether it is valid, and it is stored
        // lowercased.
        if (!EffectHeights.isValid(heightArg)) {
            plugin.getLanguageManager().send(sender, "general.invalid-height", placeholders(sender));
            return null;
        }
        // parseId sends its own message and returns -1 for anything below 1, so any negative value
        // means stop.
        int id = parseId(sender, idArg);
        if (id < 0) {
            return null;
        }
        // Default amount is at least 1, and the maximum is never below the default. With defaults
        // of 18 and 80, an omitted amount gives 18 and "100" is rejected. If max-amount were set
        // to 10, the maximum becomes 18.
        int defaultAmount = Math.max(1, plugin.getSourceConfig().getInt("particle.default-amount", 18));
        int maxAmount = Math.max(defaultAmount, plugin.getSourceConfig().getInt("limits.max-amount", 80));
        int amount = defaultAmount;
        if (amountArg != null) {
            try {
                amount = Integer.parseInt(amountArg);
            } catch (NumberFormatException exception) {
                plugin.getLanguageManager().send(sender, "general.invalid-amount", placeholders(sender));
                return null;
            }
        }
        // An explicit amount must lie between 1 and the computed maximum. For example, "0" and
        // "-5" are rejected with invalid-amount.
        if (amount < 1 || amount > maxAmount) {
            plugin.getLanguageManager().send(sender, "general.invalid-amount", placeholders(sender));
            return null;
        }
        return new EffectDefinition(id, particleKey.get(), shape.get(), size, heightArg.toLowerCase(Locale.ROOT), amount);
    }

    private Optional<String> resolveParticleKey(CommandSender sender, String particleArg) {
        // The particle token is resolved through the catalog and turned into its canonical key.
        // The or() supplier runs only when resolution fails, so invalid-effect is sent only for
        // bad input.
        return ParticleCatalog.resolve(particleArg)
                .map(ParticleCatalog::canonicalKey)
                .or(() -> {
                    plugin.getLanguageManager().send(sender, "general.invalid-effect", placeholders(sender));
                    return Optional.empty();
                });
    }

    private int parseId(CommandSender sender, String idArg) {
        // Ids must parse as int and be at least 1. "0" and "abc" both send invalid-id and return
        // -1, and so does "99999999999", because it overflows int and throws
        // NumberFormatException.
        try {
            int id = Integer.parseInt(idArg);
            if (id < 1) {
                plugin.getLanguageManager().send(sender, "general.invalid-id", placeholders(sender));
                return -1;
            }
            return id;
        } catch (NumberFormatException exception) {
            plugin.getLanguageManager().send(sender, "general.invalid-id", placeholders(sender));
            return -1;
        }
    }

    private Player requirePlayer(CommandSender sender) {
        // Returns the sender as a player, or sends player-only and returns null. Callers stop on
        // null without sending a second message.
        if (sender instanceof Player player) {
            return player;
        }
        plugin.getLanguageManager().send(sender, "general.player-only", placeholders(sender));
        return null;
    }

    private ItemStack requireSelectedItem(Player player) {
        ItemStack heldItem = selectedItem(player);
        // A null or air stack in the selected hand counts as no item. The message is sent here, so
        // callers only check for null.
        if (heldItem == null || heldItem.getType().isAir()) {
            plugin.getLanguageManager().send(player, "item.no-item", placeholders(player));
            return null;
        }
        return heldItem;
    }

    private ItemStack selectedItem(Player player) {
        // Any selection other than OFF reads the main hand. The stack returned may be air.
        HandSelection handSelection = plugin.getPlayerDataManager().getProfile(player).getSelectedHand();
        return handSelection == HandSelection.OFF ? player.getInventory().getItemInOffHand() : player.getInventory().getItemInMainHand();
    }

    private ItemStack itemInHand(Player player, HandSelection handSelection) {
        // Same hand rule as selectedItem, but the hand comes from the caller instead of the saved
        // profile.
        return handSelection == HandSelection.OFF ? player.getInventory().getItemInOffHand() : player.getInventory().getItemInMainHand();
    }

    private Optional<HandSelection> parseHandSelection(String input) {
        if (input == null) {
            return Optional.empty();
        }
        String normalized = input.toLowerCase(Locale.ROOT);
        // Only main, off and offhand are accepted, in any case. Anything else returns empty so the
        // caller can send invalid-hand.
        if (!normalized.equals("main") && !normalized.equals("off") && !normalized.equals("offhand")) {
            return Optional.empty();
        }
        return Optional.of(HandSelection.fromInput(normalized));
    }

    private Player resolveTarget(CommandSender sender, String token) {
        // The literal "%player%", in any case, means the sender. For console senders, selfTarget
        // then sends console-needs-player-target.
        if ("%player%".equalsIgnoreCase(token)) {
            return selfTarget(sender);
        }
        // getPlayerExact matches only an online player with that exact name, ignoring case.
        // Partial names or offline players give invalid-player.
        Player target = Bukkit.getPlayerExact(token);
        if (target == null) {
            plugin.getLanguageManager().send(sender, "general.invalid-player", placeholders(sender));
            return null;
        }
        return target;
    }

    private Player selfTarget(CommandSender sender) {
        // Used whenever a layout has no explicit target. The console cannot be its own target and
        // gets a specific message.
        if (sender instanceof Player player) {
            return player;
        }
        plugin.getLanguageManager().send(sender, "general.console-needs-player-target", placeholders(sender));
        return null;
    }

    private boolean ensureEditCooldown(CommandSender sender) {
        // Console senders and holders of the bypass permission always pass, so only players
        // without bypass are limited.
        if (!(sender instanceof Player player)) {
            return true;
        }
        if (has(sender, "moreeffect.bypass.cooldown")) {
            return true;
        }
        // Seconds from config are turned into milliseconds and negatives are clamped to zero. For
        // example, 3 gives 3000 ms and -2 gives 0.
        long cooldownMillis = Math.max(0L, plugin.getSourceConfig().getLong("cooldown.effect-change-seconds", 0L) * 1000L);
        UUID uniqueId = player.getUniqueId();
        // When consume reports true the edit may go ahead. Otherwise the remaining time is looked
        // up with the same key and length.
        if (plugin.getCooldownService().consume(uniqueId, "effect-edit", cooldownMillis)) {
            return true;
        }
        long remainingMillis = plugin.getCooldownService().remaining(uniqueId, "effect-edit", cooldownMillis);
        // Remaining milliseconds are rounded up to whole seconds with a floor of 1. For example,
        // 1200 ms shows 2, and 0 ms still shows 1.
        long seconds = Math.max(1L, (long) Math.ceil(remainingMillis / 1000.0D));
        plugin.getLanguageManager().send(player, "general.cooldown", merge(placeholders(player), "%seconds%", String.valueOf(seconds)));
        return false;
    }

    private void sendDoctorReport(CommandSender sender, DoctorService.DoctorReport report) {
        // Each line comes in two languages. sendDebugLine picks one through localized, so the
        // report follows the current language key.
        sendDebugLine(sender, "&6═════ &eMoreeffect Doctor &6═════", "&6═════ &eMoreeffect Doctor &6═════");
        sendDebugLine(sender, "&eChế độ: &f" + (report.applyFixes() ? "fix" : "scan"), "&eMode: &f" + (report.applyFixes() ? "fix" : "scan"));
        sendDebugLine(sender, "&eTổng vấn đề: &f" + report.totalIssues(), "&eTotal issues: &f" + report.totalIssues());
        sendDebugLine(sender, "&eMục đã sửa: &f" + report.totalFixedUnits(), "&eFixed units: &f" + report.totalFixedUnits());
        sendDebugLine(
                sender,
                "&eConfig: &f" + report.config().issues() + " &7(issue) &8| &f" + report.config().fixed() + " &7(fixed)",
                "&eConfig: &f" + report.config().issues() + " &7(issue) &8| &f" + report.config().fixed() + " &7(fixed)"
        );
        sendDebugLine(
                sender,
                "&ePreset: &f" + report.presets().issues() + " &7(issue) &8| &f" + report.presets().fixedPresets() + " &7(repaired) &8| &f" + report.presets().removedPresets() + " &7(removed)",
                "&ePresets: &f" + report.presets().issues() + " &7(issue) &8| &f" + report.presets().fixedPresets() + " &7(repaired) &8| &f" + report.presets().removedPresets() + " &7(removed)"
        );
        sendDebugLine(
                sender,
                "&eProfile: &f" + report.profiles().issues() + " &7(issue) &8| &f" + report.profiles().fixedProfiles() + " &7(repaired)",
                "&eProfiles: &f" + report.profiles().issues() + " &7(issue) &8| &f" + report.profiles().fixedProfiles() + " &7(repaired)"
        );

        // When the report has held items, they are shown on one line as "label: issues" parts
        // joined by " | ".
        if (!report.items().isEmpty()) {
            StringBuilder itemSummary = new StringBuilder();
            for (DoctorService.ItemScanResult item : report.items()) {
                if (itemSummary.length() > 0) {
                    itemSummary.append(" &8| ");
                }
                itemSummary.append("&f").append(item.label()).append(": ").append(item.issues());
            }
            sender.sendMessage(colorize(localized("&eItem cầm: " + itemSummary, "&eHeld items: " + itemSummary)));
        }

        // The sender's own permissions are shown, with moreeffect.admin counted by has, so an
        // admin shows yes for every listed node.
        sender.sendMessage(colorize(localized(
                "&eQuyền của bạn: &fadmin=" + yesNo(has(sender, "moreeffect.admin"), true)
                        + " &8| &fdoctor=" + yesNo(has(sender, "moreeffect.command.doctor"), true)
                        + " &8| &fdebug=" + yesNo(has(sender, "moreeffect.command.debug"), true)
                        + " &8| &fplayer=" + yesNo(has(sender, "moreeffect.command.player"), true),
                "&eYour permissions: &fadmin=" + yesNo(has(sender, "moreeffect.admin"), false)
                        + " &8| &fdoctor=" + yesNo(has(sender, "moreeffect.command.doctor"), false)
                        + " &8| &fdebug=" + yesNo(has(sender, "moreeffect.command.debug"), false)
                        + " &8| &fplayer=" + yesNo(has(sender, "moreeffect.command.player"), false)
        )));

        List<String> details = report.detailLines();
        // An empty detail list gets a single all-clear line that differs between fix and scan
        // mode, and the method returns there.
        if (details.isEmpty()) {
            sendDebugLine(sender,
                    report.applyFixes() ? "&aKhông phát hiện dữ liệu lỗi cần sửa ngay lúc này." : "&aKhông phát hiện dữ liệu lỗi ngay lúc này.",
                    report.applyFixes() ? "&aNo invalid data needed repairing right now." : "&aNo invalid data was detected right now.");
            return;
        }

        // At most eight detail lines are shown. With 11 lines, 8 are printed followed by "... and
        // 3 more".
        int limit = Math.min(8, details.size());
        for (int index = 0; index < limit; index++) {
            sender.sendMessage(colorize("&7- &f" + details.get(index)));
        }
        if (details.size() > limit) {
            sender.sendMessage(colorize(localized(
                    "&7... và còn &f" + (details.size() - limit) + " &7dòng chẩn đoán khác.",
                    "&7... and &f" + (details.size() - limit) + " &7more doctor lines."
            )));
        }
        // The hint to run "doctor fix" appears only in scan mode, and only when there were detail
        // lines to report.
        if (!report.applyFixes()) {
            sendDebugLine(sender,
                    "&7Dùng &f/me doctor fix &7để sửa ngay các dữ liệu có thể sửa tự động.",
                    "&7Use &f/me doctor fix &7to repair data that can be fixed automatically.");
        }
    }

    private void sendDebugStatus(CommandSender sender) {
        // Every value comes from the effect renderer's last measurement, plus the current
        // online-player count. TPS and multiplier are shown with two decimals.
        sendDebugLine(sender, "&6═════ &eMoreeffect Debug &6═════", "&6═════ &eMoreeffect Debug &6═════");
        sendDebugLine(sender, "&eTPS hiện tại: &f" + formatNumber(plugin.getEffectRenderer().getLastMeasuredTps()),
                "&eCurrent TPS: &f" + formatNumber(plugin.getEffectRenderer().getLastMeasuredTps()));
        sendDebugLine(sender, "&eNguồn đọc TPS: &f" + plugin.getEffectRenderer().getLastTpsSource(),
                "&eTPS source: &f" + plugin.getEffectRenderer().getLastTpsSource());
        sendDebugLine(sender, "&eMultiplier hiện tại: &f" + formatNumber(plugin.getEffectRenderer().getLastDensityMultiplier()),
                "&eCurrent multiplier: &f" + formatNumber(plugin.getEffectRenderer().getLastDensityMultiplier()));
        sendDebugLine(sender, "&eLý do throttle: &f" + plugin.getEffectRenderer().getLastPerformanceReason(),
                "&eThrottle reason: &f" + plugin.getEffectRenderer().getLastPerformanceReason());
        sendDebugLine(sender, "&eNgười online: &f" + Bukkit.getOnlinePlayers().size(),
                "&eOnline players: &f" + Bukkit.getOnlinePlayers().size());
        sendDebugLine(sender, "&7/me debug color &8- &fXem particle hỗ trợ màu", "&7/me debug color &8- &fShow particles with color support");
        sendDebugLine(sender, "&7/me debug special &8- &fXem particle dùng data đặc biệt", "&7/me debug special &8- &fShow particles using special data");
        sendDebugLine(sender, "&7/me debug <particle> &8- &fSoi chi tiết một particle", "&7/me debug <particle> &8- &fInspect one particle in detail");
    }

    private void sendParticleSupportList(CommandSender sender, boolean colorMode) {
        // Color mode keeps particles that support color. The other mode keeps particles that need
        // custom data and that the data factory can also build. Names lose their "minecraft:"
        // prefix and are sorted.
        List<String> particles = ParticleCatalog.suggestions().stream()
                .filter(particle -> colorMode
                        ? ParticleDataFactory.supportsColor(particle)
                        : ParticleDataFactory.requiresCustomData(particle) && ParticleDataFactory.supportsFactoryData(particle))
                .map(particle -> particle.replace("minecraft:", ""))
                .sorted()
                .toList();

        sendDebugLine(sender,
                colorMode ? "&6═════ &eParticle Hỗ Trợ Màu &6═════" : "&6═════ &eParticle Data Đặc Biệt &6═════",
                colorMode ? "&6═════ &eColor-Capable Particles &6═════" : "&6═════ &eSpecial-Data Particles &6═════");
        sendDebugLine(sender, "&eTổng số: &f" + particles.size(), "&eTotal: &f" + particles.size());
        // An empty match list prints a notice instead of an empty block.
        if (particles.isEmpty()) {
            sendDebugLine(sender, "&cKhông có particle nào khớp.", "&cNo matching particles were found.");
            return;
        }
        // Names are sent eight per chat line. For example, 19 particles give lines of 8, 8 and 3.
        for (int index = 0; index < particles.size(); index += 8) {
            List<String> chunk = particles.subList(index, Math.min(particles.size(), index + 8));
            sender.sendMessage(colorize("&7- &f" + String.join("&7, &f", chunk)));
        }
    }

    private boolean inspectParticle(CommandSender sender, String particleArg) {
        // Particles are resolved through the same catalog the effect commands use, so every name
        // accepted there can be inspected here.
        Optional<Particle> particleOptional = ParticleCatalog.resolve(particleArg);
        if (particleOptional.isEmpty()) {
            plugin.getLanguageManager().send(sender, "general.invalid-effect", placeholders(sender));
            return true;
        }
        Particle particle = particleOptional.get();
        String canonicalKey = ParticleCatalog.canonicalKey(particle);
        sendDebugLine(sender,
                "&6═════ &eChi Tiết Particle &6═════",
                "&6═════ &eParticle Details &6═════");
        sendDebugLine(sender, "&eParticle: &f" + canonicalKey, "&eParticle: &f" + canonicalKey);
        sendDebugLine(sender, "&eData type: &f" + ParticleDataFactory.dataTypeName(particle), "&eData type: &f" + ParticleDataFactory.dataTypeName(particle));
        sendDebugLine(sender, "&eHỗ trợ màu: &f" + yesNo(ParticleDataFactory.supportsColor(particle), true),
                "&eColor support: &f" + yesNo(ParticleDataFactory.supportsColor(particle), false));
        sendDebugLine(sender, "&eCần data đặc biệt: &f" + yesNo(ParticleDataFactory.requiresCustomData(particle), true),
                "&eNeeds custom data: &f" + yesNo(ParticleDataFactory.requiresCustomData(particle), false));
        sendDebugLine(sender, "&ePlugin spawn được: &f" + yesNo(ParticleDataFactory.supportsFactoryData(particle), true),
                "&ePlugin can spawn it: &f" + yesNo(ParticleDataFactory.supportsFactoryData(particle), false));
        sendDebugLine(sender, "&eCó xử lý riêng: &f" + yesNo(ParticleDataFactory.usesSpecialHandling(particle), true),
                "&eUses special handling: &f" + yesNo(ParticleDataFactory.usesSpecialHandling(particle), false));
        return true;
    }

    private void sendDebugLine(CommandSender sender, String vietnameseText, String englishText) {
        // The first text is used when the language key is "vn" and the second otherwise. Color
        // codes are then translated.
        sender.sendMessage(colorize(localized(vietnameseText, englishText)));
    }

    private String yesNo(boolean value, boolean vietnamese) {
        // The boolean argument picks the word set that matches the line it goes into, so it must
        // agree with the language of that line.
        return value ? (vietnamese ? "có" : "yes") : (vietnamese ? "không" : "no");
    }

    private String localized(String vietnameseText, String englishText) {
        // Any language key other than "vn", ignoring case, gets the second text.
        return plugin.getLanguageManager().getLanguageKey().equalsIgnoreCase("vn") ? vietnameseText : englishText;
    }

    private String colorize(String text) {
        // '&' codes such as "&e" become section-sign color codes. Text without '&' passes through
        // unchanged.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private String formatNumber(double value) {
        // Locale.ROOT always uses a dot as the decimal mark. For example, 19.996 gives "20.00".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Lays out player add/set arguments for 7, 8 or 9 tokens. With 8 tokens the layout is
     * ambiguous. It counts as targeted only when args[2] is "%player%" or an exact online name;
     * otherwise the 8th token is taken as the amount.
     */
    private ParsedPlayerEffectArguments parsePlayerEffectArguments(CommandSender sender, String[] args, PlayerCommandMode mode) {
        // Allowed counts run from 7 to 9 tokens. The layout then depends on the mode and on
        // whether args[2] names a target.
        if (args.length < 7 || args.length > 9) {
            showHelp(sender);
            return null;
        }

        Player target;
        String particleArg;
        String shapeArg;
        String sizeArg;
        String heightArg;
        String idArg;
        String amountArg = null;
        // "targeted" is worked out once from args[2] and only matters for eight tokens. Seven
        // tokens always mean the sender is the target and nine always mean args[2] is one.
        boolean targeted = isExactTargetToken(args[2]);
        // ADD layouts put the particle first and the id fifth. For example, "player add flame
        // circle 1 head 2 24" is untargeted with amount 24, while "player add %player% flame
        // circle 1 head 2" is targeted with no amount.
        if (mode == PlayerCommandMode.ADD) {
            if (args.length == 7) {
                target = selfTarget(sender);
                if (target == null) {
                    return null;
                }
                particleArg = args[2];
                shapeArg = args[3];
                sizeArg = args[4];
                heightArg = args[5];
                idArg = args[6];
            } else if (args.length == 8 && !targeted) {
                target = selfTarget(sender);
                if (target == null) {
                    return null;
                }
                particleArg = args[2];
                shapeArg = args[3];
                sizeArg = args[4];
                heightArg = args[5];
                idArg = args[6];
                amountArg = args[7];
            } else if (args.length == 8) {
                // In the targeted eight-token form no amount is read, so it stays null and
                // parseEffectDefinition uses the configured default.
                target = resolveTarget(sender, args[2]);
                if (target == null) {
                    return null;
                }
                particleArg = args[3];
                shapeArg = args[4];
                sizeArg = args[5];
                heightArg = args[6];
                idArg = args[7];
            } else {
                target = resolveTarget(sender, args[2]);
                if (target == null) {
                    return null;
                }
                particleArg = args[3];
                shapeArg = args[4];
                sizeArg = args[5];
                heightArg = args[6];
                idArg = args[7];
                amountArg = args[8];
            }
        } else {
            // SET layouts put the id before the particle, matching item set. For example, "player
            // set Alex 3 flame circle 1 head" targets Alex and replaces id 3.
            if (args.length == 7) {
                target = selfTarget(sender);
                if (target == null) {
                    return null;
                }
                idArg = args[2];
                particleArg = args[3];
                shapeArg = args[4];
                sizeArg = args[5];
                heightArg = args[6];
            } else if (args.length == 8 && !targeted) {
                target = selfTarget(sender);
                if (target == null) {
                    return null;
                }
                idArg = args[2];
                particleArg = args[3];
                shapeArg = args[4];
                sizeArg = args[5];
                heightArg = args[6];
                amountArg = args[7];
            } else if (args.length == 8) {
                target = resolveTarget(sender, args[2]);
                if (target == null) {
                    return null;
                }
                idArg = args[3];
                particleArg = args[4];
                shapeArg = args[5];
                sizeArg = args[6];
                heightArg = args[7];
            } else {
                target = resolveTarget(sender, args[2]);
                if (target == null) {
                    return null;
                }
                idArg = args[3];
                particleArg = args[4];
                shapeArg = args[5];
                sizeArg = args[6];
                heightArg = args[7];
                amountArg = args[8];
            }
        }

        // All layouts end in the same validation, so range and format rules match the item
        // commands.
        EffectDefinition effectDefinition = parseEffectDefinition(sender, particleArg, shapeArg, sizeArg, heightArg, idArg, amountArg);
        if (effectDefinition == null) {
            return null;
        }
        return new ParsedPlayerEffectArguments(target, plugin.getPlayerDataManager().getProfile(target), effectDefinition);
    }

    private ParsedPlayerClearArguments parsePlayerClearArguments(CommandSender sender, String[] args) {
        // The layout is "player clear <particle> <id>" for self, or "player clear <target>
        // <particle> <id>" with five tokens.
        if (args.length != 4 && args.length != 5) {
            showHelp(sender);
            return null;
        }
        Player target;
        String particleArg;
        String idArg;
        if (args.length == 4) {
            target = selfTarget(sender);
            if (target == null) {
                return null;
            }
            particleArg = args[2];
            idArg = args[3];
        } else {
            target = resolveTarget(sender, args[2]);
            if (target == null) {
                return null;
            }
            particleArg = args[3];
            idArg = args[4];
        }
        Optional<String> particleKey = resolveParticleKey(sender, particleArg);
        if (particleKey.isEmpty()) {
            return null;
        }
        int id = parseId(sender, idArg);
        if (id < 0) {
            return null;
        }
        // The target is resolved first, so a bad player name is reported before any particle or id
        // error.
        return new ParsedPlayerClearArguments(target, plugin.getPlayerDataManager().getProfile(target), particleKey.get(), id);
    }

    /**
     * Save accepts two shapes. With 2–3 tokens (name [theme]) it is player-only: it saves the
     * selected item's effects if it has any, otherwise the player's own effects. Otherwise, and
     * with 3 tokens whose args[1] is "item" or "player", args[1] picks the source explicitly. An
     * empty effect list is returned as-is and rejected by executeSave.
     */
    private PresetSource resolvePresetSourceForSave(CommandSender sender, String[] args) {
        // This only decides between the three-token shapes. Two tokens always take the implicit
        // path, so "save item" saves a preset named "item".
        boolean explicitSource = args[1].equalsIgnoreCase("item") || args[1].equalsIgnoreCase("player");
        if (args.length == 2 || (args.length == 3 && !explicitSource)) {
            Player player = requirePlayer(sender);
            if (player == null) {
                return null;
            }
            // An omitted theme becomes "custom". With three implicit tokens, args[2] is the theme
            // and args[1] the preset name.
            String theme = args.length == 3 ? args[2] : "custom";
            ItemStack selectedItem = selectedItem(player);
            // If the selected hand holds effects, the item is the source. An empty or air hand
            // falls back to the player's own effects, even when those are empty too.
            List<EffectDefinition> itemEffects = plugin.getItemEffectService().getEffects(selectedItem);
            if (!itemEffects.isEmpty()) {
                return new PresetSource(args[1], "item", "selected item", theme, itemEffects);
            }
            List<EffectDefinition> playerEffects = plugin.getPlayerDataManager().getProfile(player).getEffects();
            return new PresetSource(args[1], "player", "self player", theme, playerEffects);
        }
        if (args[1].equalsIgnoreCase("item")) {
            Player player = requirePlayer(sender);
            if (player == null) {
                return null;
            }
            ItemStack selectedItem = requireSelectedItem(player);
            if (selectedItem == null) {
                return null;
            }
            // In the explicit item form, args[2] is the name and args[3] the optional theme. A
            // held item without effects is accepted here and refused later by executeSave.
            String theme = args.length >= 4 ? args[3] : "custom";
            return new PresetSource(args[2], "item", "selected item", theme, plugin.getItemEffectService().getEffects(selectedItem));
        }
        if (args[1].equalsIgnoreCase("player")) {
            Player target;
            String presetName;
            String theme = "custom";
            // A target is read only with four or more tokens whose args[2] is "%player%" or an
            // online name. For example, "save player %player% glow" saves the sender as "glow",
            // while "save player glow fire" saves the sender with theme "fire".
            boolean targeted = args.length >= 4 && isExactTargetToken(args[2]);
            if (!targeted) {
                target = selfTarget(sender);
                if (target == null) {
                    return null;
                }
                presetName = args[2];
                // In the untargeted form a theme is read only when there are exactly four tokens,
                // so a fifth token leaves the theme as "custom".
                if (args.length == 4) {
                    theme = args[3];
                }
            } else {
                target = resolveTarget(sender, args[2]);
                if (target == null) {
                    return null;
                }
                presetName = args[3];
                if (args.length >= 5) {
                    theme = args[4];
                }
            }
            // The context display is the target's name, and the effects are read from the target's
            // profile at this moment.
            return new PresetSource(presetName, "player", target.getName(), theme, plugin.getPlayerDataManager().getProfile(target).getEffects());
        }
        showHelp(sender);
        return null;
    }

    private LoadTarget resolveLoadTarget(CommandSender sender, String[] args) {
        // The two-token form picks its own target: a non-air selected item receives the preset,
        // otherwise the sender's own effects do. "load item" and "load player" with two tokens
        // load presets with those names.
        if (args.length == 2) {
            Player player = requirePlayer(sender);
            if (player == null) {
                return null;
            }
            ItemStack selectedItem = selectedItem(player);
            if (selectedItem == null || selectedItem.getType().isAir()) {
                return LoadTarget.forPlayer(args[1], player, plugin.getPlayerDataManager().getProfile(player));
            }
            return LoadTarget.forItem(args[1], selectedItem, "selected item");
        }
        if (args[1].equalsIgnoreCase("item")) {
            Player player = requirePlayer(sender);
            if (player == null) {
                return null;
            }
            // The explicit item form needs a held item, but args.length is not checked again. Both
            // three and four tokens read the name from args[2].
            ItemStack selectedItem = requireSelectedItem(player);
            if (selectedItem == null) {
                return null;
            }
            return LoadTarget.forItem(args[2], selectedItem, "selected item");
        }
        if (args[1].equalsIgnoreCase("player")) {
            Player target;
            String presetName;
            // With three tokens the sender is the target. With four, args[2] is the target and
            // args[3] the preset name.
            if (args.length == 3) {
                target = selfTarget(sender);
                if (target == null) {
                    return null;
                }
                presetName = args[2];
            } else {
                target = resolveTarget(sender, args[2]);
                if (target == null) {
                    return null;
                }
                presetName = args[3];
            }
            return LoadTarget.forPlayer(presetName, target, plugin.getPlayerDataManager().getProfile(target));
        }
        showHelp(sender);
        return null;
    }

    private List<String> completeItem(CommandSender sender, String[] args) {
        // Sub-actions are offered by permission, matching the checks executeItem performs.
        if (args.length == 2) {
            List<String> values = new ArrayList<>();
            if (has(sender, "moreeffect.command.item")) {
                values.add("add");
                values.add("clear");
                values.add("set");
            }
            if (has(sender, "moreeffect.command.item.flag")) {
                values.add("flag");
            }
            if (has(sender, "moreeffect.command.item.hand")) {
                values.add("hand");
            }
            return complete(args[1], values);
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        return switch (action) {
            // add completes the effect fields from index 2, including the id at index 6 and the
            // amount at index 7.
            case "add" -> has(sender, "moreeffect.command.item") ? completeEffectArguments(args, 2, true, true) : List.of();
            case "clear" -> {
                if (!has(sender, "moreeffect.command.item")) {
                    yield List.of();
                }
                if (args.length == 3) {
                    // clear suggests the short particle names and ids already on the held item,
                    // not the whole catalog.
                    yield complete(args[2], currentItemParticles(sender));
                }
                if (args.length == 4) {
                    yield complete(args[3], currentItemIds(sender));
                }
                yield List.of();
            }
            case "set" -> {
                if (!has(sender, "moreeffect.command.item")) {
                    yield List.of();
                }
                if (args.length == 3) {
                    yield complete(args[2], currentItemIds(sender));
                }
                // After the id at index 2, set completes particle through height from index 3,
                // then the amount.
                yield completeEffectArguments(args, 3, false, true);
            }
            case "flag" -> has(sender, "moreeffect.command.item.flag") && args.length == 3
                    ? complete(args[2], List.of("hide"))
                    : List.of();
            case "hand" -> has(sender, "moreeffect.command.item.hand") && args.length == 3
                    ? complete(args[2], List.of("main", "off"))
                    : List.of();
            default -> List.of();
        };
    }

    private List<String> completePlayer(CommandSender sender, String[] args) {
        if (args.length == 2) {
            // All three actions are offered without further checks, since the root permission was
            // already checked in onTabComplete.
            return complete(args[1], List.of("add", "clear", "set"));
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        return switch (action) {
            case "add" -> completePlayerAdd(args);
            case "clear" -> completePlayerClear(sender, args);
            case "set" -> completePlayerSet(sender, args);
            default -> List.of();
        };
    }

    private List<String> completeSave(String[] args) {
        if (args.length == 2) {
            return complete(args[1], List.of("item", "player"));
        }
        // For "save player", the third token may be a target, so online names plus "%player%" are
        // suggested.
        if (args.length == 3 && args[1].equalsIgnoreCase("player")) {
            return complete(args[2], targetSuggestions());
        }
        // For implicit saves, args[1] is the preset name, so the third token is a theme.
        if (args.length == 3 && !args[1].equalsIgnoreCase("item") && !args[1].equalsIgnoreCase("player")) {
            return complete(args[2], plugin.getPresetService().getPresetThemes());
        }
        if (args.length == 4 && args[1].equalsIgnoreCase("item")) {
            return complete(args[3], plugin.getPresetService().getPresetThemes());
        }
        if (args.length == 4 && args[1].equalsIgnoreCase("player")) {
            return complete(args[3], plugin.getPresetService().getPresetThemes());
        }
        if (args.length == 5 && args[1].equalsIgnoreCase("player")) {
            return complete(args[4], plugin.getPresetService().getPresetThemes());
        }
        return List.of();
    }

    private List<String> completeLoad(CommandSender sender, String[] args) {
        if (args.length == 2) {
            // The bare form accepts a preset name directly, so preset names are offered beside
            // "item" and "player".
            return complete(args[1], mergeLists(List.of("item", "player"), plugin.getPresetService().getPresetNames()));
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("item")) {
            return complete(args[2], plugin.getPresetService().getPresetNames());
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("player")) {
            // "load player" takes either a target or a preset name as its third token, so both
            // lists are merged.
            return complete(args[2], mergeLists(targetSuggestions(), plugin.getPresetService().getPresetNames()));
        }
        if (args.length == 4 && args[1].equalsIgnoreCase("player")) {
            return complete(args[3], plugin.getPresetService().getPresetNames());
        }
        return List.of();
    }

    private List<String> completePreview(String[] args) {
        if (args.length == 2) {
            // The second token can be stop, preset, a preset name or a particle, so all four are
            // offered together.
            return complete(args[1], mergeLists(List.of("stop", "preset"), mergeLists(plugin.getPresetService().getPresetNames(), ParticleCatalog.suggestions())));
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("preset")) {
            return complete(args[2], plugin.getPresetService().getPresetNames());
        }
        // For the raw effect form, fields start at index 1. The id is skipped, so the sixth token
        // suggests an amount.
        if (args.length >= 2 && !args[1].equalsIgnoreCase("preset")) {
            return completeEffectArguments(args, 1, false, true);
        }
        return List.of();
    }

    private List<String> completeExport(String[] args) {
        if (args.length == 2) {
            // Completion offers only "yml", though execution also accepts "yaml".
            return complete(args[1], List.of("text", "yml"));
        }
        if (args.length == 3) {
            return complete(args[2], plugin.getPresetService().getPresetNames());
        }
        return List.of();
    }

    private List<String> completeImport(String[] args) {
        if (args.length == 2) {
            return complete(args[1], List.of("text", "yml"));
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("yml")) {
            List<String> fileNames = new ArrayList<>();
            // Only ".yml" files in the export folder are listed. listFiles returns null when the
            // folder is missing or unreadable, which leaves the list empty.
            File[] files = plugin.getPresetService().getExportFolder().listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
            if (files != null) {
                for (File file : files) {
                    fileNames.add(file.getName());
                }
            }
            return complete(args[2], fileNames);
        }
        return List.of();
    }

    private List<String> completeClone(CommandSender sender, String[] args) {
        if (args.length == 2) {
            return complete(args[1], List.of("item", "player"));
        }
        if (args[1].equalsIgnoreCase("item")) {
            // Both hand slots offer main and off, matching the four-token form of clone item.
            if (args.length == 3 || args.length == 4) {
                return complete(args[args.length - 1], List.of("main", "off"));
            }
            return List.of();
        }
        if (args[1].equalsIgnoreCase("player")) {
            if (args.length == 3 || args.length == 4) {
                return complete(args[args.length - 1], targetSuggestions());
            }
            return List.of();
        }
        return List.of();
    }

    private List<String> completeDebug(String[] args) {
        if (args.length == 2) {
            return complete(args[1], mergeLists(List.of("status", "color", "special"), ParticleCatalog.suggestions()));
        }
        return List.of();
    }

    private List<String> completeDoctor(String[] args) {
        if (args.length == 2) {
            return complete(args[1], List.of("fix"));
        }
        return List.of();
    }

    private List<String> completePlayerAdd(String[] args) {
        if (args.length == 3) {
            // The third token may be a target or a particle, so both lists are merged. From the
            // fourth token on, fields shift by one when args[2] is a target.
            return complete(args[2], mergeLists(targetSuggestions(), ParticleCatalog.suggestions()));
        }
        boolean targeted = isExactTargetToken(args[2]);
        return completeEffectArguments(args, targeted ? 3 : 2, true, true);
    }

    private List<String> completePlayerClear(CommandSender sender, String[] args) {
        if (args.length == 3) {
            return complete(args[2], mergeLists(targetSuggestions(), ParticleCatalog.suggestions()));
        }
        boolean targeted = isExactTargetToken(args[2]);
        // Untargeted clears have the particle at index 2, which the three-token branch above
        // completes, so this check only matches targeted input.
        if (args.length == (targeted ? 4 : 3)) {
            return complete(args[args.length - 1], ParticleCatalog.suggestions());
        }
        if (args.length == (targeted ? 5 : 4)) {
            // Ids come from the named target when args[2] names one, otherwise from the sender. A
            // console sender gets the placeholder "1".
            Player target = targeted ? Bukkit.getPlayerExact(args[2]) : sender instanceof Player player ? player : null;
            return complete(args[args.length - 1], currentPlayerIds(target));
        }
        return List.of();
    }

    private List<String> completePlayerSet(CommandSender sender, String[] args) {
        if (args.length == 3) {
            // The third token may be a target or an id of the sender's own effects, so both are
            // offered.
            return complete(args[2], mergeLists(targetSuggestions(), currentPlayerIds(sender instanceof Player player ? player : null)));
        }
        boolean targeted = isExactTargetToken(args[2]);
        if (args.length == (targeted ? 4 : 3)) {
            Player target = targeted ? Bukkit.getPlayerExact(args[2]) : sender instanceof Player player ? player : null;
            return complete(args[args.length - 1], currentPlayerIds(target));
        }
        // Effect fields start after the id: at index 4 when targeted and at index 3 otherwise.
        return completeEffectArguments(args, targeted ? 4 : 3, false, true);
    }

    /**
     * startIndex is the index of the particle token. With includeId the id follows height and the
     * amount comes after it, otherwise the amount follows height directly. includeAmount only
     * changes anything when includeId is set.
     */
    private List<String> completeEffectArguments(String[] args, int startIndex, boolean includeId, boolean includeAmount) {
        if (args.length == startIndex + 1) {
            return complete(args[startIndex], ParticleCatalog.suggestions());
        }
        if (args.length == startIndex + 2) {
            return complete(args[startIndex + 1], List.of("circle", "cube", "globular", "square", "random", "star", "star2"));
        }
        if (args.length == startIndex + 3) {
            // These are sample sizes only. The real range is checked in parseEffectDefinition
            // against limits.max-size.
            return complete(args[startIndex + 2], List.of("1", "2", "3", "5", "1.5", "2.75"));
        }
        if (args.length == startIndex + 4) {
            return complete(args[startIndex + 3], mergeLists(EffectHeights.suggestions(), List.of("0.0", "1.2", "2.0")));
        }
        if (includeId && args.length == startIndex + 5) {
            return complete(args[startIndex + 4], List.of("1", "2", "3", "4", "5"));
        }
        if (!includeId && args.length == startIndex + 5) {
            return complete(args[startIndex + 4], List.of("8", "12", "18", "24", "32", "48"));
        }
        if (includeAmount && includeId && args.length == startIndex + 6) {
            return complete(args[startIndex + 5], List.of("8", "12", "18", "24", "32", "48"));
        }
        return List.of();
    }

    private List<String> currentItemParticles(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            // A console sender has no held item, so the full particle catalog is offered instead.
            return ParticleCatalog.suggestions();
        }
        return plugin.getItemEffectService().getEffects(selectedItem(player)).stream()
                .map(EffectDefinition::shortParticleName)
                .distinct()
                .sorted()
                .toList();
    }

    private List<String> currentItemIds(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            return List.of("1");
        }
        // Ids are sorted as strings, so 1, 2 and 10 give "1", "10", "2". complete sorts them the
        // same way again.
        return plugin.getItemEffectService().getEffects(selectedItem(player)).stream()
                .map(effect -> String.valueOf(effect.id()))
                .distinct()
                .sorted()
                .toList();
    }

    private List<String> currentPlayerIds(Player target) {
        // A null target gets the placeholder "1", so completion still shows one value.
        if (target == null) {
            return List.of("1");
        }
        return plugin.getPlayerDataManager().getProfile(target).getEffects().stream()
                .map(effect -> String.valueOf(effect.id()))
                .distinct()
                .sorted()
                .toList();
    }

    private List<String> targetSuggestions() {
        // The names are collected into an ArrayList so that "%player%" can be appended after the
        // sorted names.
        List<String> values = Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .sorted()
                .collect(Collectors.toCollection(ArrayList::new));
        values.add("%player%");
        return values;
    }

    private boolean isExactTargetToken(String token) {
        // True for "%player%", ignoring case, or an exact online name. The argument layouts use
        // this to decide whether args[2] is a target.
        if ("%player%".equalsIgnoreCase(token)) {
            return true;
        }
        return Bukkit.getPlayerExact(token) != null;
    }

    private boolean has(CommandSender sender, String permission) {
        // moreeffect.admin counts as every permission, so admin holders pass every check in this
        // class.
        return sender.hasPermission(permission) || sender.hasPermission("moreeffect.admin");
    }

    private Map<String, String> placeholders(CommandSender sender) {
        // Console senders get a null player, a null profile, a null item and an item effect count
        // of 0.
        Player player = sender instanceof Player onlinePlayer ? onlinePlayer : null;
        PlayerProfile profile = player != null ? plugin.getPlayerDataManager().getProfile(player) : null;
        ItemStack heldItem = player != null ? selectedItem(player) : null;
        int itemEffectCount = heldItem != null ? plugin.getItemEffectService().getEffects(heldItem).size() : 0;
        return Placeholders.defaults(plugin, player, profile, heldItem, itemEffectCount);
    }

    private Map<String, String> merge(Map<String, String> base, String... values) {
        // Arguments are key-value pairs added over a copy of the base map, so later keys replace
        // defaults. An unpaired last value is ignored.
        Map<String, String> merged = new LinkedHashMap<>(base);
        for (int index = 0; index + 1 < values.length; index += 2) {
            merged.put(values[index], values[index + 1]);
        }
        return merged;
    }

    /**
     * The event is called synchronously through the plugin manager. A true result means no
     * listener cancelled, so the caller may go on.
     */
    private boolean firePresetEvent(
            CommandSender sender,
            MoreeffectPresetEvent.Action action,
            PresetDefinition presetDefinition,
            String targetDisplay,
            File relatedFile
    ) {
        MoreeffectPresetEvent event = new MoreeffectPresetEvent(sender, action, presetDefinition, targetDisplay, relatedFile);
        Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    private List<String> mergeLists(List<String> first, List<String> second) {
        // Entries from the first list keep their order, and entries from the second are added only
        // if not already present. For example, merging [stop, preset] with [preset, fire] gives
        // [stop, preset, fire].
        List<String> merged = new ArrayList<>(first);
        for (String value : second) {
            if (!merged.contains(value)) {
                merged.add(value);
            }
        }
        return merged;
    }

    private List<String> complete(String input, List<String> values) {
        // Matching is a case-insensitive prefix test, so an empty token matches everything.
        // Results are deduplicated and sorted, whatever order the input had.
        String lowered = input.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lowered))
                .distinct()
                .sorted()
                .toList();
    }

    /**
     * Tells the shared parser whether the id comes before the particle (SET) or after the height
     * (ADD).
     */
    private enum PlayerCommandMode {
        ADD,
        SET
    }

    /**
     * Holds the result of parsing player add/set: the target, its profile and the validated
     * effect.
     */
    private record ParsedPlayerEffectArguments(Player targetPlayer, PlayerProfile targetProfile, EffectDefinition effectDefinition) {
    }

    /**
     * Holds the result of parsing player clear: the canonical particle key and an id of at least
     * 1.
     */
    private record ParsedPlayerClearArguments(Player targetPlayer, PlayerProfile targetProfile, String particleKey, int id) {
    }

    /**
     * sourceKey is "item" or "player" and feeds the description. contextDisplay is shown in the
     * saved reply and passed to the event.
     */
    private record PresetSource(String presetName, String sourceKey, String contextDisplay, String theme, List<EffectDefinition> effects) {
        /**
         * The description is built only from the source kind. For example, an item source gives
         * "Saved from item source".
         */
        String description() {
            return "Saved from " + sourceKey + " source";
        }
    }

    /**
     * Only the fields for its type are filled. Item targets have null player and profile, and
     * player targets have a null item stack.
     */
    private record LoadTarget(
            LoadTargetType type,
            String presetName,
            ItemStack itemStack,
            Player targetPlayer,
            PlayerProfile profile,
            String targetDisplay
    ) {
        static LoadTarget forItem(String presetName, ItemStack itemStack, String targetDisplay) {
            return new LoadTarget(LoadTargetType.ITEM, presetName, itemStack, null, null, targetDisplay);
        }

        static LoadTarget forPlayer(String presetName, Player targetPlayer, PlayerProfile profile) {
            // The display for a player target is that player's name.
            return new LoadTarget(LoadTargetType.PLAYER, presetName, null, targetPlayer, profile, targetPlayer.getName());
        }
    }

    /**
     * Selects which replacement call executeLoad makes.
     */
    private enum LoadTargetType {
        ITEM,
        PLAYER
    }
}
