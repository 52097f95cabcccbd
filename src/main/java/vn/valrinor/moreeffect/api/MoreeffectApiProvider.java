/*
 * Static holder for the one API instance that other plugins look up. The volatile field makes a
 * value set by register or cleared by unregister on one thread visible to readers on other
 * threads.
 */
package vn.valrinor.moreeffect.api;

import java.util.Optional;

public final class MoreeffectApiProvider {

    private static volatile MoreeffectApi api;

    private MoreeffectApiProvider() {
    }

    public static Optional<MoreeffectApi> get() {
        return Optional.ofNullable(api);
    }

    public static MoreeffectApi require() {
        MoreeffectApi resolved = api;
        if (resolved == null) {
            throw new IllegalStateException("Moreeffect API is not available.");
        }
        return resolved;
    }

    public static void register(MoreeffectApi provided) {
        api = provided;
    }

    public static void unregister() {
        api = null;
    }
}
