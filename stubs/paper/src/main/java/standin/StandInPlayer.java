// Stand-in server: an online player; everything the player is shown is recorded as plain text lines.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;

public class StandInPlayer extends StandInEntity implements Player {
    private static final Pattern CODES = Pattern.compile("§[0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);

    private final PlayerInventory inventory = new PlayerInventory(null);
    private final List<String> shown = Collections.synchronizedList(new ArrayList<>());
    private InventoryView view;
    private int particles;

    StandInPlayer(StandInServer server, String name, UUID uuid, Location location) {
        super(server, EntityType.PLAYER, uuid, name, location, 0);
    }

    /** Drops section-sign colour codes, as a player would only see the colours. */
    public static String plain(String text) {
        return text == null ? "null" : CODES.matcher(text).replaceAll("");
    }

    public static String plain(Component component) {
        return component == null ? "" : plain(LegacyComponentSerializer.legacySection().serialize(component));
    }

    void show(String kind, String text) {
        String line = kind + ": " + text;
        shown.add(line);
        server.print("[" + getName() + "] " + line);
    }

    /** Every line this player has been shown since joining (or the last clear), e.g. "chat: ...". */
    public List<String> getShown() {
        synchronized (shown) {
            return new ArrayList<>(shown);
        }
    }

    public void clearShown() {
        shown.clear();
        particles = 0;
    }

    void clearParticles() {
        particles = 0;
    }

    /** How many particles this player has been sent. */
    public int getParticleCount() {
        return particles;
    }

    // ---- CommandSender and Audience ----

    @Override
    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n", -1)) {
            show("chat", plain(line));
        }
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) sendMessage(message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(LegacyComponentSerializer.legacySection().serialize(message));
    }

    @Override
    public void showTitle(Title title) {
        show("title", plain(title.title()) + " | subtitle: " + plain(title.subtitle()));
    }

    @Override
    public void sendActionBar(Component message) {
        show("actionbar", plain(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(getUniqueId(), permission);
    }

    @Override
    public boolean isOp() {
        return server.isOp(getUniqueId());
    }

    // ---- OfflinePlayer ----

    @Override
    public boolean isOnline() {
        return server.getPlayer(getUniqueId()) == this;
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.hasPlayed(getUniqueId());
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    // ---- Player ----

    @Override
    public boolean teleport(Location target) {
        // No PlayerTeleportEvent is called, so the move cannot be cancelled and this always
        // returns true; Paper calls that event and returns false when it is cancelled.
        super.teleport(target);
        show("teleport", target.getWorld().getName() + " " + target.getBlockX() + " " + target.getBlockY() + " "
                + target.getBlockZ());
        return true;
    }

    /** Moves without telling the player, for walking. */
    void setLocation(Location target) {
        this.location = target.clone();
    }

    @Override
    public void sendBlockChange(Location loc, BlockData data) {
        show("block-change", loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ() + " " + data.getMaterial());
    }

    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        // Particles are only counted, not recorded as shown lines; a count of 0 counts as one, as
        // the game then shows a single particle.
        particles += Math.max(1, count);
    }

    @Override
    public void spawnParticle(Particle particle, Location loc, int count) {
        particles += Math.max(1, count);
    }

    @Override
    public void playSound(Location loc, Sound sound, float volume, float pitch) {
        show("sound", sound + " " + volume + " " + pitch);
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        // Only a shown line is recorded and the player keeps no active effect, whereas Paper
        // applies the effect.
        show("effect", effect.getType().getName() + " " + effect.getAmplifier() + " " + effect.getDuration() + " ticks");
        return true;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return server.dataOf(getUniqueId());
    }

    /**
     * Writes nothing, unlike Paper, which saves the player's data to disk here.
     */
    @Override
    public void saveData() {
    }

    // ---- HumanEntity ----

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        if (view != null) {
            closeView();
        }
        // No InventoryOpenEvent is called before the view opens, so no listener can cancel it,
        // unlike Paper.
        view = new InventoryView(top, inventory, this);
        show("inventory", plain(top.title()));
        return view;
    }

    /** The open inventory view, or null when only the player's own inventory is open. */
    public InventoryView getOpenView() {
        return view;
    }

    private void closeView() {
        InventoryView closing = view;
        view = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }

    @Override
    public void closeInventory() {
        if (view != null) {
            closeView();
            show("inventory", "closed");
        }
    }
}
