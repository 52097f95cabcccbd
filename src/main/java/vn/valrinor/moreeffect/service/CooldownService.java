/*
 * Tracks cooldowns per player and key as absolute expiry times in one concurrent map. The map key
 * is the UUID and the key joined by a colon. consume() starts a new cooldown only when none is
 * running.
 */
package vn.valrinor.moreeffect.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CooldownService {

    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();

    public long remaining(UUID uniqueId, String key, long cooldownMillis) {
        long now = System.currentTimeMillis();
        long expiresAt = cooldowns.getOrDefault(composeKey(uniqueId, key), 0L);
        // An unknown key defaults to 0, and a past expiry is clamped, so both give 0 remaining.
        return Math.max(0L, expiresAt - now);
    }

    public boolean consume(UUID uniqueId, String key, long cooldownMillis) {
        // A non-positive cooldown always passes and records nothing.
        if (cooldownMillis <= 0L) {
            return true;
        }
        long remaining = remaining(uniqueId, key, cooldownMillis);
        if (remaining > 0L) {
            return false;
        }
        cooldowns.put(composeKey(uniqueId, key), System.currentTimeMillis() + cooldownMillis);
        return true;
    }

    private String composeKey(UUID uniqueId, String key) {
        return uniqueId + ":" + key;
    }
}
