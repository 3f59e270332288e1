/*
 * Plugin entry point that builds every manager in a fixed order and exposes them through getters
 * to the rest of the plug-in. onEnable makes the config and message managers first and loads
 * claims and player data. It then hooks Towny, registers four listeners and three commands, starts
 * the minute-long claim-block accrual timer and, when PlaceholderAPI is present, its expansion.
 * onDisable writes claims and player data back and removes any shown claim outlines. reloadPlugin
 * rereads only configuration and messages, leaving loaded claims and player data as they are.
 */
package com.valnorel;

import com.valnorel.commands.ClaimCommand;
import com.valnorel.commands.ReloadCommand;
import com.valnorel.commands.UnstuckCommand;
import com.valnorel.config.ConfigManager;
import com.valnorel.gui.TerritoryNotificationGUI;
import com.valnorel.hooks.PlaceholderAPIExpansion;
import com.valnorel.hooks.TownyHook;
import com.valnorel.listeners.GUIListener;
import com.valnorel.listeners.ProtectionListener;
import com.valnorel.listeners.ToolListener;
import com.valnorel.listeners.VisualizationListener;
import com.valnorel.managers.ClaimManager;
import com.valnorel.managers.ClaimRenameManager;
import com.valnorel.managers.MessageManager;
import com.valnorel.managers.PlayerDataManager;
import com.valnorel.managers.TerritoryNotificationManager;
import com.valnorel.managers.TrustManager;
import com.valnorel.tasks.ClaimBlockAccrualTask;
import com.valnorel.visualization.ClaimVisualizer;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class of ValnoRel: creates the managers, hooks, listeners, commands and tasks and joins
 * them.
 */
public class ValnoRel extends JavaPlugin {

    /**
     * One minute in ticks; each accrual run counts as one minute of playtime.
     */
    private static final long ACCRUAL_PERIOD_TICKS = 1200L;

    /**
     * Set first thing in onEnable, so MessageUtil can reach the managers.
     */
    private static ValnoRel instance;

    private ConfigManager configManager;
    private MessageManager messageManager;
    private ClaimManager claimManager;
    private PlayerDataManager playerDataManager;
    private TrustManager trustManager;
    private TownyHook townyHook;
    private ClaimRenameManager claimRenameManager;
    private TerritoryNotificationManager territoryNotificationManager;
    private TerritoryNotificationGUI territoryNotificationGUI;

    @Override
    public void onEnable() {
        instance = this;

        // Writes config.yml from the jar on first start; ConfigManager reads it from here on.
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        messageManager = new MessageManager(this);

        claimManager = new ClaimManager(this);
        // Claims are loaded before any listener or command is registered, so no event or command
        // handled by this plug-in runs before they are in memory; the banner's claim count reads
        // what was loaded here.
        claimManager.loadClaims();
        playerDataManager = new PlayerDataManager(this);
        // Player data is loaded up front, alongside the claims, and written back by saveAllData in
        // onDisable.
        playerDataManager.loadAllData();
        trustManager = new TrustManager(this);

        townyHook = new TownyHook(this);
        // initialize decides whether the hook is active; the banner reads the outcome through
        // isEnabled.
        townyHook.initialize();

        claimRenameManager = new ClaimRenameManager(this);
        territoryNotificationManager = new TerritoryNotificationManager(this);
        // Registers its own click handler, so exactly one is made.
        territoryNotificationGUI = new TerritoryNotificationGUI(this);

        PluginManager pluginManager = getServer().getPluginManager();
        pluginManager.registerEvents(new ProtectionListener(this), this);
        pluginManager.registerEvents(new ToolListener(this), this);
        pluginManager.registerEvents(new VisualizationListener(this), this);
        pluginManager.registerEvents(new GUIListener(this), this);

        ClaimCommand claimCommand = new ClaimCommand(this);
        // The claim, ulc and unstuck commands must be declared in plugin.yml, because getCommand
        // returns null for an undeclared name.
        getCommand("claim").setExecutor(claimCommand);
        getCommand("claim").setTabCompleter(claimCommand);
        // One instance serves as both executor and tab completer, as for claim.
        ReloadCommand ulcCommand = new ReloadCommand(this);
        getCommand("ulc").setExecutor(ulcCommand);
        getCommand("ulc").setTabCompleter(ulcCommand);
        getCommand("unstuck").setExecutor(new UnstuckCommand(this));

        // The first run comes one minute after enable, then one every minute; the task object is
        // not kept, so it stops only when Bukkit cancels the plug-in's tasks on disable.
        new ClaimBlockAccrualTask(this).runTaskTimer(this, ACCRUAL_PERIOD_TICKS, ACCRUAL_PERIOD_TICKS);

        // PlaceholderAPIExpansion is only loaded when PlaceholderAPI is there.
        boolean placeholderApi = pluginManager.getPlugin("PlaceholderAPI") != null;
        if (placeholderApi) {
            new PlaceholderAPIExpansion(this).register();
        }

        if (configManager.showStartupBanner()) {
            getLogger().info("==============================================");
            getLogger().info("  ValnoRel v" + getVersion());
            getLogger().info("  Claim mode     : " + configManager.getClaimMode().name());
            getLogger().info("  Language       : " + messageManager.getCurrentLanguage());
            getLogger().info("  Claims loaded  : " + claimManager.getTotalClaims());
            getLogger().info("  Towny          : " + (townyHook.isEnabled() ? "hooked" : "not hooked"));
            getLogger().info("  PlaceholderAPI : " + (placeholderApi ? "hooked" : "not found"));
            getLogger().info("==============================================");
        }
    }

    @Override
    public void onDisable() {
        // Null when onEnable stopped before creating them.
        if (claimManager != null) {
            claimManager.saveClaims();
        }
        if (playerDataManager != null) {
            playerDataManager.saveAllData();
        }
        // Called unconditionally, even when the managers above were never created, because it goes
        // through ClaimVisualizer statically rather than through a field.
        ClaimVisualizer.clearAllVisualizations();
    }

    /**
     * Rereads config.yml and the language files (/ulc reload and the admin GUI's reload button).
     */
    public void reloadPlugin() {
        // Config is reread before messages; claims, player data, listeners, commands and the
        // accrual task are left untouched.
        configManager.reload();
        messageManager.reloadMessages();
    }

    /**
     * Null until onEnable has started.
     */
    public static ValnoRel getInstance() {
        return instance;
    }

    public String getVersion() {
        return getDescription().getVersion();
    }

    /**
     * Read straight from getConfig on every call rather than through ConfigManager; false when the
     * key is absent.
     */
    public boolean isDebugMode() {
        return getConfig().getBoolean("advanced.debug", false);
    }

    /**
     * Logs only while advanced.debug is on.
     */
    public void debug(String message) {
        if (isDebugMode()) {
            getLogger().info("[Debug] " + message);
        }
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public ClaimManager getClaimManager() {
        return claimManager;
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    public TrustManager getTrustManager() {
        return trustManager;
    }

    public TownyHook getTownyHook() {
        return townyHook;
    }

    public ClaimRenameManager getClaimRenameManager() {
        return claimRenameManager;
    }

    public TerritoryNotificationManager getTerritoryNotificationManager() {
        return territoryNotificationManager;
    }

    public TerritoryNotificationGUI getTerritoryNotificationGUI() {
        return territoryNotificationGUI;
    }
}
