/*
 * Reads the plugin's settings through the Bukkit Configuration API, writes defaults for missing
 * keys, and exposes the values as static fields. The constructor must run first, because it sets
 * the static plugin and config fields that load uses.
 */
package me.meltaren.CraftPanel;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.util.config.Configuration;

/**
 * Handles config files for the CraftPanel plugin
 */
public class Config {
	public Config(CraftPanel instance) {
		plugin = instance;
		config = plugin.getConfiguration();
		load();
	}

	public static void load() {
		config.load();
		// Only missing keys get a default, so an existing value, even an empty one, is kept.
		if (config.getProperty("api-key") == null) {
			config.setProperty("api-key", "");
		}
		apiKey = config.getString("api-key", "");
		if (config.getProperty("port-listen") == null) {
			config.setProperty("port-listen", 20222);
		}
		// The port is kept as text, and the plugin parses it as an integer later.
		portaServer = config.getString("port-listen", "");
		if (config.getProperty("sending-address") == null) {
			config.setProperty("sending-address", "http://api.statushub.example/update/1.0");
		}
		sendingAddress = config.getString("sending-address", "");
		
		// Saving writes any new defaults back to the file.
		config.save();
	}

	/**
	 * Opens a YAML file in the data folder and removes its "setup" key; on failure it logs the
	 * error and may return null.
	 */
	private static Configuration getConfigFile(String filename) {
		final File file = new File(plugin.getDataFolder(), filename);
		Configuration configfile = null;
		try {
			configfile = new Configuration(file);
			configfile.load();
			configfile.removeProperty("setup");
			configfile.save();
		} catch (final Exception e) {
			logger.severe("Unable to load YAML file " + filename);
		}
		return configfile;
	}
	
	public static CraftPanel plugin;
	private static Configuration config;
	private final static Logger logger = Logger.getLogger("Minecraft");
	public static String apiKey;
	public static String sendingAddress;
	public static String portaServer;
}
