// Stand-in for the Bukkit server: the part of its API that CraftPanel calls, and a start (main) that
// plays the host's part: it loads the plug-in named by plugin.yml, enables it, runs console commands
// read from standard input, one a line, on the scheduler's main thread, and on "stop" or the end of
// input disables it and exits.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	private final List<Player> onlinePlayers = new CopyOnWriteArrayList<>();
	private final Set<OfflinePlayer> bannedPlayers = Collections.synchronizedSet(new LinkedHashSet<>());
	private final ConsoleCommandSender consoleSender = new ConsoleCommandSender();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private JavaPlugin plugin;

	public Server(String... playerNames) {
		for (final String name : playerNames) {
			onlinePlayers.add(new Player(name));
		}
	}

	public String getName() {
		return "Stand-in Bukkit";
	}

	public String getVersion() {
		return "1.0.1";
	}

	/**
	 * Fixed at 20 here, where a Bukkit server takes the limit from its settings.
	 */
	public int getMaxPlayers() {
		return 20;
	}

	public Player[] getOnlinePlayers() {
		return onlinePlayers.toArray(new Player[0]);
	}

	public Set<OfflinePlayer> getBannedPlayers() {
		synchronized (bannedPlayers) {
			return new LinkedHashSet<>(bannedPlayers);
		}
	}

	public Player getPlayer(String name) {
		for (final Player player : onlinePlayers) {
			if (player.getName().equalsIgnoreCase(name)) {
				return player;
			}
		}
		return null;
	}

	public ConsoleCommandSender getConsoleSender() {
		return consoleSender;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	/**
	 * Loads the plug-in that plugin.yml on the classpath names, its data folder in pluginsFolder
	 */
	public JavaPlugin loadPlugin(File pluginsFolder) throws ReflectiveOperationException {
		final PluginDescriptionFile description = new PluginDescriptionFile(Server.class.getResourceAsStream("/plugin.yml"));
		plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.initialize(this, description, new File(pluginsFolder, description.getName()));
		return plugin;
	}

	/**
	 * Only the plug-in's own commands and a one-argument op or ban are known here, for any sender,
	 * whereas a Bukkit server looks every command up in its command map.
	 */
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		Objects.requireNonNull(sender, "Sender cannot be null");
		final String[] words = commandLine.trim().split("\\s+");
		final String label = words[0];
		final String[] args = Arrays.copyOfRange(words, 1, words.length);
		if ((plugin != null) && plugin.isEnabled() && plugin.getDescription().getCommands().containsKey(label)) {
			return plugin.onCommand(sender, new Command(label), label, args);
		}
		if (label.equals("op") && (args.length == 1) && (getPlayer(args[0]) != null)) {
			getPlayer(args[0]).setOp(true);
			sender.sendMessage("Opped " + args[0]);
			return true;
		}
		if (label.equals("ban") && (args.length == 1)) {
			final Player player = getPlayer(args[0]);
			onlinePlayers.remove(player);
			bannedPlayers.add(player != null ? player : new OfflinePlayer(args[0]));
			sender.sendMessage("Banned " + args[0]);
			return true;
		}
		sender.sendMessage("Unknown command: " + commandLine);
		return false;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
		final Server server = new Server(args);
		final JavaPlugin plugin = server.loadPlugin(new File("plugins"));
		plugin.setEnabled(true);
		final BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while (((line = console.readLine()) != null) && !line.trim().equals("stop")) {
			final String command = line;
			if (!line.isBlank()) {
				server.scheduler.callSyncMethod(plugin, () -> server.dispatchCommand(server.getConsoleSender(), command)).get();
			}
		}
		plugin.setEnabled(false);
		System.exit(0);
	}
}
