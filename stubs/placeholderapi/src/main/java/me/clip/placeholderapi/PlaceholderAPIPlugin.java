// Stand-in for the PlaceholderAPI plug-in's main class: a console line that fills in placeholders.
package me.clip.placeholderapi;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * Registers the console line {@code papi <player> <text...>}, which prints the text with its
 * placeholders filled in for the named player, online or offline.
 */
public class PlaceholderAPIPlugin extends JavaPlugin {

    private static final String USAGE = "papi <player> <text...>";

    @Override
    public void onEnable() {
        PlaceholderAPI.clearExpansions();
        StandInServer.get().registerConsoleLine("papi", USAGE, this::runPapiLine);
    }

    private String runPapiLine(String[] args) {
        if (args.length < 2) return "Usage: " + USAGE;
        OfflinePlayer player = Bukkit.getOfflinePlayer(args[0]);
        return PlaceholderAPI.setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
    }
}
