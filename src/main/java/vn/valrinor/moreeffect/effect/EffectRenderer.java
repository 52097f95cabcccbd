/*
 * Draws particle effects around online players on a repeating scheduler task and scales how many
 * particles it sends to server load. Each run computes one density multiplier from TPS and player
 * count. It then gathers each owner's effects from their profile, held items and active previews.
 * Public effects go to players in the owner's world who pass distance, preference, line-of-sight
 * and distance checks; previews go only to the owner. The last TPS, multiplier, reason and TPS
 * source are kept in fields for the getters.
 */
package vn.valrinor.moreeffect.effect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import vn.valrinor.moreeffect.MoreeffectPlugin;
import vn.valrinor.moreeffect.data.PlayerProfile;

public final class EffectRenderer {
    private final MoreeffectPlugin plugin;
    /**
     * Particle keys already reported as needing unsupported data; Set.add returns false on
     * repeats, so each key is logged at most once while this renderer exists.
     */
    private final Set<String> warnedParticles = new HashSet<>();
    private BukkitTask task;
    /**
     * Counts render runs, not server ticks, so with an interval of 5 it advances once every 5
     * ticks; geometry building uses it to animate.
     */
    private long animationTick;
    private double lastMeasuredTps = 20.0D;
    private double lastDensityMultiplier = 1.0D;
    private String lastPerformanceReason = "normal";
    private String lastTpsSource = "fallback";

    public EffectRenderer(MoreeffectPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Stopping first keeps a restart from leaving two timers running. An interval of 0 or less is
     * raised to 1, and the first run has no delay.
     */
    public void start() {
        stop();
        int interval = Math.max(1, plugin.getSourceConfig().getInt("particle.interval-ticks", 5));
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::renderTick, 0L, interval);
    }

    public void stop() {
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
    }

    private void renderTick() {
        animationTick++;
        // Settings are re-read on every run, so config changes apply without restarting the task.
        boolean animated = plugin.getSourceConfig().getBoolean("particle.animate-effects", false);
        double viewDistance = plugin.getSourceConfig().getDouble("particle.view-distance", 32.0D);
        double viewDistanceSquared = viewDistance * viewDistance;
        double densityMultiplier = resolveDensityMultiplier();

        for (Player owner : Bukkit.getOnlinePlayers()) {
            if (!owner.isOnline() || owner.isDead()) {
                continue;
            }

            PlayerProfile ownerProfile = plugin.getPlayerDataManager().getProfile(owner);
            List<EffectDefinition> previewEffects = new ArrayList<>(plugin.getPreviewManager().getActiveEffects(owner));
            // Owners with self effects off and nothing being previewed are skipped before any held
            // items are read.
            if (!ownerProfile.isSelfEffectEnabled() && previewEffects.isEmpty()) {
                continue;
            }

            List<EffectDefinition> publicEffects = new ArrayList<>();
            if (ownerProfile.isSelfEffectEnabled()) {
                publicEffects.addAll(ownerProfile.getEffects());
                // Reading held items goes through item inspection, which can rewrite an item's
                // stored effect data when live auto-repair is on, so rendering may modify held
                // items.
                publicEffects.addAll(plugin.getItemEffectService().getEffects(owner.getInventory().getItemInMainHand()));
                publicEffects.addAll(plugin.getItemEffectService().getEffects(owner.getInventory().getItemInOffHand()));
            }

            if (publicEffects.isEmpty() && previewEffects.isEmpty()) {
                continue;
            }

            // The anchor is the vehicle when riding with vehicle follow on; it is both the drawing
            // origin and the line-of-sight target.
            Entity visibilityAnchor = resolveVisibilityAnchor(owner);
            Location ownerLocation = resolveEffectOrigin(owner, visibilityAnchor);
            // The viewer list is every player in the owner's world, owner included; with no public
            // effects this call draws nothing.
            renderEffectList(ownerLocation, visibilityAnchor, owner, owner.getWorld().getPlayers(), publicEffects, densityMultiplier,
                    viewDistanceSquared, animated, false);

            if (!previewEffects.isEmpty()) {
                // Previews reach only the owner, and passing true skips the distance, preference,
                // culling and distance-LOD checks.
                renderEffectList(ownerLocation, visibilityAnchor, owner, List.of(owner), previewEffects, densityMultiplier,
                        viewDistanceSquared, animated, true);
            }
        }
    }

    private void renderEffectList(Location ownerLocation, Entity visibilityAnchor, Player owner, List<Player> viewers, List<EffectDefinition> effects,
                                  double densityMultiplier, double viewDistanceSquared, boolean animated, boolean previewOnly) {
        for (EffectDefinition effectDefinition : effects) {
            Optional<Particle> particleOptional = ParticleCatalog.resolve(effectDefinition.particleKey());
            if (particleOptional.isEmpty()) {
                continue;
            }

            Particle particle = particleOptional.get();
            // Points are cached per normalized density within one effect, so viewers that land on
            // the same multiplier share one geometry build.
            Map<Double, List<Location>> cachedPoints = new HashMap<>();

            for (Player viewer : viewers) {
                // The owner always gets their own effects at the run's global density, skipping
                // every per-viewer filter below.
                boolean selfViewer = viewer.getUniqueId().equals(owner.getUniqueId());
                double viewerDistanceSquared = viewer.getLocation().distanceSquared(ownerLocation);
                // Compared squared to avoid a square root: with view distance 32, a viewer more
                // than 32 blocks away (over 1024) is skipped.
                if (!previewOnly && !selfViewer && viewerDistanceSquared > viewDistanceSquared) {
                    continue;
                }

                if (!previewOnly && !selfViewer && !plugin.getPlayerDataManager().getProfile(viewer).isViewOtherEffectsEnabled()) {
                    continue;
                }

                if (!previewOnly && !selfViewer && shouldCullForLineOfSight(viewer, visibilityAnchor)) {
                    continue;
                }

                double effectiveDensityMultiplier = densityMultiplier;
                if (!previewOnly && !selfViewer) {
                    // Example: global 0.50 times the mid factor 0.70 gives 0.35 for this viewer.
                    effectiveDensityMultiplier *= resolveDistanceLodMultiplier(viewerDistanceSquared, viewDistanceSquared);
                }

                double normalizedMultiplier = normalizeDensityMultiplier(effectiveDensityMultiplier);
                // The key is the clamped value, so 0.35 × 0.40 = 0.14 and a plain 0.15 both become
                // 0.15 and share one list.
                List<Location> points = cachedPoints.computeIfAbsent(normalizedMultiplier,
                        ignored -> EffectGeometry.buildPoints(ownerLocation, effectDefinition, animationTick, normalizedMultiplier, animated));
                for (Location point : points) {
                    boolean spawned = ParticleDataFactory.spawn(viewer, particle, point, effectDefinition);
                    if (!spawned && warnedParticles.add(effectDefinition.particleKey())) {
                        plugin.getLogger().warning("Particle " + effectDefinition.particleKey() + " needs unsupported data on this server build.");
                    }
                }
            }
        }
    }

    private Entity resolveVisibilityAnchor(Player owner) {
        if (isVehicleFollowEnabled() && owner.isInsideVehicle() && owner.getVehicle() != null) {
            return owner.getVehicle();
        }

        return owner;
    }

    private Location resolveEffectOrigin(Player owner, Entity visibilityAnchor) {
        // Effects are drawn at the anchor, which is the vehicle while riding when vehicle follow is enabled.
        return visibilityAnchor.getLocation().clone();
    }

    /**
     * Only applies to other players viewing public effects.
     */
    private boolean shouldCullForLineOfSight(Player viewer, Entity visibilityAnchor) {
        return isLineOfSightCullingEnabled() && !viewer.hasLineOfSight(visibilityAnchor);
    }

    /**
     * The two ratios are ordered and clamped into [0, 1], so swapped values such as mid 0.8 and
     * far 0.3 act as mid 0.3 and far 0.8. With defaults and view distance 32, a viewer 20 blocks
     * away has ratio sqrt(400/1024) = 0.625, which is at least 0.45 but below 0.72, so 0.70
     * applies. A view distance of zero or less returns 1 and avoids dividing by zero.
     */
    private double resolveDistanceLodMultiplier(double viewerDistanceSquared, double viewDistanceSquared) {
        if (!isDistanceLodEnabled() || viewDistanceSquared <= 0.0D) {
            return 1.0D;
        }

        double midRatio = plugin.getSourceConfig().getDouble("performance.distance-lod-mid-ratio", 0.45D);
        double farRatio = plugin.getSourceConfig().getDouble("performance.distance-lod-far-ratio", 0.72D);
        double resolvedMidRatio = Math.max(0.0D, Math.min(1.0D, Math.min(midRatio, farRatio)));
        double resolvedFarRatio = Math.max(resolvedMidRatio, Math.min(1.0D, Math.max(midRatio, farRatio)));
        double distanceRatio = Math.sqrt(viewerDistanceSquared / viewDistanceSquared);

        if (distanceRatio >= resolvedFarRatio) {
            return plugin.getSourceConfig().getDouble("performance.distance-lod-far-multiplier", 0.40D);
        }

        if (distanceRatio >= resolvedMidRatio) {
            return plugin.getSourceConfig().getDouble("performance.distance-lod-mid-multiplier", 0.70D);
        }

        return 1.0D;
    }

    /**
     * Keeps density within [0.15, 1], so a viewer never gets fewer than 15% of the points.
     */
    private double normalizeDensityMultiplier(double densityMultiplier) {
        return Math.max(0.15D, Math.min(1.0D, densityMultiplier));
    }

    /**
     * Severe TPS is checked first, then low TPS, then player count, so low TPS wins over a crowded
     * server. With defaults, TPS 17 gives 0.50 and reason "tps"; TPS 20 with 12 or more players
     * gives 0.75 and reason "online". TPS is measured even when scaling is off, so the getters
     * stay current.
     */
    private double resolveDensityMultiplier() {
        boolean autoEnabled = plugin.getSourceConfig().getBoolean("performance.auto-enabled", true);
        lastMeasuredTps = resolveServerTps();
        if (!autoEnabled) {
            lastDensityMultiplier = 1.0D;
            lastPerformanceReason = "disabled";
            return 1.0D;
        }

        double tpsThreshold = plugin.getSourceConfig().getDouble("performance.tps-threshold", 18.5D);
        double severeTpsThreshold = plugin.getSourceConfig().getDouble("performance.severe-tps-threshold", 16.0D);
        double tpsMultiplier = plugin.getSourceConfig().getDouble("performance.tps-density-multiplier",
                plugin.getSourceConfig().getDouble("performance.density-multiplier", 0.50D));
        double severeMultiplier = plugin.getSourceConfig().getDouble("performance.severe-density-multiplier", 0.35D);
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        int threshold = Math.max(1, plugin.getSourceConfig().getInt("performance.online-player-threshold", 12));
        double onlineMultiplier = plugin.getSourceConfig().getDouble("performance.online-density-multiplier", 0.75D);

        double multiplier = 1.0D;
        lastPerformanceReason = "normal";
        if (lastMeasuredTps <= severeTpsThreshold) {
            multiplier = severeMultiplier;
            lastPerformanceReason = "severe_tps";
        } else if (lastMeasuredTps <= tpsThreshold) {
            multiplier = tpsMultiplier;
            lastPerformanceReason = "tps";
        } else if (onlinePlayers >= threshold) {
            multiplier = onlineMultiplier;
            lastPerformanceReason = "online";
        }

        lastDensityMultiplier = Math.max(0.15D, Math.min(1.0D, multiplier));
        return lastDensityMultiplier;
    }

    /**
     * These getters return values from the latest run; before the first run they hold 20 TPS, 1.0,
     * "normal" and "fallback".
     */
    public double getLastMeasuredTps() {
        return lastMeasuredTps;
    }

    public double getLastDensityMultiplier() {
        return lastDensityMultiplier;
    }

    public String getLastPerformanceReason() {
        return lastPerformanceReason;
    }

    public String getLastTpsSource() {
        return lastTpsSource;
    }

    public boolean isVehicleFollowEnabled() {
        return plugin.getSourceConfig().getBoolean("particle.follow-vehicle", true);
    }

    public boolean isLineOfSightCullingEnabled() {
        return plugin.getSourceConfig().getBoolean("performance.line-of-sight-culling", true);
    }

    public boolean isDistanceLodEnabled() {
        return plugin.getSourceConfig().getBoolean("performance.distance-lod-enabled", true);
    }

    /**
     * Reads the first element of the server's TPS array by reflection, first from a public getTPS
     * method and then from a public recentTps field, and records which worked. If neither yields a
     * non-empty double array, 20 is used with source "fallback".
     */
    private double resolveServerTps() {
        try {
            Method method = Bukkit.getServer().getClass().getMethod("getTPS");
            Object value = method.invoke(Bukkit.getServer());
            if (value instanceof double[] tpsValues && tpsValues.length > 0) {
                lastTpsSource = "method";
                return sanitizeTps(tpsValues[0]);
            }
        } catch (ReflectiveOperationException ignored) {
            // Fall through to field reflection and then a safe default.
        }

        try {
            Field field = Bukkit.getServer().getClass().getField("recentTps");
            Object value = field.get(Bukkit.getServer());
            if (value instanceof double[] tpsValues && tpsValues.length > 0) {
                lastTpsSource = "field";
                return sanitizeTps(tpsValues[0]);
            }
        } catch (ReflectiveOperationException ignored) {
            // Some server implementations do not expose TPS at all.
        }

        lastTpsSource = "fallback";
        return 20.0D;
    }

    /**
     * Non-finite readings become 20, and others are clamped to [0, 20], so 20.3 becomes 20.
     */
    private double sanitizeTps(double rawTps) {
        if (Double.isNaN(rawTps) || Double.isInfinite(rawTps)) {
            return 20.0D;
        }

        return Math.max(0.0D, Math.min(20.0D, rawTps));
    }
}
