package com.valnorel.managers;

import com.valnorel.ValnoRel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * MessageManager - Multi-Language Support
 *
 * Supports: English (en), Indonesian (id), Spanish (es), German (de), French (fr), Portuguese (pt)
 * Language files are stored in the plugin data folder under: languages/messages_<lang>.yml
 *
 * API:
 *   getMessage(path)            - Get message from active language
 *   getMessage(path, placeholders) - Get message with placeholder replacements
 *   getComponent(path)          - Get as Adventure Component
 *   getComponent(path, ...)     - Get as Adventure Component with placeholders
 *   loadLanguage(code)          - Switch language at runtime
 *   reloadMessages()            - Re-read the language from config and reload its messages
 *   getCurrentLanguage()        - Get active language code
 *   getSupportedLanguages()     - Get list of supported language codes
 */
public class MessageManager {

    /**
     * Every lookup reads messagesConfig, which loadMessages replaces on each load. messagesFile
     * always points at the file that load actually reads.
     */
    private final ValnoRel plugin;
    private FileConfiguration messagesConfig;
    private File messagesFile;
    private String currentLanguage;
    /**
     * Holds raw templates per path before any placeholders are applied. It is cleared on every
     * load, so a language switch never serves strings from the previous file.
     */
    private final Map<String, String> messageCache = new HashMap<>();

    // Supported language codes
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList(
            "en", "id", "es", "de", "fr", "pt"
    );

    // Adventure serializer for Component support
    private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.legacyAmpersand();

    public MessageManager(ValnoRel plugin) {
        this.plugin = plugin;
        // The configured code is used here exactly as written, with no lowercasing and no support
        // check. loadMessages decides what happens when its file is missing.
        this.currentLanguage = plugin.getConfig().getString("language", "en");
        loadMessages();
    }

    /**
     * Load (or reload) messages based on the currently configured language
     */
    public void loadMessages() {
        // Clearing first drops templates cached from the previous language. Missing-key markers
        // are dropped too, so those keys are looked up again.
        messageCache.clear();

        // Ensure languages folder exists
        File langFolder = new File(plugin.getDataFolder(), "languages");
        if (!langFolder.exists()) {
            langFolder.mkdirs();
        }

        // Resolve language file
        messagesFile = new File(langFolder, "messages_" + currentLanguage + ".yml");

        // If language file doesn't exist, try to extract from jar or fall back to English
        if (!messagesFile.exists()) {
            // The support check only runs when the file is absent. An existing messages_<code>.yml
            // is loaded for any code, listed or not.
            if (SUPPORTED_LANGUAGES.contains(currentLanguage)) {
                // Try to copy from jar resources
                try {
                    // With replace=false an existing file is never overwritten, so server edits
                    // survive. Bukkit throws IllegalArgumentException when the jar has no such
                    // resource, and the catch below relies on that.
                    plugin.saveResource("languages/messages_" + currentLanguage + ".yml", false);
                    plugin.getLogger().info("Created language file: messages_" + currentLanguage + ".yml");
                } catch (IllegalArgumentException e) {
                    // Resource not found in jar, fall back to English
                    plugin.getLogger().warning("Could not extract language file for: " + currentLanguage);
                    // Switches currentLanguage to en as well, so loadDefaults then reads the
                    // English jar resource.
                    fallbackToEnglish(langFolder);
                }
            } else {
                plugin.getLogger().warning("Unsupported language '" + currentLanguage + "'. Falling back to English.");
                fallbackToEnglish(langFolder);
            }
        }

        // Load the language file
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

        // Load defaults from jar (embedded default language file)
        loadDefaults();

        // Logs the code after any fallback, so it shows en when the requested file could not be
        // produced.
        plugin.getLogger().info("Loaded messages for language: " + currentLanguage);
    }

    /**
     * Runtime language switch
     *
     * @param languageCode Language code (e.g., "en", "id", "es")
     * @return true if language was loaded successfully
     */
    public boolean loadLanguage(String languageCode) {
        // A null code throws NullPointerException here. Case and surrounding spaces are ignored,
        // so " DE " becomes "de".
        String code = languageCode.toLowerCase().trim();

        if (!SUPPORTED_LANGUAGES.contains(code)) {
            plugin.getLogger().warning("Attempted to load unsupported language: " + code);
            return false;
        }

        // Ensure language file exists (extract from jar if needed)
        File langFolder = new File(plugin.getDataFolder(), "languages");
        File targetFile = new File(langFolder, "messages_" + code + ".yml");

        // The file is produced before currentLanguage changes. A failed extraction therefore
        // returns false with the active language and config untouched.
        if (!targetFile.exists()) {
            try {
                plugin.saveResource("languages/messages_" + code + ".yml", false);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Language file not found in jar: messages_" + code + ".yml");
                return false;
            }
        }

        // Switch language
        this.currentLanguage = code;
        // Must run after currentLanguage is set, because loadMessages builds both the file name
        // and the jar defaults from it.
        loadMessages();

        // Update config
        plugin.getConfig().set("language", code);
        // Persisted only after a successful switch, so a reload or restart keeps this language.
        // saveConfig writes the whole plugin config, not just this key.
        plugin.saveConfig();

        plugin.getLogger().info("Language switched to: " + code);
        return true;
    }

    /**
     * Reload messages from disk, using the language currently set in config
     */
    public void reloadMessages() {
        // Also re-read language from config in case it changed
        String configLang = plugin.getConfig().getString("language", "en").toLowerCase().trim();
        // Unlike the constructor, an unlisted code silently becomes en here, before loadMessages
        // sees it.
        this.currentLanguage = SUPPORTED_LANGUAGES.contains(configLang) ? configLang : "en";
        loadMessages();
    }

    /**
     * Fallback to English language
     */
    private void fallbackToEnglish(File langFolder) {
        // Both fields are reassigned, so loadMessages continues with the English file and the
        // English defaults.
        currentLanguage = "en";
        messagesFile = new File(langFolder, "messages_en.yml");
        if (!messagesFile.exists()) {
            try {
                // Only extracted when absent; an existing English file is left as it is.
                plugin.saveResource("languages/messages_en.yml", false);
            } catch (IllegalArgumentException ex) {
                // English not in jar either - create from internal defaults
                createDefaultMessages();
            }
        }
    }

    /**
     * Create a default messages file from internal defaults (fallback)
     */
    private void createDefaultMessages() {
        try {
            if (!messagesFile.getParentFile().exists()) {
                messagesFile.getParentFile().mkdirs();
            }
            // createNewFile does nothing if the file already exists. The config is then loaded
            // from it, and the built-in strings are set over the loaded values before saving.
            messagesFile.createNewFile();
            messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
            setDefaultMessages();
            messagesConfig.save(messagesFile);
            plugin.getLogger().info("Created default messages file from built-in defaults.");
        } catch (IOException e) {
            // On failure nothing is written, but loadMessages still goes on to read messagesFile.
            plugin.getLogger().log(Level.SEVERE, "Could not create messages file!", e);
        }
    }

    /**
     * Load defaults from the embedded jar resource for the current language
     */
    private void loadDefaults() {
        // Defaults come from the jar copy for the active language, so keys absent from the
        // data-folder file still resolve through getString. When the jar lacks the resource, null
        // is returned and no defaults are set.
        InputStream defStream = plugin.getResource("languages/messages_" + currentLanguage + ".yml");
        if (defStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defStream, StandardCharsets.UTF_8)
            );
            messagesConfig.setDefaults(defConfig);
        }
    }

    /**
     * Get a message from the current language file
     *
     * @param path Message path in YAML file (e.g., "general.no-permission")
     * @return Raw message with color codes left unprocessed
     */
    public String getMessage(String path) {
        // Check cache first
        if (messageCache.containsKey(path)) {
            // Cached entries include missing-key markers, so a repeated missing path returns the
            // marker without a second warning.
            return messageCache.get(path);
        }

        String message = messagesConfig.getString(path);
        if (message == null) {
            // A missing key is logged once per load and replaced by a visible marker. For example,
            // path "claims.foo" yields "&c[Missing: claims.foo]".
            plugin.getLogger().warning("Missing message key: " + path);
            message = "&c[Missing: " + path + "]";
        }

        messageCache.put(path, message);
        return message;
    }

    /**
     * Get a message with placeholders replaced
     *
     * @param path Message path
     * @param placeholders Map of placeholder values (without % symbols)
     * @return Message with placeholders replaced
     */
    public String getMessage(String path, Map<String, String> placeholders) {
        // The cached template is never changed; placeholders are applied to a new string on every
        // call.
        String message = getMessage(path);
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // Plain text replacement of %key% in map iteration order. A value that itself
                // contains another %key% may be replaced again by a later entry, and a null value
                // throws NullPointerException. For example, {player=Steve} turns "%player% has
                // been untrusted." into "Steve has been untrusted."
                message = message.replace("%" + entry.getKey() + "%", entry.getValue());
            }
        }
        return message;
    }

    /**
     * Get a message as an Adventure Component
     *
     * @param path Message path
     * @return Component with legacy color codes deserialized
     */
    public Component getComponent(String path) {
        return SERIALIZER.deserialize(getMessage(path));
    }

    /**
     * Get a message as an Adventure Component with placeholders replaced
     *
     * @param path Message path
     * @param placeholders Map of placeholder values
     * @return Component with placeholders and legacy color codes deserialized
     */
    public Component getComponent(String path, Map<String, String> placeholders) {
        // Placeholders are filled before deserializing, so & codes inside substituted values
        // become formatting as well.
        return SERIALIZER.deserialize(getMessage(path, placeholders));
    }

    /**
     * Get the prefix message
     */
    public String getPrefix() {
        return getMessage("prefix");
    }

    /**
     * Get the prefix as an Adventure Component
     */
    public Component getPrefixComponent() {
        // Deserialized separately from the message it precedes, so its trailing &r does not carry
        // into the following component.
        return SERIALIZER.deserialize(getPrefix());
    }

    /**
     * Get the current active language code
     */
    public String getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * Get list of supported language codes
     */
    public List<String> getSupportedLanguages() {
        // Returns the shared fixed-size list. add or remove throws UnsupportedOperationException,
        // while set changes it for every caller.
        return SUPPORTED_LANGUAGES;
    }

    /**
     * Set default messages programmatically (fallback built-in defaults)
     */
    private void setDefaultMessages() {
        // General
        messagesConfig.set("prefix", "&8[&6UltimateLandClaim&8]&r");
        // Only reached when no English file exists and the jar has none either, so these keys
        // become the whole file. A %name% token is only filled when callers pass a map entry with
        // that exact name.
        messagesConfig.set("general.no-permission", "&cYou don't have permission to do that!");
        messagesConfig.set("general.player-only", "&cThis command can only be used by players!");
        messagesConfig.set("general.reload-success", "&aConfiguration reloaded successfully!");
        messagesConfig.set("general.invalid-player", "&cPlayer not found!");
        messagesConfig.set("general.language-changed", "&aLanguage changed to: &e%language%");
        messagesConfig.set("general.language-list", "&eAvailable languages: &f%languages%");

        // Claims
        messagesConfig.set("claims.created", "&a✓ Claim created! &7Cost: &e%cost% blocks &7| Remaining: &b%remaining%");
        messagesConfig.set("claims.deleted", "&aClaim deleted! Refunded &e%refund% claim blocks.");
        // The \n is stored as a newline character inside one message; nothing here splits it into
        // separate lines.
        messagesConfig.set("claims.insufficient-blocks", "&c✗ Not enough claim blocks!\n&7Required: &e%required% &7| Available: &e%available%");
        messagesConfig.set("claims.overlap", "&cThis area overlaps with an existing claim!");
        messagesConfig.set("claims.too-small", "&cClaim too small! Minimum: &e%min% blocks");
        messagesConfig.set("claims.too-large", "&cClaim too large! Maximum: &e%max% blocks");
        messagesConfig.set("claims.not-in-claim", "&cYou must be standing in a claim!");
        messagesConfig.set("claims.not-your-claim", "&cYou don't own this claim!");
        messagesConfig.set("claims.worldguard-conflict", "&cYou cannot claim inside a WorldGuard region!");
        messagesConfig.set("claims.success", "&a✓ %message%");
        messagesConfig.set("claims.error", "&c✗ %message%");

        // Modes
        messagesConfig.set("modes.chunk-instructions", "&eRight-click with a Golden Shovel to claim the chunk you're standing in.");
        messagesConfig.set("modes.free-instructions", "&eRight-click with a Golden Shovel to select two corners.");
        messagesConfig.set("modes.corner-selected", "&a✓ Corner %number% selected at &e(%x%, %z%)");
        messagesConfig.set("modes.auto-unavailable", "&cAuto-claim only works in CHUNK mode!");

        // Trust
        messagesConfig.set("trust.added", "&a%player% now has %level% trust.");
        messagesConfig.set("trust.removed", "&a%player% has been untrusted.");
        messagesConfig.set("trust.invalid-level", "&cInvalid trust level! Use: ACCESS, CONTAINER, BUILD, MANAGER");
        messagesConfig.set("trust.already-trusted", "&c%player% already has this trust level!");
        messagesConfig.set("trust.not-trusted", "&c%player% is not trusted in this claim.");
        messagesConfig.set("trust.cannot-trust-self", "&cYou cannot trust yourself!");

        // Protection
        messagesConfig.set("protection.no-permission", "&cYou don't have permission to do that here!");
        messagesConfig.set("protection.pvp-disabled", "&cPvP is disabled in claims!");
        messagesConfig.set("protection.explosions-disabled", "&cExplosions are disabled in this claim!");

        // Claim Info
        messagesConfig.set("info.claim-header", "&6&l━━━━━ Claim Info ━━━━━");
        messagesConfig.set("info.claim-owner", "&7Owner: &f%owner%");
        messagesConfig.set("info.claim-area", "&7Area: &f%area% blocks");
        messagesConfig.set("info.claim-trusted", "&7Trusted Players: &f%count%");
        messagesConfig.set("info.claim-location", "&7Location: &f%x1%, %z1% &7to &f%x2%, %z2%");
        messagesConfig.set("info.blocks-header", "&b&l━━━━━ Claim Blocks ━━━━━");
        messagesConfig.set("info.blocks-total", "&7Total: &f%total%");
        messagesConfig.set("info.blocks-used", "&7Used: &f%used%");
        messagesConfig.set("info.blocks-available", "&7Available: &a%available%");
        messagesConfig.set("info.blocks-bonus", "&7Bonus: &e%bonus%");

        // Unstuck
        messagesConfig.set("unstuck.success", "&aTeleported to safety!");
        messagesConfig.set("unstuck.not-in-claim", "&cYou're not inside a claim!");
        messagesConfig.set("unstuck.own-claim", "&cYou can't unstuck from your own claim!");
        messagesConfig.set("unstuck.no-safe-location", "&cCouldn't find a safe location nearby!");
        messagesConfig.set("unstuck.cooldown", "&cPlease wait %seconds% seconds before using unstuck again!");

        // Tool
        messagesConfig.set("tool.received", "&aYou received a claim tool!");
        messagesConfig.set("tool.inspect-mode", "&eClick a block to inspect claim information.");

        // List
        messagesConfig.set("list.header", "&6&l━━━━━ Your Claims ━━━━━");
        messagesConfig.set("list.claim-entry", "&7%number%. &f%world% &7at &e(%x%, %z%) &7- &b%area% blocks");
        messagesConfig.set("list.no-claims", "&7You don't have any claims yet.");
        messagesConfig.set("list.footer", "&7Total: &f%total% claims &7| &f%used%&7/&f%available% blocks used");

        // Admin
        messagesConfig.set("admin.claim-deleted", "&a&l[Admin] &7Deleted claim of &f%player%");
        messagesConfig.set("admin.claim-deleted-refund", "&7Refunded &e%refund% &7claim blocks.");
        messagesConfig.set("admin.all-claims-deleted", "&a&l[Admin] &7Deleted &c%count% &7claims of &f%player%");
        messagesConfig.set("admin.total-refund", "&7Total refund: &e%refund% &7claim blocks.");
        messagesConfig.set("admin.panel-opened", "&a&l[Admin] &7Opened admin panel.");
        messagesConfig.set("admin.no-claims", "&c%player% has no claims!");
        messagesConfig.set("admin.invalid-claim-number", "&cInvalid claim number! %player% has %count% claims.");

        // Admin Player Management
        messagesConfig.set("admin-player.blocks-set", "&a&l[Admin] &7Set &f%player%&7's claim blocks: &c%old% &7→ &b%new%");
        messagesConfig.set("admin-player.blocks-added", "&a&l[Admin] &7Added &b+%amount% &7claim blocks to &f%player%&7. Total: &b%total%");
        messagesConfig.set("admin-player.blocks-removed", "&c&l[Admin] &7Removed &c-%amount% &7claim blocks from &f%player%&7. Total: &b%total%");
        messagesConfig.set("admin-player.blocks-reset", "&a&l[Admin] &7Reset &f%player%&7's claim blocks to default: &b%default%");
        messagesConfig.set("admin-player.blocks-info", "&6&l[Admin] &7Claim blocks for &f%player%&7: Total &b%total% &7| Used &c%used% &7| Available &a%available%");
        messagesConfig.set("admin-player.claims-deleted", "&a&l[Admin] &7Deleted &c%count% &7claims of &f%player%&7. Refunded &e%refund% &7blocks.");
        messagesConfig.set("admin-player.no-claims", "&c&l[Admin] &f%player% &7has no claims!");
        messagesConfig.set("admin-player.gui-opened", "&a&l[Admin] &7Opened player panel for &f%player%");
        messagesConfig.set("admin-player.input-prompt-blocks", "&e&l[Admin] &7Type the exact claim block amount for &f%player%&7:");
        messagesConfig.set("admin-player.input-cancel", "&7[Admin] Input cancelled.");
        messagesConfig.set("admin-player.input-expired", "&c[Admin] Input session expired. Please try again.");
        messagesConfig.set("admin-player.input-invalid", "&c[Admin] Invalid number: &f%input%");
        messagesConfig.set("admin-player.target-blocks-set", "&e&l[Admin] &7Your claim blocks were set to &b%amount% &7by an admin.");
        messagesConfig.set("admin-player.target-blocks-added", "&a&l[Admin] &7An admin gave you &b+%amount% &7claim blocks. Total: &b%total%");
        messagesConfig.set("admin-player.target-blocks-removed", "&c&l[Admin] &7An admin removed &c-%amount% &7claim blocks. Total: &b%total%");
        messagesConfig.set("admin-player.target-claims-deleted", "&c&l[Admin] &7An admin deleted all your claims.");
        messagesConfig.set("admin-player.target-blocks-reset", "&e&l[Admin] &7Your claim blocks were reset to default: &b%default%");
    }
}
