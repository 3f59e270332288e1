package com.valnorel;

import com.valnorel.models.Claim;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the stand-in server in a fresh folder with ValnoRel (and any stand-in plug-ins a test
 * names) loaded from the class path by its plugin.yml, and stops it after each test.
 */
public abstract class ServerTest {
    @TempDir
    protected Path dir;
    protected StandInServer server;
    protected ValnoRel plugin;
    protected World world;

    protected void start(String... otherPlugins) {
        String[] names = new String[otherPlugins.length + 1];
        names[0] = "ValnoRel";
        System.arraycopy(otherPlugins, 0, names, 1, otherPlugins.length);
        server = StandInServer.startFromClasspath(dir.toFile(), names);
        plugin = (ValnoRel) Bukkit.getPluginManager().getPlugin("ValnoRel");
        world = server.getWorld("world");
    }

    @AfterEach
    void stopServer() {
        if (server != null && StandInServer.get() == server) {
            server.stop();
        }
        // Every message key a job reads must be in the language files.
        if (server != null) {
            assertTrue(server.getOutput().stream().noneMatch(l -> l.contains("Missing message key")),
                    () -> String.join("\n", server.getOutput()));
        }
    }

    /** Restarts the server in the same folder, as an owner stopping and starting it would. */
    protected void restart(String... otherPlugins) {
        server.stop();
        start(otherPlugins);
    }

    protected StandInPlayer join(String name) {
        return server.join(name);
    }

    protected StandInPlayer join(String name, int x, int z) {
        return server.join(name, new Location(world, x + 0.5, World.GROUND_Y + 1, z + 0.5));
    }

    protected void console(String command) {
        server.dispatchCommand(server.getConsoleSender(), command);
    }

    protected void run(StandInPlayer player, String command) {
        server.dispatchCommand(player, command);
    }

    /** Everything the player was shown, one line each. */
    protected static String shown(StandInPlayer player) {
        return String.join("\n", player.getShown());
    }

    protected static void assertShown(StandInPlayer player, String text) {
        assertTrue(shown(player).contains(text), () -> "expected '" + text + "' in:\n" + shown(player));
    }

    protected static List<String> lines(StandInPlayer player, String kind) {
        return player.getShown().stream().filter(l -> l.startsWith(kind + ": "))
                .map(l -> l.substring(kind.length() + 2)).collect(Collectors.toList());
    }

    /** The holder of the player's open GUI, or null when none is open. */
    protected static InventoryHolder gui(StandInPlayer player) {
        return player.getOpenView() == null ? null : player.getOpenView().getTopInventory().getHolder();
    }

    /** The plain name and lore of a slot of the player's open GUI, one line each ("" if empty). */
    protected static String slot(StandInPlayer player, int slot) {
        ItemStack item = player.getOpenView().getTopInventory().getItem(slot);
        if (item == null || item.getItemMeta() == null) return "";
        StringBuilder text = new StringBuilder(StandInPlayer.plain(item.getItemMeta().displayName()));
        if (item.getItemMeta().lore() != null) {
            item.getItemMeta().lore().forEach(line -> text.append('\n').append(StandInPlayer.plain(line)));
        }
        return text.toString();
    }

    protected void giveBlocks(StandInPlayer player, int amount) {
        plugin.getPlayerDataManager().getPlayerData(player.getUniqueId()).setClaimBlocks(amount);
    }

    /** Claims with a golden shovel where the player stands (CHUNK mode), returning the claim there. */
    protected Claim claimHere(StandInPlayer player) {
        server.hold(player, Material.GOLDEN_SHOVEL);
        server.interact(player, true, null);
        server.tick(1);
        return plugin.getClaimManager().getClaimAt(player.getLocation());
    }

    protected Location at(int x, int z) {
        return new Location(world, x + 0.5, World.GROUND_Y + 1, z + 0.5);
    }
}
