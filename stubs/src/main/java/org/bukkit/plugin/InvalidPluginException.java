// Stand-in for the Paper API: the plug-in's main class could not be created.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {

    public InvalidPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
