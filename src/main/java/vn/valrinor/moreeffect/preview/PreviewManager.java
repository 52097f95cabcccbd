/*
 * Holds at most one timed effect preview per player, keyed by the player's UUID in a concurrent
 * map. preview() stores a session whose expiry is the configured number of seconds from now,
 * overwriting any session the player already had. getSession() is the one read path: it drops an
 * expired session when it is read, so expired entries stay in the map until read or cleared.
 */
package vn.valrinor.moreeffect.preview;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

import vn.valrinor.moreeffect.MoreeffectPlugin;
import vn.valrinor.moreeffect.effect.EffectDefinition;

public final class PreviewManager {

    private final MoreeffectPlugin plugin;
    private final Map<UUID, PreviewSession> previews = new ConcurrentHashMap<>();

    public PreviewManager(MoreeffectPlugin plugin) {
        this.plugin = plugin;
    }

    public void preview(Player player, List<EffectDefinition> effects, String label) {
        // The duration comes from config with a default of 10 and is clamped to at least 1, so 0
        // or -5 becomes a 1000 ms preview.
        long durationSeconds = Math.max(1L, plugin.getSourceConfig().getLong("preview.duration-seconds", 10L));
        previews.put(player.getUniqueId(), new PreviewSession(effects, System.currentTimeMillis() + durationSeconds * 1000L, label));
    }

    public void clear(Player player) {
        previews.remove(player.getUniqueId());
    }

    public List<EffectDefinition> getActiveEffects(Player player) {
        PreviewSession session = getSession(player);
        return session == null ? List.of() : session.effects();
    }

    /**
     * Returns null when there is no session or it has expired, and removes the expired entry.
     */
    public PreviewSession getSession(Player player) {
        PreviewSession session = previews.get(player.getUniqueId());
        if (session == null) {
            return null;
        }
        if (session.isExpired(System.currentTimeMillis())) {
            previews.remove(player.getUniqueId());
            return null;
        }
        return session;
    }

    public int getActivePreviewCount(Player player) {
        PreviewSession session = getSession(player);
        return session == null ? 0 : session.effects().size();
    }
}
