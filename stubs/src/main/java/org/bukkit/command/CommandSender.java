// Stand-in for the Paper API: whoever runs a command; messages are adventure Components.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    boolean hasPermission(String permission);

    @Override
    void sendMessage(Component message);
}
