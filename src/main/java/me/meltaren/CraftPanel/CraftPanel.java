package me.meltaren.CraftPanel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class of CraftPanel
 */
public class CraftPanel extends JavaPlugin {
	/**
	 * These fields are mostly static, so each new instance resets values shared across the plugin.
	 */
	public CraftPanel() {
		running = true;
		maxPlayers = 0;
		apiKey = "";
		disabled = false;
		title = "[CraftPanel] ";
		manualDisable = false;
	}

	@Override
	public void onEnable() {
		pm = getServer().getPluginManager(); // Get Plugin Manager for events
		config = new Config(this); // Load Config.class
		final PluginDescriptionFile desc = getDescription();
		if (setupVariables()) {
			logger.info(title + desc.getName() + " version " + desc.getVersion() + " enabled.");
		} else {
			// Setup failed before any thread started, so onDisable is told not to run forceUpdate.
			manualDisable = true;
			setEnabled(false);
		}
	}

	@Override
	public void onDisable() {
		// Interrupting the update thread's sleep makes it send at once instead of after the rest
		// of the 10 s wait.
		if (!manualDisable) {
			forceUpdate();
		}
		final PluginDescriptionFile desc = getDescription();
		// Necessário matar as threads
		if (updateThread != null) {
			// Neither loop ends by itself here: the listener loops forever and the update loop
			// only stops when running is false.
			updateThread.stop();
		}
		if (listenerThread != null) {
			listenerThread.stop();
		}
		// Libera a porta para a próxima ativação
		if ((listen != null) && (listen.listenSock != null)) {
			try {
				listen.listenSock.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		logger.info(title + desc.getName() + " version " + desc.getVersion() + " disabled.");
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String commandLabel, String[] args) {
		// Only players are checked for op; the console and other senders always pass.
		if (sender instanceof Player) {
			if (!((Player) sender).isOp()) {
				sender.sendMessage(ChatColor.RED + "Only ops can run this command");
				return true;
			}
		}
		// This only wakes the update thread, so the reply below is sent before the update has
		// finished.
		forceUpdate();
		sender.sendMessage(ChatColor.GREEN + "Update Forced"); // Send update
							// success
		return true;
	}

	/**
	 *
	 * Boolean result on variable configuration
	 */
	private boolean setupVariables() {
		server = getServer(); // Setup Bukkit server
		maxPlayers = server.getMaxPlayers();
		apiKey = Config.apiKey; // Setup API Key
		// A non-numeric port throws NumberFormatException out of onEnable, before the key is even
		// checked.
		portaServer = Integer.parseInt(Config.portaServer); // Setup porta
		sendingAddress = Config.sendingAddress; // Setup sending address
		// Without a key no thread is started and the plugin disables itself.
		if ((apiKey == null) || "".equals(apiKey)) {
			logger.warning(title + "Invalid or nonexistent MCServerlist key in config.yml");
			return false;
		}
		// Fall back to the default address if none is set
		if ((sendingAddress == null) || sendingAddress.equals("")) {
			sendingAddress = "http://api.statushub.example/update/1.0";
		}

		// iniciacao das threads
		listenerThread = new Thread(listen = new listener());
		// Daemon threads do not keep the JVM alive at shutdown.
		listenerThread.setDaemon(true);
		listenerThread.start();
		updateThread = new Thread(new UpdateRunnable());
		updateThread.setDaemon(true);
		updateThread.start();
		return true;
	}

	/**
	 * UpdateRunnable class for update timer
	 */
	private class UpdateRunnable implements Runnable {
		@Override
		public void run() {
			// The do-while sends once before the first sleep. An interrupt during the sleep is
			// caught and the loop goes straight to the next update, which is how forceUpdate
			// works.
			do {
				try {
					update();
					logger.info(title + "Updating server informations");
				} catch (final IOException e) {
					e.printStackTrace();
				}

				try {
					Thread.sleep(10000); // 1000 = 1 sec
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			} while (running == true);
		}

		/**
		 * Sends update to serverlist
		 */
		public void update() throws IOException {
			// Geração da lista dos jogadores online
			final Player[] players = server.getOnlinePlayers();
			// Lista para guardar os nomes concatenados dos jogadores
			final StringBuilder list = new StringBuilder();
			// Lista de jogadores banidos
			final Set<OfflinePlayer> banidos = server.getBannedPlayers();

			// Caso o vetor de players não seja vazio,
			if (players.length > 0) {
				// Varre concatenando nome por nome dos jogadores
				for (int i = 0; i < players.length; i++) {
					// Necessário fazer a verificação para não inserir o
					// sinalizador de próximo jogador no ultimo jogador
					if (i > 0) {
						// Online players are joined with ", ", but banned players below with ","
						// only.
						list.append(", ");
					}
					list.append(players[i].getName());
				}
			}

			// Recuperação e tratamento dos jogadores banidos
			final StringBuilder listaBanidos = new StringBuilder();
			// Order follows the Set's iteration order, which is not guaranteed.
			final Object[] arrayBanidos = banidos.toArray();
			// Se não estiver vazio, continua
			if (arrayBanidos.length > 0) {
				// Varre todos os nomes acrescentando jogador por jogador
				// verificando se há mais jogadores a frente e coloca uma vírgula
				for (int i = 0; i < arrayBanidos.length; i++) {
					if (i > 0) {
						listaBanidos.append(",");
					}

					listaBanidos.append(((OfflinePlayer) arrayBanidos[i]).getName());
				}
			}

			try {
				final PluginDescriptionFile desc = getDescription();
				final NumberFormat format = NumberFormat.getInstance();

				// Collected data
				final long maxMemory = runtime.maxMemory();
				final long allocatedMemory = runtime.totalMemory();
				final long freeMemory = runtime.freeMemory();
				final OperatingSystemMXBean osbean = ManagementFactory.getOperatingSystemMXBean();
				// getSystemLoadAverage returns a negative value when the platform has none; it is
				// sent as is.
				final double load = osbean.getSystemLoadAverage();

				// Collect post data
				// Config data
				String data = URLEncoder.encode("key", "UTF-8") + "=" + URLEncoder.encode(apiKey, "UTF-8");
				// Player counts
				data += "&" + URLEncoder.encode("jogadores_online", "UTF-8") + "=" + URLEncoder.encode(players.length + "", "UTF-8");
				// Max players
				data += "&" + URLEncoder.encode("max_jogadores", "UTF-8") + "=" + URLEncoder.encode(maxPlayers + "", "UTF-8");
				// Lista de Jogadores Conectados
				data += "&" + URLEncoder.encode("list_jogadores", "UTF-8") + "=" + URLEncoder.encode(list + "", "UTF-8");
				
				
				// Server version
				data += "&" + URLEncoder.encode("versao_mc", "UTF-8") + "=" + URLEncoder.encode(server.getVersion(), "UTF-8");
				// Nome Servidor
				data += "&" + URLEncoder.encode("nome_servidor", "UTF-8") + "=" + URLEncoder.encode(server.getName(), "UTF-8");
				// Memory, disk and load statistics
				data += "&" + URLEncoder.encode("freememory", "UTF-8") + "=" + URLEncoder.encode(format.format(freeMemory / 1024), "UTF-8");
				// Memory values are in KiB and formatted with the default locale, so 1073741824
				// bytes becomes "1,048,576" in an English locale.
				data += "&" + URLEncoder.encode("allocatedmemory", "UTF-8") + "=" + URLEncoder.encode(format.format(allocatedMemory / 1024), "UTF-8");
				data += "&" + URLEncoder.encode("maxmemory", "UTF-8") + "=" + URLEncoder.encode(format.format(maxMemory / 1024), "UTF-8");
				// Heap still obtainable: free plus what the heap may still grow by. With max 1024
				// MiB, allocated 512 and free 200, that is 712 MiB.
				data += "&" + URLEncoder.encode("totalfreememory", "UTF-8") + "=" + URLEncoder.encode(format.format((freeMemory + (maxMemory - allocatedMemory)) / 1024), "UTF-8");
				data += "&" + URLEncoder.encode("numbercore", "UTF-8") + "=" + URLEncoder.encode(runtime.availableProcessors() + "", "UTF-8");
				// Only the first filesystem root is reported. The disk figures below are raw
				// bytes, unlike the memory figures.
				data += "&" + URLEncoder.encode("sysroot", "UTF-8") + "=" + URLEncoder.encode(root[0].getAbsolutePath(), "UTF-8");
				data += "&" + URLEncoder.encode("totalspace", "UTF-8") + "=" + URLEncoder.encode(root[0].getTotalSpace() + "", "UTF-8");
				data += "&" + URLEncoder.encode("freespace", "UTF-8") + "=" + URLEncoder.encode(root[0].getFreeSpace() + "", "UTF-8");
				data += "&" + URLEncoder.encode("usablespace", "UTF-8") + "=" + URLEncoder.encode(root[0].getUsableSpace() + "", "UTF-8");
				data += "&" + URLEncoder.encode("loadaverage", "UTF-8") + "=" + URLEncoder.encode(load + "", "UTF-8");
				data += "&" + URLEncoder.encode("bannedplayers", "UTF-8") + "=" + URLEncoder.encode(listaBanidos + "", "UTF-8");
				data += "&" + URLEncoder.encode("craftpversion", "UTF-8") + "=" + URLEncoder.encode(desc.getVersion(), "UTF-8");

				// Send data
				final URL url = new URL(sendingAddress + "/index.php");
				final URLConnection conn = url.openConnection();
				// Enabling output turns an HTTP request into a POST carrying the form-encoded
				// body.
				conn.setDoOutput(true);
				final OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(data);
				wr.flush();

				// Get the response
				final BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = rd.readLine()) != null) {
					// Process line...
					logger.info(title + line);
				}
				wr.close();
				rd.close();
			} catch (final Exception e) {
				// Every failure, network included, ends up here and is logged at info level.
				// update therefore does not throw in practice.
				logger.info(title + e);
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if ((updateThread != null) && updateThread.isAlive()) {
			running = false;
			updateThread.join();
		}
		super.finalize();
	}

	/**
	 * Force sending of update to server list
	 */
	public void forceUpdate() {
		// Only a live update thread is interrupted; otherwise this does nothing.
		if ((updateThread != null) && updateThread.isAlive()) {
			updateThread.interrupt();
		}
	}

	// Public Variables that need to be accessible
	public final static Logger logger = Logger.getLogger("Minecraft");
	public static Server server;
	public static Config config;
	public PluginManager pm; // Sets up plugin manager variable

	/**
	 * Variable to check if plugin is running
	 */
	private static boolean running;

	/**
	 * Variable to check for max players
	 */
	private static int maxPlayers;

	/**
	 * Variable to store the API Key
	 */
	public static String apiKey;

	/**
	 * Variable to check if the plugin is disabled
	 */
	public boolean disabled;

	/**
	 * Variable to store port in server listen
	 */
	public static int portaServer;

	/**
	 * Threads for the update timer and the command listener
	 */
	private Thread updateThread;
	private Thread listenerThread;
	private listener listen;

	/**
	 * Address updates are sent to
	 */
	private static String sendingAddress;

	/**
	 * Title of plugin in log messages
	 */
	public static String title;

	/**
	 * Checks for manual plugin disable
	 */
	private boolean manualDisable;
	
	Runtime runtime = Runtime.getRuntime();
	/**
	 * Runtime and roots are captured once, when the plugin object is built.
	 */
	File[] root = File.listRoots();
}
