// Stand-in for the Paper API: who sends a command (an Adventure Audience, as in Paper).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    void sendMessage(String... messages);

    String getName();

    boolean hasPermission(String permission);

    boolean isOp();
}
