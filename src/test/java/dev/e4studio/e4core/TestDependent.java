/*
 * Acts as a dependent plug-in for the tests. onEnable takes the current core from E4CoreProvider
 * unless failOnEnable makes it throw, and both reload hooks append the core they receive to
 * hooked, so tests can see which core each hook got and in what order.
 */
package dev.e4studio.e4core;

import dev.e4studio.e4core.api.E4Core;
import dev.e4studio.e4core.api.E4CoreProvider;
import dev.e4studio.e4core.api.lifecycle.E4ManagedPlugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plug-in that depends on e4Core, as its authors write one.
 */
public class TestDependent extends JavaPlugin implements E4ManagedPlugin {

    /**
     * Static, so it also affects an instance enabled again during a reload.
     */
    static volatile boolean failOnEnable;
    E4Core core;
    final List<E4Core> hooked = new ArrayList<>();

    @Override
    public void onEnable() {
        if (failOnEnable) {
            throw new IllegalStateException("no arranca");
        }
        core = E4CoreProvider.require();
    }

    @Override
    public void beforeE4CoreReload(E4Core core) {
        hooked.add(core);
    }

    @Override
    public void afterE4CoreReload(E4Core core) {
        hooked.add(core);
    }
}
