// Stand-in server: turns one typed console line into what a player or the server does.
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class Console {
    static final String HELP = String.join("\n",
            "join <player> [world x y z]        a player joins (at spawn by default)",
            "quit <player>                      a player leaves",
            "op <player> | deop <player>        make or unmake an operator",
            "perm <player> <permission> [true|false]   grant (or deny) a permission",
            "/<command ...>                     the console runs a command",
            "cmd <player> /<command ...>        a player runs a command",
            "tab <player|console> /<partial>    tab completion of a command line",
            "tp <player> <x> <y> <z> [world]    teleport (no move event)",
            "move <player> <x> <y> <z> [world]  walk there (move event)",
            "hold <player> <material>           put an item in the hotbar and select it",
            "offhand <player> <material>        put an item in the off hand",
            "rightclick <player> [x y z]        right-click a block, or the air",
            "leftclick <player> [x y z]         left-click a block, or the air",
            "break <player> <x> <y> <z>         break a block",
            "place <player> <x> <y> <z> <material>   place a block",
            "bucket <player> empty|fill <x> <y> <z>  empty the held bucket / fill an empty one",
            "setblock <x> <y> <z> <material> [world] change a block directly",
            "flow <x1> <y1> <z1> <x2> <y2> <z2> [world] a fluid flows from one block to another",
            "spawn <entity type> <x> <y> <z> [world]  spawn a mob or animal, named #n",
            "damage <attacker> <victim> [amount]      a player or #n hits a player or #n",
            "shoot <shooter> <victim> [amount]        an arrow from a player or #n",
            "explode <x> <y> <z> [radius] [world]     an explosion",
            "click <player> <slot> [left|right|shift|shift-right]  click a slot of the open inventory",
            "inv <player>                       list the open inventory's slots",
            "chat <player> <message>            a player chats",
            "tick [n]                           let n ticks pass (20 = 1 second)",
            "stop                               stop the server (plug-ins save their data)");

    private final StandInServer server;

    Console(StandInServer server) {
        this.server = server;
    }

    private void say(String text) {
        server.print("> " + text);
    }

    private StandInPlayer player(String name) {
        StandInPlayer p = (StandInPlayer) server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No online player " + name);
        return p;
    }

    private Entity entity(String ref) {
        if (ref.startsWith("#")) {
            Entity e = server.getEntity(Integer.parseInt(ref.substring(1)));
            if (e == null) throw new IllegalArgumentException("No entity " + ref);
            return e;
        }
        return player(ref);
    }

    private World world(String[] w, int index, World fallback) {
        if (w.length <= index) return fallback;
        World world = server.getWorld(w[index]);
        if (world == null) throw new IllegalArgumentException("No world " + w[index]);
        return world;
    }

    private Block block(World world, String[] w, int at) {
        return world.getBlockAt(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]));
    }

    private Location location(World world, String[] w, int at) {
        return new Location(world, Double.parseDouble(w[at]), Double.parseDouble(w[at + 1]), Double.parseDouble(w[at + 2]));
    }

    private static String rest(String[] w, int from) {
        return String.join(" ", Arrays.copyOfRange(w, from, w.length));
    }

    private static Material material(String name) {
        return Material.valueOf(name.toUpperCase(Locale.ROOT));
    }

    private void result(String what, boolean allowed) {
        say(what + (allowed ? ": done" : ": cancelled"));
    }

    void handle(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        // Only lines with a leading slash become commands here, while a Paper console runs any
        // typed line as a command, with or without the slash.
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line);
            return;
        }
        String[] w = line.split("\\s+");
        World main = server.getWorld("world");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "help" -> {
                    say(HELP);
                    server.consoleUsages().values().forEach(this::say);
                }
                case "join" -> {
                    if (w.length >= 6) server.join(w[1], location(world(w, 2, main), w, 3));
                    else server.join(w[1]);
                }
                case "quit" -> server.quit(player(w[1]));
                case "op", "deop" -> {
                    server.setOp(w[1], w[0].equalsIgnoreCase("op"));
                    say((w[0].equalsIgnoreCase("op") ? "Made " : "Made not ") + w[1] + " a server operator");
                }
                case "perm" -> {
                    boolean value = w.length < 4 || Boolean.parseBoolean(w[3]);
                    server.setPermission(w[1], w[2], value);
                    say(w[1] + " " + w[2] + " = " + value);
                }
                case "cmd" -> server.dispatchCommand(player(w[1]), rest(w, 2));
                case "tab" -> {
                    String partial = line.substring(line.indexOf(w[1]) + w[1].length() + 1);
                    List<String> options = server.tabComplete(w[1].equalsIgnoreCase("console")
                            ? server.getConsoleSender() : player(w[1]), partial);
                    say("completions: " + options);
                }
                case "tp" -> {
                    StandInPlayer p = player(w[1]);
                    p.teleport(location(world(w, 5, p.getWorld()), w, 2));
                }
                case "move" -> {
                    StandInPlayer p = player(w[1]);
                    result("move", server.move(p, location(world(w, 5, p.getWorld()), w, 2)));
                }
                case "hold" -> server.hold(player(w[1]), material(w[2]));
                case "offhand" -> player(w[1]).getInventory().setItemInOffHand(new ItemStack(material(w[2])));
                case "rightclick", "leftclick" -> {
                    StandInPlayer p = player(w[1]);
                    Block b = w.length >= 5 ? block(p.getWorld(), w, 2) : null;
                    result(w[0], server.interact(p, w[0].equalsIgnoreCase("rightclick"), b));
                }
                case "break" -> {
                    StandInPlayer p = player(w[1]);
                    result("break", server.breakBlock(p, block(p.getWorld(), w, 2)));
                }
                case "place" -> {
                    StandInPlayer p = player(w[1]);
                    result("place", server.placeBlock(p, block(p.getWorld(), w, 2), material(w[5])));
                }
                case "bucket" -> {
                    StandInPlayer p = player(w[1]);
                    Block b = block(p.getWorld(), w, 3);
                    result("bucket " + w[2], w[2].equalsIgnoreCase("fill") ? server.fillBucket(p, b) : server.emptyBucket(p, b));
                }
                case "setblock" -> block(world(w, 5, main), w, 1).setType(material(w[4]));
                case "flow" -> {
                    World world = world(w, 7, main);
                    result("flow", server.flow(block(world, w, 1), block(world, w, 4)));
                }
                case "spawn" -> {
                    StandInEntity e = server.spawn(EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)),
                            location(world(w, 5, main), w, 2));
                    say("spawned " + e.getType() + " #" + e.getNumber());
                }
                case "damage" -> result("damage", server.damage(entity(w[1]), entity(w[2]),
                        w.length > 3 ? Double.parseDouble(w[3]) : 2.0));
                case "shoot" -> result("shoot", server.shoot((org.bukkit.projectiles.ProjectileSource) entity(w[1]),
                        entity(w[2]), w.length > 3 ? Double.parseDouble(w[3]) : 2.0));
                case "explode" -> {
                    int destroyed = server.explode(location(world(w, 5, main), w, 1), w.length > 4 ? Integer.parseInt(w[4]) : 3);
                    say("explosion destroyed " + destroyed + " blocks");
                }
                case "click" -> {
                    ClickType type = switch (w.length > 3 ? w[3].toLowerCase(Locale.ROOT) : "left") {
                        case "right" -> ClickType.RIGHT;
                        case "shift", "shift-left" -> ClickType.SHIFT_LEFT;
                        case "shift-right" -> ClickType.SHIFT_RIGHT;
                        default -> ClickType.LEFT;
                    };
                    server.click(player(w[1]), Integer.parseInt(w[2]), type);
                }
                case "inv" -> showInventory(player(w[1]));
                case "chat" -> server.chat(player(w[1]), rest(w, 2));
                // Time passes only through this line here, while a Paper server advances 20 ticks
                // a second on its own.
                case "tick" -> server.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                default -> {
                    Function<String[], String> handler = server.consoleLine(w[0]);
                    if (handler == null) {
                        say("Unknown line; type help");
                        return;
                    }
                    String answer = handler.apply(Arrays.copyOfRange(w, 1, w.length));
                    if (answer != null) say(answer);
                }
            }
        } catch (RuntimeException e) {
            say("error: " + e.getMessage());
        }
    }

    private void showInventory(StandInPlayer p) {
        if (p.getOpenView() == null) {
            say(p.getName() + " has no inventory open");
            return;
        }
        Inventory inv = p.getOpenView().getTopInventory();
        say(StandInPlayer.plain(inv.title()) + " (" + inv.getSize() + " slots)");
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item == null) continue;
            StringBuilder text = new StringBuilder("slot " + slot + ": " + item.getType());
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) text.append(" \"").append(StandInPlayer.plain(meta.displayName())).append('"');
            if (meta != null && meta.hasLore()) {
                text.append(" [");
                text.append(String.join(" | ", meta.lore().stream().map(StandInPlayer::plain).toList()));
                text.append(']');
            }
            say(text.toString());
        }
    }
}
