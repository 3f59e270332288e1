// Stand-in server: a plain host for Paper plug-ins (no game, no network): plug-in loading, commands,
// permissions, events, the scheduler, flat worlds and players, driven by the console or by tests.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server {
    private static StandInServer current;

    private final File root;
    private final Logger logger;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> known = new LinkedHashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Map<UUID, Map<String, Boolean>> grants = new HashMap<>();
    private final Map<UUID, PersistentDataContainer> playerData = new HashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<PluginClassLoader> loaders = new ArrayList<>();
    private final Map<Integer, StandInEntity> entities = new LinkedHashMap<>();
    private final Map<String, Function<String[], String>> consoleLines = new LinkedHashMap<>();
    private final Map<String, String> consoleUsages = new LinkedHashMap<>();
    private final List<String> output = new ArrayList<>();
    private final ConsoleSender console = new ConsoleSender(this);
    private Consumer<String> sink = line -> { };
    private int nextEntity = 1;

    private StandInServer(File root, Consumer<String> sink) {
        this.root = root;
        if (sink != null) this.sink = sink;
        this.logger = newLogger("Server", null);
        worlds.put("world", new World("world", Material.GRASS_BLOCK, Material.DIRT));
        worlds.put("world_nether", new World("world_nether", Material.NETHERRACK, Material.NETHERRACK));
        worlds.put("world_the_end", new World("world_the_end", Material.END_STONE, Material.END_STONE));
        loadUserCache();
        current = this;
        Bukkit.setServer(this);
    }

    /** The running server. */
    public static StandInServer get() {
        return current;
    }

    /**
     * Starts a server in root and enables the named plug-ins, found by their plugin.yml on the
     * class path (as tests run them). Plug-ins not named are not loaded.
     */
    public static StandInServer startFromClasspath(File root, String... pluginNames) {
        StandInServer server = new StandInServer(root, null);
        try {
            List<Candidate> found = new ArrayList<>();
            Set<String> wanted = new HashSet<>(Arrays.asList(pluginNames));
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            for (URL url : java.util.Collections.list(cl.getResources("plugin.yml"))) {
                PluginDescriptionFile description = server.readDescription(url);
                if (wanted.remove(description.getName())) {
                    found.add(new Candidate(description, url, cl));
                }
            }
            if (!wanted.isEmpty()) {
                throw new IllegalArgumentException("No plugin.yml on the class path for " + wanted);
            }
            server.enableAll(found);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /** Starts a server in root and enables every plug-in jar in root/plugins, printing to sink. */
    public static StandInServer startFromFolder(File root, Consumer<String> sink) throws IOException {
        StandInServer server = new StandInServer(root, sink);
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        List<Candidate> found = new ArrayList<>();
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                URL url = new URL("jar:" + jar.toURI().toURL() + "!/plugin.yml");
                PluginClassLoader loader = new PluginClassLoader(jar.toURI().toURL(),
                        StandInServer.class.getClassLoader(), server.loaders);
                server.loaders.add(loader);
                try {
                    found.add(new Candidate(server.readDescription(url), url, loader));
                } catch (IOException e) {
                    server.logger.severe("Could not load " + jar.getName() + ": " + e.getMessage());
                }
            }
        }
        server.enableAll(found);
        return server;
    }

    private record Candidate(PluginDescriptionFile description, URL pluginYml, ClassLoader loader) {
    }

    private PluginDescriptionFile readDescription(URL url) throws IOException {
        java.net.URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
            return new PluginDescriptionFile(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (org.bukkit.configuration.InvalidConfigurationException e) {
            throw new IOException("Invalid plugin.yml at " + url + ": " + e.getMessage(), e);
        }
    }

    /** Enables plug-ins after the ones they depend on or soft-depend on. */
    private void enableAll(List<Candidate> found) {
        List<Candidate> ordered = new ArrayList<>();
        List<Candidate> left = new ArrayList<>(found);
        while (!left.isEmpty()) {
            Candidate next = left.stream()
                    .filter(c -> left.stream().noneMatch(o -> o != c
                            && (c.description().getSoftDepend().contains(o.description().getName())
                            || c.description().getDepend().contains(o.description().getName()))))
                    .findFirst().orElse(left.get(0));
            left.remove(next);
            ordered.add(next);
        }
        for (Candidate c : ordered) {
            PluginDescriptionFile d = c.description();
            try {
                for (String dep : d.getDepend()) {
                    if (pluginManager.getPlugin(dep) == null) {
                        throw new IllegalStateException("Unknown dependency " + dep);
                    }
                }
                Class<?> main = Class.forName(d.getMain(), true, c.loader());
                JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
                File dataFolder = new File(new File(root, "plugins"), d.getName());
                plugin.init(this, d, dataFolder, c.pluginYml(), newLogger(d.getName(), d.getName()),
                        name -> commands.get(name.toLowerCase(Locale.ROOT)));
                registerCommands(plugin);
                pluginManager.addPlugin(plugin);
                plugins.add(plugin);
                logger.info("Enabling " + d.getFullName());
                plugin.setEnabled(true);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + d.getFullName(), t);
            }
        }
        logger.info("Done: " + plugins.size() + " plug-in(s) enabled");
    }

    private void registerCommands(JavaPlugin plugin) {
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(e.getKey(), plugin);
            Map<String, Object> spec = e.getValue();
            command.setDescription(String.valueOf(spec.getOrDefault("description", "")));
            command.setUsage(String.valueOf(spec.getOrDefault("usage", "")));
            Object permission = spec.get("permission");
            command.setPermission(permission == null ? null : permission.toString());
            List<String> aliases = new ArrayList<>();
            Object a = spec.get("aliases");
            if (a instanceof List<?> list) list.forEach(x -> aliases.add(String.valueOf(x)));
            else if (a != null) aliases.add(a.toString());
            command.setAliases(aliases);
            // Only the bare name and aliases become labels, not the plugin-prefixed form that
            // Paper also accepts; an alias already taken keeps the command that took it first.
            commands.put(e.getKey().toLowerCase(Locale.ROOT), command);
            for (String alias : aliases) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    /** Disables plug-ins in reverse order (they save their data), then stops the scheduler. */
    public void stop() {
        for (StandInPlayer player : new ArrayList<>(online.values())) {
            quit(player);
        }
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = plugins.get(i);
            logger.info("Disabling " + plugin.getDescription().getFullName());
            try {
                plugin.setEnabled(false);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
            }
            scheduler.cancelTasks(plugin);
            pluginManager.unregisterAll(plugin);
        }
        scheduler.shutdown();
        saveUserCache();
        for (PluginClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // closing is best effort
            }
        }
        if (current == this) current = null;
    }

    // ---------------------------------------------------------------- output and logging

    void print(String line) {
        synchronized (output) {
            output.add(line);
        }
        sink.accept(line);
    }

    /** Every line printed so far: what players were shown, console replies and the log. */
    public List<String> getOutput() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    private Logger newLogger(String name, String prefix) {
        Logger log = Logger.getLogger("standin." + name + "." + System.identityHashCode(this));
        log.setUseParentHandlers(false);
        for (Handler h : log.getHandlers()) log.removeHandler(h);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String text = (prefix == null ? "" : "[" + prefix + "] ") + record.getMessage();
                if (record.getThrown() != null) text += " (" + record.getThrown() + ")";
                print("[" + record.getLevel() + "] " + text);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    // ---------------------------------------------------------------- users, ops, permissions

    private File userCache() {
        return new File(root, "usercache.yml");
    }

    private void loadUserCache() {
        YamlConfiguration cache = YamlConfiguration.loadConfiguration(userCache());
        for (String key : cache.getKeys(false)) {
            UUID id = UUID.fromString(key);
            known.put(id, cache.getString(key + ".name"));
            if (cache.getBoolean(key + ".op")) ops.add(id);
        }
    }

    private void saveUserCache() {
        YamlConfiguration cache = new YamlConfiguration();
        for (Map.Entry<UUID, String> e : known.entrySet()) {
            cache.set(e.getKey() + ".name", e.getValue());
            cache.set(e.getKey() + ".op", ops.contains(e.getKey()));
        }
        try {
            cache.save(userCache());
        } catch (IOException e) {
            logger.warning("Could not save usercache.yml: " + e.getMessage());
        }
    }

    /** The offline-mode UUID of a name, as an offline Paper server gives it. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    boolean hasPlayed(UUID id) {
        return known.containsKey(id);
    }

    boolean isOp(UUID id) {
        return ops.contains(id);
    }

    public void setOp(String name, boolean op) {
        if (op) ops.add(uuidOf(name));
        else ops.remove(uuidOf(name));
    }

    /** Grants (or with false, denies) one permission to a player, whatever its default. */
    public void setPermission(String name, String permission, boolean value) {
        grants.computeIfAbsent(uuidOf(name), k -> new HashMap<>()).put(permission, value);
    }

    /** Per-player grants first, then the plugin.yml default; undeclared permissions go to operators. */
    boolean hasPermission(UUID id, String permission) {
        Boolean granted = grants.getOrDefault(id, Map.of()).get(permission);
        if (granted != null) return granted;
        String def = pluginManager.getPermissionDefault(permission);
        boolean op = ops.contains(id);
        if (def == null) return op;
        return switch (def.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    PersistentDataContainer dataOf(UUID id) {
        return playerData.computeIfAbsent(id, k -> new PersistentDataContainer());
    }

    // ---------------------------------------------------------------- Server

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A copy taken now, whereas Paper returns a live unmodifiable view that follows later
        // joins and quits.
        return List.copyOf(online.values());
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        // The first online player, in join order, whose name starts with the text wins; Bukkit
        // instead picks the match whose name is closest in length to the text.
        return online.values().stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(lower))
                .findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        for (Map.Entry<UUID, String> e : known.entrySet()) {
            if (name.equalsIgnoreCase(e.getValue())) return new StandInOfflinePlayer(this, e.getKey(), e.getValue());
        }
        return new StandInOfflinePlayer(this, uuidOf(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = online.get(id);
        return player != null ? player : new StandInOfflinePlayer(this, id, known.get(id));
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    // ---------------------------------------------------------------- commands

    private static String[] words(String line) {
        String trimmed = line.startsWith("/") ? line.substring(1) : line;
        return trimmed.split(" ", -1);
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = words(commandLine);
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (args.length == 1 && args[0].isEmpty()) args = new String[0];
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        CommandExecutor executor = command.getExecutor();
        if (executor == null && command.getPlugin() instanceof CommandExecutor own) executor = own;
        try {
            boolean ok = executor != null && executor.onCommand(sender, command, label, args);
            if (!ok && !command.getUsage().isEmpty()) {
                sender.sendMessage(command.getUsage().replace("<command>", label));
            }
            return ok;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in "
                    + command.getPlugin().getName(), t);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** Completes the last word of a command line; a null answer falls back to online player names. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = words(commandLine);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || words.length < 2) return List.of();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        TabCompleter completer = command.getTabCompleter();
        if (completer == null && command.getExecutor() instanceof TabCompleter own) completer = own;
        List<String> result = null;
        if (completer != null && (command.getPermission() == null || sender.hasPermission(command.getPermission()))) {
            result = completer.onTabComplete(sender, command, words[0], args);
        }
        if (result == null) {
            String last = args[args.length - 1].toLowerCase(Locale.ROOT);
            result = online.values().stream().map(Player::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).collect(Collectors.toList());
        }
        return result;
    }

    // ---------------------------------------------------------------- console lines of plug-ins

    /** Lets a plug-in add a console line: the handler gets the words after word and returns what to print. */
    public void registerConsoleLine(String word, String usage, Function<String[], String> handler) {
        consoleLines.put(word.toLowerCase(Locale.ROOT), handler);
        consoleUsages.put(word.toLowerCase(Locale.ROOT), usage);
    }

    Function<String[], String> consoleLine(String word) {
        return consoleLines.get(word.toLowerCase(Locale.ROOT));
    }

    Map<String, String> consoleUsages() {
        return consoleUsages;
    }

    /** Runs one console line as typed (see Console), and returns what it printed. */
    public List<String> runConsoleLine(String line) {
        int before = getOutput().size();
        new Console(this).handle(line);
        List<String> all = getOutput();
        return all.subList(before, all.size());
    }

    // ---------------------------------------------------------------- players

    /** A player joins at the main world's spawn. */
    public StandInPlayer join(String name) {
        return join(name, worlds.get("world").getSpawnLocation());
    }

    public StandInPlayer join(String name, Location location) {
        UUID id = uuidOf(name);
        if (online.containsKey(id)) return online.get(id);
        StandInPlayer player = new StandInPlayer(this, name, id, location);
        online.put(id, player);
        print("[server] " + name + " joined the game");
        // Only the join event fires, with no login events before it, and the fixed line above is
        // printed whatever join message a listener sets.
        pluginManager.callEvent(new PlayerJoinEvent(player));
        known.put(id, name);
        return player;
    }

    public void quit(Player player) {
        if (online.get(player.getUniqueId()) != player) return;
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        print("[server] " + player.getName() + " left the game");
    }

    /** Walks a player to a location; a cancelled move leaves the player where they were. */
    public boolean move(StandInPlayer player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to.clone());
        pluginManager.callEvent(event);
        if (event.isCancelled()) return false;
        player.setLocation(event.getTo());
        return true;
    }

    /**
     * Puts an item in a hotbar slot (the first holding that material, else the first empty one) and
     * selects that slot, as a player scrolling to it would.
     */
    public void hold(StandInPlayer player, Material material) {
        PlayerInventory inv = player.getInventory();
        int slot = -1;
        for (int i = 0; i < 9 && slot < 0; i++) {
            if (inv.getItem(i) != null && inv.getItem(i).getType() == material) slot = i;
        }
        for (int i = 0; i < 9 && slot < 0; i++) {
            if (inv.getItem(i) == null) slot = i;
        }
        if (slot < 0) slot = inv.getHeldItemSlot();
        inv.setItem(slot, material == Material.AIR ? null : new ItemStack(material));
        int previous = inv.getHeldItemSlot();
        if (previous != slot) {
            PlayerItemHeldEvent event = new PlayerItemHeldEvent(player, previous, slot);
            pluginManager.callEvent(event);
            if (event.isCancelled()) return;
        }
        inv.setHeldItemSlot(slot);
    }

    private ItemStack itemInHand(StandInPlayer player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        return item.getType() == Material.AIR ? null : item;
    }

    /** Right- or left-clicks a block (or the air when block is null); false when a listener cancelled it. */
    public boolean interact(StandInPlayer player, boolean right, Block block) {
        Action action = block == null ? (right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR)
                : (right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK);
        return call(new PlayerInteractEvent(player, action, itemInHand(player), block));
    }

    public boolean breakBlock(StandInPlayer player, Block block) {
        // No items drop and no drop event fires; the block just becomes air, unlike the game.
        if (!call(new BlockBreakEvent(block, player))) return false;
        block.setType(Material.AIR);
        return true;
    }

    public boolean placeBlock(StandInPlayer player, Block block, Material material) {
        // The event fires while the block still has its old type; in Paper the new block is
        // already in place when listeners run, and is put back on cancel.
        if (!call(new BlockPlaceEvent(block, player))) return false;
        block.setType(material);
        return true;
    }

    /** Empties the bucket in the player's hand into a block. */
    public boolean emptyBucket(StandInPlayer player, Block block) {
        Material bucket = player.getInventory().getItemInMainHand().getType();
        if (!call(new PlayerBucketEmptyEvent(player, block, bucket))) return false;
        block.setType(switch (bucket) {
            case LAVA_BUCKET -> Material.LAVA;
            case POWDER_SNOW_BUCKET -> Material.POWDER_SNOW;
            default -> Material.WATER;
        });
        player.getInventory().setItemInMainHand(new ItemStack(Material.BUCKET));
        return true;
    }

    /** Fills an empty bucket from a fluid block. */
    public boolean fillBucket(StandInPlayer player, Block block) {
        if (!call(new PlayerBucketFillEvent(player, block, Material.BUCKET))) return false;
        Material filled = switch (block.getType()) {
            case LAVA -> Material.LAVA_BUCKET;
            case POWDER_SNOW -> Material.POWDER_SNOW_BUCKET;
            default -> Material.WATER_BUCKET;
        };
        block.setType(Material.AIR);
        player.getInventory().setItemInMainHand(new ItemStack(filled));
        return true;
    }

    /** A fluid flows from one block into the next. */
    public boolean flow(Block from, Block to) {
        if (!call(new BlockFromToEvent(from, to))) return false;
        to.setType(from.getType());
        return true;
    }

    public StandInEntity spawn(EntityType type, Location location) {
        int number = nextEntity++;
        StandInEntity entity = new StandInEntity(this, type, UUID.randomUUID(), type.name(), location, number);
        entities.put(number, entity);
        return entity;
    }

    public StandInEntity getEntity(int number) {
        return entities.get(number);
    }

    /** One entity hits another; a cancelled hit does no harm. */
    public boolean damage(Entity damager, Entity victim, double amount) {
        // The victim loses the amount passed in, not the event's damage, so a listener that
        // changes the damage changes nothing here, unlike Paper.
        if (!call(new EntityDamageByEntityEvent(damager, victim, amount))) return false;
        ((StandInEntity) victim).damage(amount);
        if (victim instanceof StandInPlayer p) {
            p.show("damage", amount + " from " + damager.getName() + " (health " + p.getHealth() + ")");
        }
        return true;
    }

    /** Shoots an arrow from shooter at victim. */
    public boolean shoot(ProjectileSource shooter, Entity victim, double amount) {
        Location from = shooter instanceof Entity e ? e.getLocation() : victim.getLocation();
        // The arrow gets a number but is not kept in the entity list, and no launch or hit event
        // fires; only the damage event runs.
        StandInProjectile arrow = new StandInProjectile(this, EntityType.ARROW, from, shooter, nextEntity++);
        return damage(arrow, victim, amount);
    }

    /**
     * An explosion at a location: every non-air block within the radius is offered to listeners;
     * those left in the list are destroyed. Returns how many were destroyed.
     */
    public int explode(Location center, int radius) {
        List<Block> blocks = new ArrayList<>();
        World world = center.getWorld();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    // Blocks are chosen by a plain sphere test, not by the game's blast rays and
                    // block resistance: with radius 1 only the centre and its six face neighbours
                    // pass, since the other offsets give a squared distance of 2 or 3, above 1.
                    if (x * x + y * y + z * z > radius * radius) continue;
                    Block block = world.getBlockAt(center.getBlockX() + x, center.getBlockY() + y, center.getBlockZ() + z);
                    if (block.getType() != Material.AIR && block.getType() != Material.BEDROCK) blocks.add(block);
                }
            }
        }
        StandInEntity tnt = new StandInEntity(this, EntityType.TNT, UUID.randomUUID(), "TNT", center, nextEntity++);
        EntityExplodeEvent event = new EntityExplodeEvent(tnt, center, blocks);
        if (!call(event)) return 0;
        event.blockList().forEach(b -> b.setType(Material.AIR));
        return event.blockList().size();
    }

    /** Clicks a raw slot of the player's open view. */
    public boolean click(StandInPlayer player, int rawSlot, ClickType type) {
        InventoryView view = player.getOpenView();
        if (view == null) throw new IllegalStateException(player.getName() + " has no inventory open");
        // Only the event is raised; no item moves in the view, whether or not it is cancelled,
        // unlike a real click.
        return call(new InventoryClickEvent(view, rawSlot, type));
    }

    /**
     * A player chats: a line starting with / is a command; otherwise the chat event runs off the
     * main thread, as in Paper, and an uncancelled line is broadcast.
     */
    public boolean chat(StandInPlayer player, String message) {
        if (message.startsWith("/")) {
            // Goes straight to the command, without the PlayerCommandPreprocessEvent that Paper
            // calls first, so listeners of that event never see it.
            return dispatchCommand(player, message);
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message);
        CompletableFuture.runAsync(() -> pluginManager.callEvent(event)).join();
        if (event.isCancelled()) return false;
        // Every online player gets <name> message, so a format or recipient change a listener
        // makes to the event is ignored; only a changed message shows.
        for (StandInPlayer p : online.values()) {
            p.show("chat", "<" + player.getName() + "> " + event.getMessage());
        }
        return true;
    }

    /** Lets ticks pass: due tasks run, async work started before each tick is waited for. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    private boolean call(Event event) {
        pluginManager.callEvent(event);
        return !(event instanceof Cancellable c) || !c.isCancelled();
    }
}
