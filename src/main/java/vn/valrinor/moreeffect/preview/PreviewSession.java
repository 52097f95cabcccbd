/*
 * Immutable preview snapshot: the effects are copied into an unmodifiable list, and the expiry is
 * an absolute epoch-millisecond time.
 */
package vn.valrinor.moreeffect.preview;

import java.util.List;

import vn.valrinor.moreeffect.effect.EffectDefinition;

public record PreviewSession(List<EffectDefinition> effects, long expiresAtMillis, String label) {

    public PreviewSession {
        effects = List.copyOf(effects);
    }

    public boolean isExpired(long currentTimeMillis) {
        return currentTimeMillis >= expiresAtMillis;
    }
}
