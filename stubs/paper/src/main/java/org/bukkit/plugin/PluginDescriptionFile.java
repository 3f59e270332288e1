// Stand-in for the Paper API: the contents of a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> authors;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(String yaml) throws InvalidConfigurationException {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(yaml);
        this.name = config.getString("name");
        this.main = config.getString("main");
        if (name == null || main == null) {
            // Bukkit reports a plugin.yml that lacks these with InvalidDescriptionException
            // instead.
            throw new InvalidConfigurationException("plugin.yml needs name and main", null);
        }
        // A missing version becomes an empty string here, while Bukkit rejects a plugin.yml that
        // has no version.
        this.version = config.getString("version", "");
        this.authors = new ArrayList<>(config.getStringList("authors"));
        if (config.isString("author")) authors.add(0, config.getString("author"));
        this.depend = config.getStringList("depend");
        this.softDepend = config.getStringList("softdepend");
        ConfigurationSection cmds = config.getConfigurationSection("commands");
        if (cmds != null) {
            for (String cmd : cmds.getKeys(false)) {
                ConfigurationSection c = cmds.getConfigurationSection(cmd);
                commands.put(cmd, c == null ? new LinkedHashMap<>() : c.getValues(false));
            }
        }
        // Read as plain YAML: a permission's name holds dots that a configuration path would split.
        Object perms = new Yaml().<Map<String, Object>>load(yaml).get("permissions");
        if (perms instanceof Map<?, ?> declared) {
            // A permission with no default gets op here, while Bukkit first falls back to the
            // plugin.yml's default-permission key, which itself defaults to op.
            declared.forEach((perm, body) -> permissionDefaults.put(String.valueOf(perm),
                    body instanceof Map<?, ?> b && b.get("default") != null ? String.valueOf(b.get("default")) : "op"));
        }
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** Each declared permission with its default: true, false, op or not op. */
    public Map<String, String> getPermissionDefaults() {
        return permissionDefaults;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
