/*
 * Optional hooks with empty defaults that run around an e4Core reload and receive the core.
 */
package dev.e4studio.e4core.api.lifecycle;

import dev.e4studio.e4core.api.E4Core;

public interface E4ManagedPlugin {
    default void beforeE4CoreReload(E4Core core) {
    }

    default void afterE4CoreReload(E4Core core) {
    }
}
