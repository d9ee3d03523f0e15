/*
 * Static holder for the current E4Core. It is set at the end of each runtime build and cleared on
 * disable.
 */
package dev.e4studio.e4core.api;

import java.util.Optional;

public final class E4CoreProvider {

    /**
     * volatile so that threads calling get or require see the latest set or clear.
     */
    private static volatile E4Core instance;

    private E4CoreProvider() {
    }

    public static void setInstance(E4Core core) {
        instance = core;
    }

    public static Optional<E4Core> get() {
        return Optional.ofNullable(instance);
    }

    public static E4Core require() {
        // Reading the field once means the null check and the return use the same value even if
        // clear runs in between.
        E4Core current = instance;
        if (current == null) {
            throw new IllegalStateException("e4Core is not loaded yet.");
        }
        return current;
    }

    public static void clear() {
        instance = null;
    }
}
