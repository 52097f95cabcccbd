/*
 * Normalizes a list of particle effects against the particle catalog and against the size and
 * amount limits in the source config. Each effect is resolved on its own and dropped if its
 * particle cannot be resolved; the survivors are then sorted by id and resequenced when their ids
 * are not exactly 1 to n. The result carries the cleaned list, counts of repaired and removed
 * effects and whether resequencing happened, and DoctorService turns these into issue totals.
 */
package vn.valrinor.moreeffect.doctor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.bukkit.Particle;

import vn.valrinor.moreeffect.MoreeffectPlugin;
import vn.valrinor.moreeffect.effect.EffectDefinition;
import vn.valrinor.moreeffect.effect.EffectHeights;
import vn.valrinor.moreeffect.effect.ParticleCatalog;
import vn.valrinor.moreeffect.effect.ParticleDataFactory;

public final class EffectDataSanitizer {

    private final MoreeffectPlugin plugin;

    public EffectDataSanitizer(MoreeffectPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * An effect counts as repaired when its sanitized form is not equal to the input. This check
     * runs before resequencing, so id changes from renumbering show up only in the resequenced
     * flag.
     */
    public SanitizedEffectList sanitizeEffects(List<EffectDefinition> originalEffects, String context) {
        List<EffectDefinition> sanitized = new ArrayList<>();
        int repairedEffects = 0;
        int removedEffects = 0;

        for (EffectDefinition effectDefinition : originalEffects) {
            Optional<EffectDefinition> resolved = sanitizeEffect(effectDefinition);
            if (resolved.isEmpty()) {
                removedEffects++;
                continue;
            }

            EffectDefinition sanitizedEffect = resolved.get();
            if (!sanitizedEffect.equals(effectDefinition)) {
                repairedEffects++;
            }
            sanitized.add(sanitizedEffect);
        }

        // Example: surviving ids 3 and 1 sort to 1, 3; the second position holds id 3 instead of
        // 2, so the list is resequenced.
        sanitized.sort(Comparator.comparingInt(EffectDefinition::id));
        boolean resequenced = needsResequence(sanitized);
        if (resequenced) {
            sanitized = EffectDefinition.resequence(sanitized);
        }

        return new SanitizedEffectList(context, List.copyOf(sanitized), repairedEffects, removedEffects, resequenced);
    }

    /**
     * The limits are re-read from config for each effect and floored at 0.1 and 1, so a bad config
     * value cannot make the range empty; size 50 under max-size 20 becomes 20, and amount 0
     * becomes 1. Color is kept only for particles that ParticleDataFactory reports as colorable.
     */
    private Optional<EffectDefinition> sanitizeEffect(EffectDefinition effectDefinition) {
        Optional<Particle> particleOptional = ParticleCatalog.resolve(effectDefinition.particleKey());
        if (particleOptional.isEmpty()) {
            return Optional.empty();
        }

        String particleKey = ParticleCatalog.canonicalKey(particleOptional.get());
        double maxSize = Math.max(0.1, plugin.getSourceConfig().getDouble("limits.max-size", 20.0));
        int maxAmount = Math.max(1, plugin.getSourceConfig().getInt("limits.max-amount", 80));

        double size = clamp(effectDefinition.size(), 0.1, maxSize);
        String heightToken = sanitizeHeight(effectDefinition.heightToken());
        int amount = (int) clamp(effectDefinition.amount(), 1, maxAmount);
        boolean supportsColor = ParticleDataFactory.supportsColor(particleKey);

        return Optional.of(new EffectDefinition(
                effectDefinition.id(),
                particleKey,
                effectDefinition.shape(),
                size,
                heightToken,
                amount,
                supportsColor ? effectDefinition.color() : null
        ));
    }

    /**
     * Invalid heights become center. The five named heights are kept in lowercase, and any other
     * valid token is parsed as a number and rewritten through formatDecimal.
     */
    private String sanitizeHeight(String rawHeight) {
        if (!EffectHeights.isValid(rawHeight)) {
            return "center";
        }

        String normalized = rawHeight.toLowerCase();
        return switch (normalized) {
            case "center", "head", "leg", "top", "bottom" -> normalized;
            default -> EffectDefinition.formatDecimal(Double.parseDouble(normalized));
        };
    }

    private boolean needsResequence(List<EffectDefinition> effects) {
        for (int index = 0; index < effects.size(); index++) {
            if (effects.get(index).id() != index + 1) {
                return true;
            }
        }
        return false;
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public record SanitizedEffectList(String context,
                                      List<EffectDefinition> effects,
                                      int repairedEffects,
                                      int removedEffects,
                                      boolean resequenced) {

        public boolean hasChanges() {
            return repairedEffects > 0 || removedEffects > 0 || resequenced;
        }

        /**
         * Resequencing adds a single issue no matter how many ids moved.
         */
        public int issueCount() {
            return repairedEffects + removedEffects + (resequenced ? 1 : 0);
        }
    }
}
