package vn.valrinor.moreeffect.preset;

import java.util.List;

import vn.valrinor.moreeffect.effect.EffectDefinition;

/**
 * A named list of effects; builtin presets ship in presets.yml, the others are saved by users.
 */
public record PresetDefinition(String name, String description, boolean builtin, String theme, List<EffectDefinition> effects) {

    public PresetDefinition {
        // Immutable copy, so later changes to the caller's list do not reach the preset; a null
        // list or element throws.
        effects = List.copyOf(effects);
    }
}
