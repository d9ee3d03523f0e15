// Stand-in for the Paper API: plugin.yml is missing or invalid.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {

    public InvalidDescriptionException(String message) {
        super(message);
    }
}
