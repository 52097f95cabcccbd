package vn.valrinor.moreeffect.effect;

import java.util.Set;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;

/**
 * Builds the data a particle needs from an effect and spawns it for one viewer. Dust, dust colour
 * transition and trail take the effect's colour; the few other data types it can build get a
 * fixed value, and particles needing anything else cannot be spawned by the plugin.
 */
public final class ParticleDataFactory {
    /**
     * Only particles whose data type is in this set report colour support, and so take the
     * effect's colour.
     */
    private static final Set<Class<?>> COLOR_DATA_TYPES = Set.of(Particle.DustOptions.class, Particle.DustTransition.class, Particle.Trail.class);
    /**
     * Void means the particle takes no data; buildData returns null for it.
     */
    private static final Set<Class<?>> BUILDABLE_DATA_TYPES = Set.of(Void.class, Particle.DustOptions.class, Particle.DustTransition.class,
            Particle.Trail.class, Color.class, Float.class, Integer.class);
    /**
     * Used when an effect on a colour-capable particle has no colour of its own.
     */
    private static final EffectColor DEFAULT_COLOR = new EffectColor(255, 255, 255);
    private static final float DUST_SIZE = 1.0F;
    private static final int TRAIL_DURATION_TICKS = 20;

    private ParticleDataFactory() {
    }

    public static boolean supportsColor(String particleName) {
        // A name the catalog cannot resolve counts as false here and in the two lookups below,
        // rather than failing.
        return ParticleCatalog.resolve(particleName).map(ParticleDataFactory::supportsColor).orElse(false);
    }

    public static boolean supportsColor(Particle particle) {
        return COLOR_DATA_TYPES.contains(particle.getDataType());
    }

    public static boolean requiresCustomData(String particleName) {
        return ParticleCatalog.resolve(particleName).map(ParticleDataFactory::requiresCustomData).orElse(false);
    }

    public static boolean requiresCustomData(Particle particle) {
        return particle.getDataType() != Void.class;
    }

    public static boolean supportsFactoryData(String particleName) {
        return ParticleCatalog.resolve(particleName).map(ParticleDataFactory::supportsFactoryData).orElse(false);
    }

    public static boolean supportsFactoryData(Particle particle) {
        return BUILDABLE_DATA_TYPES.contains(particle.getDataType());
    }

    /**
     * True when the spawn builds data for the particle rather than sending it bare.
     */
    public static boolean usesSpecialHandling(Particle particle) {
        // Void is excluded, so this is true only when buildData returns an actual value.
        return requiresCustomData(particle) && supportsFactoryData(particle);
    }

    public static String dataTypeName(Particle particle) {
        return particle.getDataType().getSimpleName();
    }

    /**
     * Sends one particle at the point to the viewer alone; false, without spawning, when the
     * particle needs data this factory cannot build.
     */
    public static boolean spawn(Player viewer, Particle particle, Location point, EffectDefinition effect) {
        // Checked before building, because buildData returns null for any type it does not handle.
        if (!supportsFactoryData(particle)) {
            return false;
        }
        // Count 1 with no offset or speed, so each call shows a single particle at the point.
        viewer.spawnParticle(particle, point, 1, buildData(particle, point, effect));
        return true;
    }

    private static Object buildData(Particle particle, Location point, EffectDefinition effect) {
        // Worked out for every particle, even those that ignore it; an effect with no colour is
        // drawn white.
        EffectColor effectColor = effect.color() != null ? effect.color() : DEFAULT_COLOR;
        Color color = Color.fromRGB(effectColor.red(), effectColor.green(), effectColor.blue());
        Class<?> dataType = particle.getDataType();
        if (dataType == Particle.DustTransition.class) {
            // Fades from the effect colour to white, at the same size as plain dust.
            return new Particle.DustTransition(color, Color.fromRGB(255, 255, 255), DUST_SIZE);
        }
        if (dataType == Particle.DustOptions.class) {
            return new Particle.DustOptions(color, DUST_SIZE);
        }
        if (dataType == Particle.Trail.class) {
            // The trail targets the spawn point itself and lasts 20 ticks.
            return new Particle.Trail(point, color, TRAIL_DURATION_TICKS);
        }
        if (dataType == Color.class) {
            return color;
        }
        if (dataType == Float.class) {
            // Float and Integer particles get a fixed zero, not anything from the effect.
            return 0.0F;
        }
        if (dataType == Integer.class) {
            return 0;
        }
        // Reached for Void, whose particles are sent with null data.
        return null;
    }
}
