// Stand-in for the Bukkit server API: a configuration read from and written to YAML through snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);

    /** A missing or empty file gives an empty configuration. */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            Object data = file.exists() ? new Yaml().load(Files.readString(file.toPath())) : null;
            if (data instanceof Map) config.root = (Map<String, Object>) data;
        } catch (IOException e) {
            // Read failures throw here; Bukkit logs them and returns an empty configuration.
            throw new UncheckedIOException(e);
        }
        return config;
    }

    public void addDefault(String path, Object value) {
        // Getters ignore these until copyDefaults copies them; Bukkit's getters fall back to
        // defaults.
        defaults.put(path, value);
    }

    void copyDefaults() {
        defaults.forEach((path, value) -> {
            if (!isSet(path)) set(path, value);
        });
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String header = options.header == null ? "" : "# " + options.header.replace("\n", "\n# ") + "\n";
        return header + new Yaml(dumper).dump(root);
    }
}
