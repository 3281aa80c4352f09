// Stand-in for the Bukkit server API: the header and default copying of a YamlConfiguration.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final YamlConfiguration config;
    String header;

    YamlConfigurationOptions(YamlConfiguration config) {
        this.config = config;
    }

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean copy) {
        if (copy) config.copyDefaults();
        return this;
    }
}
