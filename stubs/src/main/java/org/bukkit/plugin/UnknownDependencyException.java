// Stand-in for the Paper API: a plug-in named in depend is not loaded.
package org.bukkit.plugin;

public class UnknownDependencyException extends RuntimeException {

    public UnknownDependencyException(String message) {
        super(message);
    }
}
