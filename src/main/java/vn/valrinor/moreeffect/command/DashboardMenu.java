/*
 * Runs two chest-inventory menus for building particle effects. The 54-slot dashboard pages
 * through particle keys, filtered by a search query the player types in chat. The 27-slot builder
 * lets the player cycle shape, size, height, amount, target, hand and color, then preview the
 * effect or apply it. Clicks are routed by the inventory's holder type. A dashboard search click
 * adds the player to pendingSearch; their next chat message is taken as the query, and the
 * dashboard reopens on the main thread. Clicking a particle stores a BuilderState per player in
 * builderStates, and the builder is redrawn from that state after each change.
 */
package vn.valrinor.moreeffect.command;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import vn.valrinor.moreeffect.MoreeffectPlugin;
import vn.valrinor.moreeffect.effect.EffectColor;
import vn.valrinor.moreeffect.effect.EffectDefinition;
import vn.valrinor.moreeffect.effect.EffectShape;
import vn.valrinor.moreeffect.effect.HandSelection;
import vn.valrinor.moreeffect.effect.ParticleCatalog;
import vn.valrinor.moreeffect.effect.ParticleDataFactory;
import vn.valrinor.moreeffect.preset.PresetDefinition;
import vn.valrinor.moreeffect.service.EffectMutationService;

/**
 * Handles clicks, drags and chat for both menus. Each menu is recognised by the holder class of
 * its inventory, not by its title.
 */
public final class DashboardMenu implements Listener {
    /**
     * The first five rows (5 × 9 slots) of the 54-slot dashboard hold particles; the bottom row,
     * slots 45 to 53, holds the controls.
     */
    private static final int CONTENT_SIZE = 45;
    /**
     * SIZE_OPTIONS, HEIGHT_OPTIONS and AMOUNT_OPTIONS are the fixed values that BuilderState steps
     * through by index, wrapping back to the first after the last.
     */
    private static final double[] SIZE_OPTIONS = new double[]{0.5D, 1.0D, 1.5D, 2.0D, 3.0D, 4.0D, 5.0D};
    /**
     * Named anchors and numeric offsets sit in one list and reach EffectDefinition unchanged, as
     * strings.
     */
    private static final String[] HEIGHT_OPTIONS = new String[]{"center", "head", "leg", "top", "bottom", "0.0", "1.5", "2.0"};
    private static final int[] AMOUNT_OPTIONS = new int[]{8, 12, 18, 24, 32, 48};
    /**
     * Entry 0 has a null color and is the starting choice. Building an effect with it passes null,
     * so the particle's own color is used.
     */
    private static final ColorOption[] COLOR_OPTIONS = new ColorOption[]{new ColorOption("default", null, "&cMặc định", "&cDefault"), new ColorOption("#FF4141", new EffectColor(255, 65, 65), "&cĐỏ lửa", "&cFlame Red"), new ColorOption("#FFD447", new EffectColor(255, 212, 71), "&eVàng sáng", "&eBright Gold"), new ColorOption("#66E8FF", new EffectColor(102, 232, 255), "&bXanh biển", "&bAqua Blue"), new ColorOption("#7CFF8B", new EffectColor(124, 255, 139), "&aXanh ngọc", "&aEmerald Green"), new ColorOption("#B18CFF", new EffectColor(177, 140, 255), "&dTím ma pháp", "&dArcane Purple"), new ColorOption("#FFFFFF", new EffectColor(255, 255, 255), "&fTrắng", "&fPure White"), new ColorOption("#1E1E1E", new EffectColor(30, 30, 30), "&8Đen khói", "&8Smoke Black")};
    private final MoreeffectPlugin plugin;
    /**
     * Holds one builder state per player UUID. It is replaced whenever that player clicks a
     * particle on the dashboard.
     */
    private final Map<UUID, BuilderState> builderStates = new LinkedHashMap<>();
    // Chat events read and remove entries off the main thread while clicks add them on it.
    private final Map<UUID, String> pendingSearch = new ConcurrentHashMap<>();

    public DashboardMenu(MoreeffectPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds and opens one dashboard page. The requested page is clamped to the last page. For
     * example, 100 particles give maxPage (100 − 1) / 45 = 2, so a request for page 5 shows page
     * 2, titled "3" of "3". An empty list gives (0 − 1) / 45 = 0, because integer division
     * truncates toward zero, so one empty page is still shown.
     */
    public void open(Player player, int requestedPage, String query) {
        List<String> particles = this.filteredParticles(query);
        int maxPage = Math.max(0, (particles.size() - 1) / CONTENT_SIZE);
        int page = Math.max(0, Math.min(requestedPage, maxPage));
        DashboardHolder holder = new DashboardHolder(page, query);
        Inventory inventory = Bukkit.createInventory(holder, 54, this.plugin.getLanguageManager().text("dashboard.title", Map.of("%page%", String.valueOf(page + 1), "%max_page%", String.valueOf(maxPage + 1))));
        // The holder is created first because createInventory needs it, and only then can it be
        // given the inventory.
        holder.setInventory(inventory);
        int startIndex = page * CONTENT_SIZE;

        // Slots with no particle left get a filler pane colored by slot position, so a short last
        // page still fills the grid.
        for(int slot = 0; slot < CONTENT_SIZE; ++slot) {
            if (startIndex + slot < particles.size()) {
                inventory.setItem(slot, this.createParticleItem(particles.get(startIndex + slot)));
            } else {
                inventory.setItem(slot, this.createDecorativeFiller(slot));
            }
        }

        // On the first page, slot 45 shows a blank pane instead of the arrow. The click handler
        // also checks page > 0, so that pane does nothing.
        inventory.setItem(45, page > 0 ? this.createControl(Material.SPECTRAL_ARROW, this.title("&aTrang Trước", "&aPrevious Page"), List.of(this.text("&7Mở trang particle phía trước.", "&7Open the previous particle page."))) : this.createBlank(ParticleTheme.LIGHT));
        inventory.setItem(46, this.createControl(Material.COMPASS, this.title("&bTìm Kiếm", "&bSearch"), List.of(this.text("&7Bấm rồi nhập từ khóa trong chat.", "&7Click, then type in chat to filter particles."), this.text("&7Bộ lọc hiện tại: &f", "&7Current filter: &f") + (query.isBlank() ? this.text("không có", "none") : query))));
        inventory.setItem(47, this.createControl(Material.BARRIER, this.title("&cXóa Bộ Lọc", "&cClear Search"), List.of(this.text("&7Đặt lại bộ lọc dashboard.", "&7Reset the dashboard filter."))));
        inventory.setItem(48, this.createPresetOverview());
        inventory.setItem(49, this.createShapeGuide());
        inventory.setItem(50, this.createThemeLegend());
        inventory.setItem(51, this.createFilterStatus(query, particles.size()));
        inventory.setItem(52, this.createBuilderTips());
        // On the last page this is a blank pane. A click on slot 53 still asks for page + 1, which
        // open clamps back to maxPage, so the same page is redrawn.
        inventory.setItem(53, page < maxPage ? this.createControl(Material.SPECTRAL_ARROW, this.title("&aTrang Sau", "&aNext Page"), List.of(this.text("&7Mở trang particle tiếp theo.", "&7Open the next particle page."))) : this.createBlank(ParticleTheme.ARCANE));
        player.openInventory(inventory);
    }

    /**
     * Sends each click to the handler for the menu it came from. Clicks in other inventories are
     * left alone.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getInventory().getHolder() instanceof DashboardHolder dashboardHolder) {
            this.handleDashboardClick(event, dashboardHolder);
        } else if (event.getInventory().getHolder() instanceof EffectBuilderHolder builderHolder) {
            this.handleBuilderClick(event, builderHolder);
        }

    }

    /**
     * Cancels every drag in either menu so that items cannot be placed into or moved within the
     * menu slots.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof DashboardHolder || event.getInventory().getHolder() instanceof EffectBuilderHolder) {
            event.setCancelled(true);
        }

    }

    /**
     * Runs on the async chat thread. It acts only for players who clicked Search. The message is
     * cancelled so it is not broadcast, and the entry is removed so only one message is used as
     * the query. "all" or "*" clears the filter. Sending the message and opening the inventory are
     * scheduled onto the main server thread.
     */
    @EventHandler
    public void onChatSearch(AsyncPlayerChatEvent event) {
        if (!this.pendingSearch.containsKey(event.getPlayer().getUniqueId())) {
            return;
        }

        event.setCancelled(true);
        this.pendingSearch.remove(event.getPlayer().getUniqueId());
        String query = event.getMessage().trim();
        if (query.equalsIgnoreCase("all") || query.equals("*")) {
            query = "";
        }

        // Copied into a new local variable because query is reassigned above, and the lambda needs
        // an effectively final value.
        String resolvedQuery = query;
        Bukkit.getScheduler().runTask(this.plugin, () -> {
            this.plugin.getLanguageManager().send(event.getPlayer(), "dashboard.search-updated", Map.of("%query%", resolvedQuery.isBlank() ? "none" : resolvedQuery));
            this.open(event.getPlayer(), 0, resolvedQuery);
        });
    }

    /**
     * Cancels the click first so no item can be taken out of the menu. Raw slots 0 to 53 are the
     * menu; clicks in the player's own inventory have higher raw slots and match no branch.
     */
    private void handleDashboardClick(InventoryClickEvent event, DashboardHolder holder) {
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        } else {
            int slot = event.getRawSlot();
            if (slot == 45 && holder.getPage() > 0) {
                this.open(player, holder.getPage() - 1, holder.getQuery());
            } else if (slot == 46) {
                this.pendingSearch.put(player.getUniqueId(), holder.getQuery());
                this.plugin.getLanguageManager().send(player, "dashboard.search-prompt");
                // The inventory closes so the player can type in chat. onChatSearch picks up the
                // next message.
                player.closeInventory();
            } else if (slot == 47) {
                this.open(player, 0, "");
            } else if (slot == 53) {
                this.open(player, holder.getPage() + 1, holder.getQuery());
            } else if (slot >= 0 && slot < CONTENT_SIZE) {
                ItemStack clicked = event.getCurrentItem();
                // The particle key is read back from the clicked item's display name, with color
                // codes stripped, because createParticleItem sets the name to color code plus key.
                // Filler panes are named " ", which is blank after stripping, so clicking them
                // opens nothing.
                if (clicked != null && clicked.hasItemMeta() && clicked.getItemMeta().hasDisplayName()) {
                    String effect = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
                    if (effect != null && !effect.isBlank()) {
                        // Each particle click starts fresh default settings, discarding any
                        // earlier builder choices for this player.
                        BuilderState state = BuilderState.defaultState(effect, holder.getQuery(), holder.getPage(), this.plugin, player);
                        this.builderStates.put(player.getUniqueId(), state);
                        this.openBuilder(player, state);
                    }
                }
            }

        }
    }

    /**
     * If no state is stored for the player, one is rebuilt from the particle, query and page
     * carried by the holder. Slots 11 to 17 change one setting and 21 and 22 preview or apply; the
     * menu is then reopened so its lore shows the current state. Back (23) and unmapped slots
     * return without redrawing.
     */
    private void handleBuilderClick(InventoryClickEvent event, EffectBuilderHolder holder) {
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        } else {
            BuilderState state = this.builderStates.computeIfAbsent(player.getUniqueId(), ignored -> BuilderState.defaultState(holder.getParticleKey(), holder.getQuery(), holder.getPreviousPage(), this.plugin, player));
            switch (event.getRawSlot()) {
                case 11 -> state.cycleShape();
                case 12 -> state.cycleSize();
                case 13 -> state.cycleHeight();
                case 14 -> state.cycleAmount();
                case 15 -> state.cycleTarget();
                case 16 -> state.cycleHand();
                case 17 -> state.cycleColor();
                case 21 -> this.previewBuilderEffect(player, state);
                case 22 -> this.applyBuilderEffect(player, state);
                case 23 -> {
                    this.open(player, holder.getPreviousPage(), holder.getQuery());
                    return;
                }
                default -> {
                    return;
                }
            }

            this.openBuilder(player, state);
        }
    }

    /**
     * Builder layout: slot 10 describes the particle, 11 to 17 are the settings, and 21 to 23 are
     * Preview, Apply and Back. The holder records the key, query and page so that Back and the
     * fallback in handleBuilderClick can rebuild context.
     */
    private void openBuilder(Player player, BuilderState state) {
        EffectBuilderHolder holder = new EffectBuilderHolder(state.particleKey(), state.query(), state.previousPage());
        Inventory inventory = Bukkit.createInventory(holder, 27, this.plugin.getLanguageManager().text("dashboard.builder-title", Map.of("%effect%", state.particleKey())));
        holder.setInventory(inventory);
        ParticleTheme theme = this.resolveTheme(state.particleKey());
        inventory.setItem(10, this.createControl(this.iconForParticle(state.particleKey()), theme.colorCode + state.particleKey(), List.of(this.text("&7Particle đang chọn trong dashboard.", "&7Selected particle from the dashboard."), this.text("&7Chủ đề: &f", "&7Theme: &f") + theme.displayName(this.vietnamese()), this.text("&7Preset theme gần nhất: &f", "&7Nearest preset theme: &f") + this.nearestPresetTheme(state.particleKey()))));
        inventory.setItem(11, this.createControl(Material.NETHER_STAR, this.title("&eDạng Hình", "&eShape"), List.of("&f" + state.shape().key())));
        inventory.setItem(12, this.createControl(Material.AMETHYST_CLUSTER, this.title("&eKích Thước", "&eSize"), List.of("&f" + EffectDefinition.formatDecimal(state.size()))));
        inventory.setItem(13, this.createControl(Material.END_ROD, this.title("&eĐộ Cao", "&eHeight"), List.of("&f" + state.height())));
        inventory.setItem(14, this.createControl(Material.GLOW_INK_SAC, this.title("&eMật Độ", "&eAmount"), List.of("&f" + state.amount())));
        inventory.setItem(15, this.createControl(Material.TARGET, this.title("&eÁp Dụng Cho", "&eApply To"), List.of("&f" + state.targetMode().name().toLowerCase(Locale.ROOT))));
        inventory.setItem(16, this.createControl(Material.SHIELD, this.title("&eTay Item", "&eItem Hand"), List.of("&f" + state.handSelection().key(), this.text("&7Chỉ dùng khi target là item.", "&7Used only when the target is item."))));
        // Particles without color support get a grey, inert control here. cycleColor also does
        // nothing for them, so their color stays the default entry.
        inventory.setItem(17, state.supportsColor() ? this.createControl(Material.RED_DYE, this.title("&eMàu Particle", "&eParticle Color"), List.of(state.colorOption().displayName(this.vietnamese()), this.text("&7Bấm để đổi palette màu.", "&7Click to cycle the color palette."), this.text("&7Hex hiện tại: &f", "&7Current hex: &f") + state.colorHex())) : this.createControl(Material.GRAY_DYE, this.title("&8Màu Particle", "&8Particle Color"), List.of(this.text("&7Particle này không hỗ trợ màu tùy chỉnh.", "&7This particle does not support custom color."), this.text("&7Dust, transition và trail sẽ dùng được.", "&7Dust, transition and trail can use color."))));
        inventory.setItem(21, this.createControl(Material.SPYGLASS, this.title("&bXem Thử", "&bPreview"), List.of(this.text("&7Preview effect này trên bản thân.", "&7Preview this effect on yourself."))));
        inventory.setItem(22, this.createControl(Material.LIME_DYE, this.title("&aÁp Dụng", "&aApply"), List.of(this.text("&7Thêm effect với ID trống kế tiếp.", "&7Apply using the next free ID."), state.supportsColor() ? this.text("&7Màu sẽ được lưu theo effect này.", "&7Color will be saved on this effect.") : this.text("&7Effect này sẽ dùng màu mặc định của game.", "&7This effect will use the game's default color."))));
        inventory.setItem(23, this.createControl(Material.ARROW, this.title("&cQuay Lại", "&cBack"), List.of(this.text("&7Trở lại dashboard particle.", "&7Return to the particle dashboard."))));
        player.openInventory(inventory);
    }

    /**
     * The preview effect uses id 1; it goes only to the preview manager and is not stored on a
     * profile.
     */
    private void previewBuilderEffect(Player player, BuilderState state) {
        EffectDefinition effectDefinition = state.buildEffect(1);
        this.plugin.getPreviewManager().preview(player, List.of(effectDefinition), state.particleKey());
        this.plugin.getLanguageManager().send(player, "preview.started", Map.of("%effect%", state.particleKey()));
    }

    /**
     * The cooldown is checked first, then the permission for the chosen target. Only a CANCELLED
     * result from the mutation service stops the success message.
     */
    private void applyBuilderEffect(Player player, BuilderState state) {
        if (!this.consumeBuilderCooldown(player)) {
            return;
        } else {
            switch (state.targetMode()) {
                case ITEM -> {
                    if (!player.hasPermission("moreeffect.command.item") && !player.hasPermission("moreeffect.admin")) {
                        this.plugin.getLanguageManager().send(player, "general.no-permission");
                        return;
                    }

                    // The hand choice decides which held item receives the effect; an empty or air
                    // hand sends the no-item message.
                    ItemStack selectedItem = state.handSelection() == HandSelection.OFF ? player.getInventory().getItemInOffHand() : player.getInventory().getItemInMainHand();
                    if (selectedItem != null && !selectedItem.getType().isAir()) {
                        int id = this.plugin.getItemEffectService().nextAvailableId(selectedItem);
                        EffectMutationService.MutationResult result = this.plugin.getEffectMutationService().addItemEffect(player, selectedItem, state.buildEffect(id));
                        if (result == EffectMutationService.MutationResult.CANCELLED) {
                            this.plugin.getLanguageManager().send(player, "general.action-cancelled");
                            return;
                        }

                        this.plugin.getLanguageManager().send(player, "dashboard.builder-applied-item", Map.of("%effect%", state.particleKey(), "%id%", String.valueOf(id), "%color%", state.colorHex()));
                    } else {
                        this.plugin.getLanguageManager().send(player, "item.no-item");
                    }
                }
                case PLAYER -> {
                    if (!player.hasPermission("moreeffect.command.player") && !player.hasPermission("moreeffect.admin")) {
                        this.plugin.getLanguageManager().send(player, "general.no-permission");
                        return;
                    }

                    List<EffectDefinition> existing = this.plugin.getPlayerDataManager().getProfile(player).getEffects();
                    // The new player effect id is one above the highest existing id. No effects
                    // gives 0 + 1 = 1, and ids {2, 5} give 6, so gaps are not filled.
                    int id = existing.stream().mapToInt(EffectDefinition::id).max().orElse(0) + 1;
                    EffectMutationService.MutationResult result = this.plugin.getEffectMutationService().addPlayerEffect(player, player, state.buildEffect(id));
                    if (result == EffectMutationService.MutationResult.CANCELLED) {
                        this.plugin.getLanguageManager().send(player, "general.action-cancelled");
                        return;
                    }

                    this.plugin.getLanguageManager().send(player, "dashboard.builder-applied-player", Map.of("%effect%", state.particleKey(), "%id%", String.valueOf(id), "%color%", state.colorHex()));
                }
            }

        }
    }

    /**
     * A null or blank query returns the catalog list as is. Otherwise the catalog is filtered into
     * a new list in its original order.
     */
    private List<String> filteredParticles(String query) {
        if (query != null && !query.isBlank()) {
            List<String> queryTokens = this.tokenizeQuery(query);
            return ParticleCatalog.suggestions().stream().filter(particle -> this.matchesParticleQuery(particle, queryTokens)).collect(Collectors.toCollection(ArrayList::new));
        } else {
            return ParticleCatalog.suggestions();
        }
    }

    /**
     * Every token must match, so the query is an AND of its tokens. A plain token must be a
     * substring of some searchable term. "theme:" checks only the particle's theme terms and
     * "tag:" only its tags; an empty value after either prefix rejects the particle. Example:
     * "theme:fire ash" keeps a FIRE particle only if some term also contains "ash".
     */
    private boolean matchesParticleQuery(String particle, List<String> queryTokens) {
        if (queryTokens.isEmpty()) {
            return true;
        } else {
            ParticleTheme theme = this.resolveTheme(particle);
            Set<String> searchableTerms = this.searchableTermsForParticle(particle, theme);
            Set<String> tagTerms = this.buildParticleTags(particle, theme);

            // Every token must match; "theme:" and "tag:" prefixes restrict the match to theme or tag terms
            for(String token : queryTokens) {
                if (token.startsWith("theme:")) {
                    String searchValue = token.substring("theme:".length());
                    if (searchValue.isBlank() || !this.themeMatchesSearch(theme, searchValue)) {
                        return false;
                    }
                } else if (token.startsWith("tag:")) {
                    String searchValue = token.substring("tag:".length());
                    if (searchValue.isBlank() || tagTerms.stream().noneMatch((term) -> term.contains(searchValue))) {
                        return false;
                    }
                } else if (searchableTerms.stream().noneMatch((term) -> term.contains(token))) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Searchable terms are the full key, the key without "minecraft:", theme words and tags, each
     * also split into parts. For example, "minecraft:soul_fire_flame" adds "minecraft", "soul",
     * "fire" and "flame" as separate terms.
     */
    private Set<String> searchableTermsForParticle(String particle, ParticleTheme theme) {
        Set<String> terms = new LinkedHashSet<>();
        addSearchTerms(terms, particle);
        addSearchTerms(terms, particle.replace("minecraft:", ""));
        appendThemeSearchTerms(terms, theme);
        terms.addAll(this.buildParticleTags(particle, theme));
        return terms;
    }

    /**
     * Tags come from their own keyword groups, separate from resolveTheme. A key can match several
     * groups and pick up all their tags. For example, "end_rod" contains "end" and gets the magic
     * tags.
     */
    private Set<String> buildParticleTags(String particle, ParticleTheme theme) {
        String key = particle.toLowerCase(Locale.ROOT);
        Set<String> tags = new LinkedHashSet<>();
        appendThemeSearchTerms(tags, theme);
        if (this.containsAny(key, "flame", "fire", "smoke", "ash", "campfire", "lava")) {
            addSearchTerms(tags, "fire flame smoke ash heat");
        }
        if (this.containsAny(key, "bubble", "water", "splash", "current", "rain", "dolphin")) {
            addSearchTerms(tags, "water liquid splash bubble flow");
        }
        if (this.containsAny(key, "snow", "snowflake", "frost", "drip")) {
            addSearchTerms(tags, "ice frost snow chill");
        }
        if (this.containsAny(key, "dragon", "portal", "end", "ench", "spell", "witch", "trial", "omen", "reverse")) {
            addSearchTerms(tags, "magic arcane ender rune");
        }
        if (this.containsAny(key, "leaf", "spore", "compost", "slime", "cherry", "mycelium", "trail")) {
            addSearchTerms(tags, "nature plant poison forest bloom");
        }
        if (this.containsAny(key, "flash", "glow", "totem", "firework", "star", "spark", "crit", "heart", "gust")) {
            addSearchTerms(tags, "light holy bright spark energy");
        }
        if (this.containsAny(key, "sculk", "sonic", "vibration", "shriek", "raid", "ominous", "soul")) {
            addSearchTerms(tags, "dark shadow void ominous soul");
        }
        if (this.containsAny(key, "dust", "transition")) {
            addSearchTerms(tags, "color dust rgb");
        }
        if (this.containsAny(key, "explosion", "explosion_emitter")) {
            addSearchTerms(tags, "blast impact explosion");
        }
        return tags;
    }

    /**
     * Splits the normalized query on whitespace only. Underscores stay inside a token, so
     * "soul_fire" is matched as one substring against the full key terms.
     */
    private List<String> tokenizeQuery(String query) {
        String normalized = normalizeSearchText(query);
        if (normalized.isBlank()) {
            return List.of();
        } else {
            List<String> tokens = new ArrayList<>();
            for(String token : normalized.split("\\s+")) {
                if (!token.isBlank()) {
                    tokens.add(token);
                }
            }

            return tokens;
        }
    }

    /**
     * Adds the whole normalized string and each piece split on whitespace, underscore, colon or
     * hyphen. Both full phrases and single words can then be substring-matched.
     */
    private static void addSearchTerms(Set<String> collector, String raw) {
        String normalized = normalizeSearchText(raw);
        if (normalized.isBlank()) {
            return;
        } else {
            collector.add(normalized);

            for(String token : normalized.split("[\\s_:\\-]+")) {
                if (!token.isBlank()) {
                    collector.add(token);
                }
            }

        }
    }

    /**
     * NFD splits accented letters into a base letter and combining marks, and \p{M} removes the
     * marks, so "Hỏa" becomes "hoa". Lowercasing with Locale.ROOT keeps results the same on every
     * server locale. Null becomes an empty string.
     */
    private static String normalizeSearchText(String raw) {
        if (raw == null) {
            return "";
        }
        return Normalizer.normalize(raw, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .trim();
    }

    /**
     * The display name must stay color code plus raw particle key, because handleDashboardClick
     * reads the key back from it.
     */
    private ItemStack createParticleItem(String particle) {
        ParticleTheme theme = this.resolveTheme(particle);
        ItemStack itemStack = new ItemStack(this.iconForParticle(particle));
        ItemMeta itemMeta = itemStack.getItemMeta();
        itemMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', theme.colorCode + particle));
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.translateAlternateColorCodes('&', this.text("&8Chủ đề: ", "&8Theme: ") + theme.colorCode + theme.displayName(this.vietnamese())));
        lore.add(ChatColor.translateAlternateColorCodes('&', this.text("&7Particle: &f", "&7Particle: &f") + particle));
        lore.add(ChatColor.translateAlternateColorCodes('&', this.text("&7Bấm để mở builder GUI.", "&7Click to open the builder GUI.")));
        lore.add(ChatColor.translateAlternateColorCodes('&', this.text("&7Có thể chọn hình, size, height,", "&7Choose shape, size, height,")));
        lore.add(ChatColor.translateAlternateColorCodes('&', this.text("&7amount và màu nếu particle hỗ trợ.", "&7amount and color when the particle supports it.")));
        itemMeta.setLore(lore);
        itemMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    private ItemStack createShapeGuide() {
        ItemStack itemStack = new ItemStack(Material.BOOK);
        ItemMeta itemMeta = itemStack.getItemMeta();
        itemMeta.setDisplayName(this.plugin.getLanguageManager().text("dashboard.shape-guide-title"));
        itemMeta.setLore(this.plugin.getLanguageManager().list("dashboard.shape-guide"));
        itemMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    /**
     * Lists at most the first eight presets, in the order getPresets returns them, with each
     * preset's theme in brackets.
     */
    private ItemStack createPresetOverview() {
        ItemStack itemStack = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta itemMeta = itemStack.getItemMeta();
        itemMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', this.title("&dThư Viện Preset", "&dPreset Library")));
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.translateAlternateColorCodes('&', this.text("&7Preset có sẵn và preset tự lưu:", "&7Built-in and custom presets:")));

        for(PresetDefinition preset : this.plugin.getPresetService().getPresets().stream().limit(8L).toList()) {
            lore.add(ChatColor.translateAlternateColorCodes('&', "&f- " + preset.name() + " &8[" + preset.theme() + "]"));
        }

        lore.add(ChatColor.translateAlternateColorCodes('&', this.text("&7Có các theme mới: boss, samurai,", "&7New preset themes include boss, samurai,")));
        lore.add(ChatColor.translateAlternateColorCodes('&', this.text("&7ice, void, storm và nhiều theme khác.", "&7ice, void, storm and more themes.")));
        lore.add(ChatColor.translateAlternateColorCodes('&', this.text("&7Dùng /me load <preset> để nạp.", "&7Use /me load <preset> to apply.")));
        itemMeta.setLore(lore);
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    private ItemStack createThemeLegend() {
        ItemStack itemStack = new ItemStack(Material.BOOKSHELF);
        ItemMeta itemMeta = itemStack.getItemMeta();
        itemMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', this.title("&6Chủ Đề Dashboard", "&6Dashboard Themes")));
        itemMeta.setLore(List.of(ChatColor.translateAlternateColorCodes('&', ParticleTheme.FIRE.colorCode + "Fire &8- " + this.text("&7lửa, khói, tro", "&7fire, smoke, ash")), ChatColor.translateAlternateColorCodes('&', ParticleTheme.WATER.colorCode + "Water &8- " + this.text("&7nước, bọt, băng", "&7water, bubbles, frost")), ChatColor.translateAlternateColorCodes('&', ParticleTheme.ARCANE.colorCode + "Arcane &8- " + this.text("&7ma thuật, end, rồng", "&7magic, end, dragon")), ChatColor.translateAlternateColorCodes('&', ParticleTheme.NATURE.colorCode + "Nature &8- " + this.text("&7lá, bào tử, độc", "&7leaf, spores, poison")), ChatColor.translateAlternateColorCodes('&', ParticleTheme.LIGHT.colorCode + "Light &8- " + this.text("&7ánh sáng, sao, holy", "&7light, stars, holy")), ChatColor.translateAlternateColorCodes('&', ParticleTheme.DARK.colorCode + "Dark &8- " + this.text("&7sculk, soul, ominous", "&7sculk, soul, ominous"))));
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    /**
     * A lime pane means no filter is set and a yellow pane means a filter is active. The lore
     * shows the number of matching particles.
     */
    private ItemStack createFilterStatus(String query, int totalVisible) {
        ItemStack itemStack = new ItemStack(query.isBlank() ? Material.LIME_STAINED_GLASS_PANE : Material.YELLOW_STAINED_GLASS_PANE);
        ItemMeta itemMeta = itemStack.getItemMeta();
        itemMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', this.title("&eTrạng Thái Bộ Lọc", "&eFilter Status")));
        itemMeta.setLore(List.of(ChatColor.translateAlternateColorCodes('&', this.text("&7Từ khóa: &f", "&7Keyword: &f") + (query.isBlank() ? this.text("không có", "none") : query)), ChatColor.translateAlternateColorCodes('&', this.text("&7Số particle hiển thị: &f", "&7Visible particles: &f") + totalVisible), ChatColor.translateAlternateColorCodes('&', this.text("&7Gõ &fall &7hoặc &f* &7để hiện tất cả.", "&7Type &fall &7or &f* &7to show everything."))));
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    private ItemStack createBuilderTips() {
        ItemStack itemStack = new ItemStack(Material.CRAFTER);
        ItemMeta itemMeta = itemStack.getItemMeta();
        itemMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', this.title("&bBuilder Nhanh", "&bQuick Builder")));
        itemMeta.setLore(List.of(ChatColor.translateAlternateColorCodes('&', this.text("&7Dashboard dùng icon theo chủ đề rõ ràng.", "&7This dashboard uses strong themed icons.")), ChatColor.translateAlternateColorCodes('&', this.text("&7Builder có thể chỉnh shape, size, height,", "&7Builder can change shape, size, height,")), ChatColor.translateAlternateColorCodes('&', this.text("&7amount và màu cho particle hỗ trợ màu.", "&7amount and color for particles that support it.")), ChatColor.translateAlternateColorCodes('&', this.text("&7Preset export/import có thể dùng lại cho server khác.", "&7Preset export/import can be reused across servers."))));
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    /**
     * Translates '&' color codes in the title and in every lore line, so callers pass raw '&'
     * strings.
     */
    private ItemStack createControl(Material material, String title, List<String> lore) {
        ItemStack itemStack = new ItemStack(material);
        ItemMeta itemMeta = itemStack.getItemMeta();
        itemMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', title));
        itemMeta.setLore(lore.stream().map((line) -> ChatColor.translateAlternateColorCodes('&', line)).toList());
        itemMeta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    /**
     * The single-space name makes the pane's label blank, and the dashboard click handler skips
     * items whose stripped name is blank.
     */
    private ItemStack createBlank(ParticleTheme theme) {
        ItemStack itemStack = new ItemStack(theme.fillerMaterial);
        ItemMeta itemMeta = itemStack.getItemMeta();
        itemMeta.setDisplayName(" ");
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

    /**
     * Cycles the theme panes by slot using floorMod. With six themes, slot 7 gives index 1, which
     * is WATER.
     */
    private ItemStack createDecorativeFiller(int slot) {
        ParticleTheme[] themes = ParticleTheme.values();
        return this.createBlank(themes[Math.floorMod(slot, themes.length)]);
    }

    private Material iconForParticle(String particle) {
        return this.resolveTheme(particle).iconForParticle(particle);
    }

    /**
     * The first matching group wins, in the order shown, and anything unmatched falls back to
     * ARCANE. Because "soul" is in the FIRE group, any key containing it resolves to FIRE before
     * the DARK check is reached. "snowflake" resolves to WATER.
     */
    private ParticleTheme resolveTheme(String particle) {
        String key = particle.toLowerCase(Locale.ROOT);
        if (this.containsAny(key, "flame", "fire", "smoke", "ash", "lava", "campfire", "soul")) {
            return ParticleTheme.FIRE;
        } else if (this.containsAny(key, "bubble", "splash", "water", "rain", "snow", "snowflake", "dolphin", "drip", "current")) {
            return ParticleTheme.WATER;
        } else if (this.containsAny(key, "dragon", "portal", "end", "ench", "spell", "witch", "trial", "omen", "reverse", "mycelium")) {
            return ParticleTheme.ARCANE;
        } else if (this.containsAny(key, "leaf", "spore", "compost", "slime", "happy", "cherry", "wax", "villager", "trail")) {
            return ParticleTheme.NATURE;
        } else if (this.containsAny(key, "flash", "glow", "electric", "totem", "firework", "star", "gust", "spark", "crit", "heart")) {
            return ParticleTheme.LIGHT;
        } else {
            return this.containsAny(key, "sculk", "sonic", "vibration", "shriek", "raid", "ominous", "nautilus") ? ParticleTheme.DARK : ParticleTheme.ARCANE;
        }
    }

    /**
     * These words are already lowercase and unaccented, the same form normalizeSearchText gives a
     * query, so queries typed in either language can match.
     */
    private void appendThemeSearchTerms(Set<String> collector, ParticleTheme theme) {
        switch (theme) {
            case FIRE -> addSearchTerms(collector, "fire flame lua hoa smoke ash");
            case WATER -> addSearchTerms(collector, "water aqua nuoc thuy frost bubble");
            case ARCANE -> addSearchTerms(collector, "arcane magic ma phap ender rune dragon");
            case NATURE -> addSearchTerms(collector, "nature plant tu nhien poison leaf forest");
            case LIGHT -> addSearchTerms(collector, "light holy angel anh sang spark star");
            case DARK -> addSearchTerms(collector, "dark void shadow bong toi sculk ominous");
        }

    }

    /**
     * Used for the "theme:" prefix. It matches by substring against this theme's word list only,
     * not against tags or the particle key.
     */
    private boolean themeMatchesSearch(ParticleTheme theme, String token) {
        Set<String> terms = new LinkedHashSet<>();
        this.appendThemeSearchTerms(terms, theme);
        return terms.stream().anyMatch((term) -> term.contains(token));
    }

    /**
     * Returns the theme of the first preset, in getPresets order, that has an effect with this
     * particle key (ignoring case). If none has, it returns the localized word for none.
     */
    private String nearestPresetTheme(String particleKey) {
        for(PresetDefinition preset : this.plugin.getPresetService().getPresets()) {
            boolean match = preset.effects().stream().anyMatch((effect) -> effect.particleKey().equalsIgnoreCase(particleKey));
            if (match) {
                return preset.theme();
            }
        }

        return this.text("không có", "none");
    }

    /**
     * Plain substring test, so short tokens such as "end" or "ash" also match inside longer keys.
     */
    private boolean containsAny(String source, String... tokens) {
        for(String token : tokens) {
            if (source.contains(token)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Language key "vn" (any case) selects the Vietnamese strings; any other key selects English.
     */
    private boolean vietnamese() {
        return this.plugin.getLanguageManager().getLanguageKey().equalsIgnoreCase("vn");
    }

    private String title(String vietnameseTitle, String englishTitle) {
        return this.vietnamese() ? vietnameseTitle : englishTitle;
    }

    private String text(String vietnameseText, String englishText) {
        return this.vietnamese() ? vietnameseText : englishText;
    }

    /**
     * Players with the bypass or admin permission skip the cooldown. The configured seconds are
     * turned into milliseconds, and negative values are clamped to 0. The wait shown is rounded up
     * and is at least 1: 1200 ms remaining shows 2 seconds, and 0 ms shows 1.
     */
    private boolean consumeBuilderCooldown(Player player) {
        if (!player.hasPermission("moreeffect.bypass.cooldown") && !player.hasPermission("moreeffect.admin")) {
            long cooldownMillis = Math.max(0L, this.plugin.getSourceConfig().getLong("cooldown.effect-change-seconds", 0L) * 1000L);
            if (this.plugin.getCooldownService().consume(player.getUniqueId(), "effect-edit", cooldownMillis)) {
                return true;
            } else {
                long remainingMillis = this.plugin.getCooldownService().remaining(player.getUniqueId(), "effect-edit", cooldownMillis);
                long seconds = Math.max(1L, (long)Math.ceil(remainingMillis / 1000.0));
                this.plugin.getLanguageManager().send(player, "general.cooldown", Map.of("%seconds%", String.valueOf(seconds)));
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Each theme holds a color code, names in both languages, a filler pane and a set of icons for
     * its particles.
     */
    private enum ParticleTheme {
        FIRE("&6", "Hỏa", "Fire", Material.ORANGE_STAINED_GLASS_PANE, new Material[]{Material.FIRE_CHARGE, Material.MAGMA_CREAM, Material.BLAZE_POWDER, Material.CAMPFIRE}),
        WATER("&b", "Thủy", "Water", Material.LIGHT_BLUE_STAINED_GLASS_PANE, new Material[]{Material.PRISMARINE_CRYSTALS, Material.HEART_OF_THE_SEA, Material.NAUTILUS_SHELL, Material.KELP}),
        ARCANE("&d", "Ma Pháp", "Arcane", Material.PURPLE_STAINED_GLASS_PANE, new Material[]{Material.AMETHYST_SHARD, Material.ENDER_EYE, Material.ENCHANTED_BOOK, Material.CHORUS_FRUIT}),
        NATURE("&a", "Tự Nhiên", "Nature", Material.LIME_STAINED_GLASS_PANE, new Material[]{Material.LIME_DYE, Material.SPORE_BLOSSOM, Material.MOSS_BLOCK, Material.SLIME_BALL}),
        LIGHT("&e", "Ánh Sáng", "Light", Material.YELLOW_STAINED_GLASS_PANE, new Material[]{Material.NETHER_STAR, Material.SEA_LANTERN, Material.GLOWSTONE_DUST, Material.END_ROD}),
        DARK("&8", "Bóng Tối", "Dark", Material.GRAY_STAINED_GLASS_PANE, new Material[]{Material.ECHO_SHARD, Material.SCULK, Material.WITHER_ROSE, Material.BLACK_DYE});

        private final String colorCode;
        private final String vietnameseName;
        private final String englishName;
        private final Material fillerMaterial;
        private final Material[] icons;

        ParticleTheme(String colorCode, String vietnameseName, String englishName, Material fillerMaterial, Material[] icons) {
            this.colorCode = colorCode;
            this.vietnameseName = vietnameseName;
            this.englishName = englishName;
            this.fillerMaterial = fillerMaterial;
            this.icons = icons;
        }

        private String displayName(boolean vietnamese) {
            return vietnamese ? this.vietnameseName : this.englishName;
        }

        /**
         * floorMod keeps the index non-negative even for a negative hashCode, so each key always
         * gets the same icon. For example, hash −3 with four icons gives index 1.
         */
        private Material iconForParticle(String particle) {
            return this.icons[Math.floorMod(particle.hashCode(), icons.length)];
        }
    }

    /**
     * The builder's apply target, switched between the two values by cycleTarget.
     */
    private enum BuilderTargetMode {
        ITEM,
        PLAYER;
    }

    /**
     * Mutable settings for one player's builder session. The int fields are indexes into the
     * static option arrays and into EffectShape.values(), and every cycle method wraps back to 0.
     */
    private static final class BuilderState {
        private final String particleKey;
        private final String query;
        private final int previousPage;
        private int shapeIndex;
        private int sizeIndex;
        private int heightIndex;
        private int amountIndex;
        private int colorIndex;
        private BuilderTargetMode targetMode;
        private HandSelection handSelection;

        /**
         * Indexes left at 0 give the first shape, size 0.5, height "center" and the default color.
         * The target starts as ITEM and the hand as MAIN.
         */
        private BuilderState(String particleKey, String query, int previousPage, int amountIndex) {
            this.particleKey = particleKey;
            this.query = query;
            this.previousPage = previousPage;
            this.amountIndex = amountIndex;
            this.targetMode = BuilderTargetMode.ITEM;
            this.handSelection = HandSelection.MAIN;
        }

        /**
         * Picks the first amount option at or above the configured default, which itself is at
         * least 1. The default 18 gives index 2, and 20 rounds up to 24 at index 3. A value above
         * 48 finds no option and stays at index 0, which is 8. The hand is copied from the
         * player's profile.
         */
        static BuilderState defaultState(String particleKey, String query, int previousPage, MoreeffectPlugin plugin, Player player) {
            int defaultAmount = Math.max(1, plugin.getSourceConfig().getInt("particle.default-amount", 18));
            int amountIndex = 0;

            for(int index = 0; index < AMOUNT_OPTIONS.length; ++index) {
                if (AMOUNT_OPTIONS[index] >= defaultAmount) {
                    amountIndex = index;
                    break;
                }
            }

            BuilderState state = new BuilderState(particleKey, query, previousPage, amountIndex);
            state.handSelection = plugin.getPlayerDataManager().getProfile(player).getSelectedHand();
            return state;
        }

        String particleKey() {
            return this.particleKey;
        }

        String query() {
            return this.query;
        }

        int previousPage() {
            return this.previousPage;
        }

        BuilderTargetMode targetMode() {
            return this.targetMode;
        }

        HandSelection handSelection() {
            return this.handSelection;
        }

        /**
         * Steps through the EffectShape constants in declaration order.
         */
        void cycleShape() {
            this.shapeIndex = (this.shapeIndex + 1) % EffectShape.values().length;
        }

        void cycleSize() {
            this.sizeIndex = (this.sizeIndex + 1) % SIZE_OPTIONS.length;
        }

        void cycleHeight() {
            this.heightIndex = (this.heightIndex + 1) % HEIGHT_OPTIONS.length;
        }

        void cycleAmount() {
            this.amountIndex = (this.amountIndex + 1) % AMOUNT_OPTIONS.length;
        }

        void cycleTarget() {
            this.targetMode = this.targetMode == BuilderTargetMode.ITEM ? BuilderTargetMode.PLAYER : BuilderTargetMode.ITEM;
        }

        void cycleHand() {
            this.handSelection = this.handSelection == HandSelection.MAIN ? HandSelection.OFF : HandSelection.MAIN;
        }

        /**
         * Does nothing for particles without color support. Since the key never changes, their
         * colorIndex stays 0, the default entry.
         */
        void cycleColor() {
            if (this.supportsColor()) {
                this.colorIndex = (this.colorIndex + 1) % COLOR_OPTIONS.length;
            }
        }

        EffectShape shape() {
            return EffectShape.values()[this.shapeIndex];
        }

        double size() {
            return SIZE_OPTIONS[this.sizeIndex];
        }

        String height() {
            return HEIGHT_OPTIONS[this.heightIndex];
        }

        int amount() {
            return AMOUNT_OPTIONS[this.amountIndex];
        }

        boolean supportsColor() {
            return ParticleDataFactory.supportsColor(this.particleKey);
        }

        ColorOption colorOption() {
            return COLOR_OPTIONS[this.colorIndex];
        }

        String colorHex() {
            return this.colorOption().hexCode();
        }

        /**
         * The id is supplied by the caller. The color is null whenever the default entry is
         * selected.
         */
        EffectDefinition buildEffect(int id) {
            return new EffectDefinition(id, this.particleKey, this.shape(), this.size(), this.height(), this.amount(), this.colorOption().color());
        }
    }

    /**
     * One palette entry. The label shows the name followed by the hex code in dark gray; for entry
     * 0 that code is "default".
     */
    private record ColorOption(String hexCode, EffectColor color, String vietnameseName, String englishName) {
        String displayName(boolean vietnamese) {
            String name = vietnamese ? this.vietnameseName : this.englishName;
            return name + " &8(" + this.hexCode + "&8)";
        }
    }
}
