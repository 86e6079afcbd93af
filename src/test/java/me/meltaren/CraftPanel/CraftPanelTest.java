/*
 * Tests the CraftPanel plug-in by loading it into the stub Bukkit server and posting its updates
 * to a StatusHub on a free local port. Before each test, setUp attaches a handler to the
 * "Minecraft" logger, starts the hub and loads the plug-in with a fresh plugins folder; after each
 * test, tearDown disables the plug-in and stops the hub. Most tests call enableWithKey, which
 * writes config.yml with a key, a listen port and the hub's address and then enables the plug-in.
 * Updates and log lines arrive on other threads, so the tests poll hub.lastForm() and the captured
 * log through await. The listener tests open TCP connections and send lines of the form
 * key<pass>type<type>payload, reading back one digit per answered line.
 */
package me.meltaren.CraftPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import statushub.StatusHub;

/**
 * CraftPanel as the stand-in server loads and enables it, sending to a stand-in status hub
 */
public class CraftPanelTest {
	/**
	 * Each test gets an empty plugins folder, so a config.yml written by one test never reaches
	 * the next.
	 */
	@Rule
	public TemporaryFolder plugins = new TemporaryFolder();

	/**
	 * Records may be published from threads other than the test thread while await reads the list,
	 * so it needs concurrent-safe reads and writes.
	 */
	private final List<String> log = new CopyOnWriteArrayList<>();
	/**
	 * Only the raw message is kept, so assertions compare against unformatted text such as
	 * "[CraftPanel] ... disabled.".
	 */
	private final Handler logHandler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			log.add(record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};
	private final List<String> consoleMessages = new CopyOnWriteArrayList<>();
	/**
	 * CommandSender has one method here, so this method reference gives a console that records
	 * every message sent to it.
	 */
	private final CommandSender console = consoleMessages::add;
	private int hubPort;
	private StatusHub hub;
	private Server server;
	private JavaPlugin plugin;

	@Before
	public void setUp() throws Exception {
		// Attached before the plug-in loads so that load and enable messages are captured;
		// tearDown detaches it so handlers don't pile up on the shared logger.
		Logger.getLogger("Minecraft").addHandler(logHandler);
		hubPort = freePort();
		hub = new StatusHub(hubPort);
		// Steve and Alex start online, which gives the "2" players and "Steve, Alex" expected in
		// the update test.
		server = new Server("Steve", "Alex");
		plugin = server.loadPlugin(plugins.getRoot());
	}

	@After
	public void tearDown() {
		// If the test already left the plug-in disabled, setEnabled(false) changes no state and
		// does not call onDisable a second time.
		plugin.setEnabled(false);
		hub.stop();
		Logger.getLogger("Minecraft").removeHandler(logHandler);
	}

	@Test
	public void firstStartWithoutKeyWritesDefaultsAndDisablesItself() throws Exception {
		// No config.yml exists yet, so onEnable is expected to write the defaults with an empty
		// key and then switch the plug-in off again.
		plugin.setEnabled(true);

		assertFalse(plugin.isEnabled());
		// The expected text is SnakeYAML block output from Configuration.save, which writes an
		// empty string as ''.
		final String config = new String(Files.readAllBytes(new File(plugins.getRoot(), "CraftPanel/config.yml").toPath()));
		assertTrue(config, config.contains("api-key: ''"));
		assertTrue(config, config.contains("port-listen: 20222"));
		assertTrue(config, config.contains("sending-address: http://api.statushub.example/update/1.0"));
		assertTrue(log.contains("[CraftPanel] Invalid or nonexistent MCServerlist key in config.yml"));
		assertTrue(log.contains("[CraftPanel] CraftPanel version 1.0 disabled."));
		// The plug-in is disabled, so dispatchCommand skips its commands and falls through to
		// "Unknown command".
		server.dispatchCommand(console, "craftpanel");
		assertEquals(List.of("Unknown command: craftpanel"), consoleMessages);
		assertNull(hub.lastForm());
	}

	@Test
	public void updateCarriesKeyPlayersBannedNamesAndVersion() throws Exception {
		// Herobrine is not online, so he is stored as an OfflinePlayer; the LinkedHashSet keeps
		// ban order, which gives "Herobrine,Notch" with no space, while online names are joined
		// with ", ".
		server.dispatchCommand(console, "ban Herobrine");
		server.dispatchCommand(console, "ban Notch");
		enableWithKey(freePort());

		// A null previous form means that any form counts, including the first one.
		final Map<String, String> form = awaitForm(null);
		assertEquals("s3cret", form.get("key"));
		assertEquals("2", form.get("jogadores_online"));
		assertEquals("20", form.get("max_jogadores"));
		assertEquals("Steve, Alex", form.get("list_jogadores"));
		assertEquals("Herobrine,Notch", form.get("bannedplayers"));
		assertEquals("1.0", form.get("craftpversion"));
		awaitLog("[CraftPanel] received status of Stand-in Bukkit: 2/20 players online");
	}

	@Test
	public void craftpanelCommandIsForOpsAndTheConsoleAndForcesAnUpdate() throws Exception {
		enableWithKey(freePort());
		final Map<String, String> first = awaitForm(null);
		final List<String> playerMessages = new CopyOnWriteArrayList<>();
		final Player player = new Player("Steve") {
			@Override
			public void sendMessage(String message) {
				playerMessages.add(message);
			}
		};

		// Even a non-op gets true, because the command is handled and only answered with a
		// refusal.
		assertTrue(server.dispatchCommand(player, "craftpanel"));
		player.setOp(true);
		assertTrue(server.dispatchCommand(player, "craftpanel"));
		assertTrue(server.dispatchCommand(console, "craftpanel"));

		// These prefixes are the stub ChatColor RED (§c) and GREEN (§a).
		assertEquals(List.of("\u00a7cOnly ops can run this command", "\u00a7aUpdate Forced"), playerMessages);
		assertEquals(List.of("\u00a7aUpdate Forced"), consoleMessages);
		// The hub builds a new map for each request, so a form that is a different object from
		// first shows that the forced update sent another POST.
		assertNotSame(first, awaitForm(first));
	}

	@Test
	public void listenerAnswersEachLineOfAConnection() throws Exception {
		final int port = freePort();
		enableWithKey(port);
		// SO_LINGER with a zero timeout makes close() reset the connection instead of closing it
		// normally; the next connection then checks that the listener still serves after such a
		// drop.
		try (Socket reset = connect(port)) {
			reset.setSoLinger(true, 0);
			reset.getOutputStream().write("s3cret<pass>other<type>x\n".getBytes());
		}

		try (Socket socket = connect(port)) {
			final PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			final CountDownLatch tick = new CountDownLatch(1);
			// Holds the scheduler's single thread until tick is released, so any command the
			// listener passes to the main thread has to wait.
			server.getScheduler().callSyncMethod(plugin, () -> {
				tick.await();
				return null;
			});
			out.println("s3cret<pass>command<type>op Steve");
			Thread.sleep(300);
			// After 300 ms Steve is still not op, which shows the command waits for the main
			// thread instead of running on the listener's thread.
			assertFalse("ran off the busy main thread", server.getPlayer("Steve").isOp());
			tick.countDown();
			assertEquals("1", in.readLine());
			// Exactly one of these two lines gets an answer, "3"; if both were answered, every
			// later read would be one answer behind.
			out.println("s3cret<pass>");
			out.println("s3cret<pass>command<type>");
			assertEquals("3", in.readLine());
			out.println("s3cret<pass>command<type>nosuch");
			assertEquals("3", in.readLine());
			// The command runs as the named online player; "ban Alex" succeeds with 1, and the
			// checks at the end confirm Alex is gone.
			out.println("s3cret<pass>commandplayer<type>Steve<player>ban Alex");
			assertEquals("1", in.readLine());
			// Nobody is not online, so the command is refused with 3, the same answer as a failed
			// command.
			out.println("s3cret<pass>commandplayer<type>Nobody<player>op Steve");
			assertEquals("3", in.readLine());
			// Answer codes seen here: 0 for a wrong or missing key, 1 for a command that ran, 3
			// for a failed or refused command and 4 for an unknown type.
			out.println("s3cret<pass>other<type>op Steve");
			assertEquals("4", in.readLine());
			out.println("wrong<pass>command<type>op Steve");
			assertEquals("0", in.readLine());
			out.println("command<type>op Steve");
			assertEquals("0", in.readLine());
		}
		// Steve became op from the first command, once tick was released.
		assertTrue(server.getPlayer("Steve").isOp());
		assertNull(server.getPlayer("Alex"));
	}

	@Test
	public void disableStopsTheRunningPlugInAndFreesItsPort() throws Exception {
		final int port = freePort();
		enableWithKey(port);
		awaitForm(null);

		plugin.setEnabled(false);

		assertFalse(plugin.isEnabled());
		assertTrue(log.contains("[CraftPanel] CraftPanel version 1.0 disabled."));
		// Re-enabling on the same port only works if onDisable closed the old listener's socket.
		enableWithKey(port);
		try (Socket socket = connect(port)) {
			new PrintWriter(socket.getOutputStream(), true).println("s3cret<pass>other<type>x");
			assertEquals("4", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
		}
	}

	@Test
	public void removeCharDropsEveryOccurrence() {
		assertEquals("abc", listener.removeChar("-a-b--c-", '-'));
	}

	/**
	 * The configuration was loaded empty in setUp, before this file existed, so the key only takes
	 * effect if onEnable reads the file again.
	 */
	private void enableWithKey(int listenPort) throws IOException {
		final File config = new File(plugins.getRoot(), "CraftPanel/config.yml");
		config.getParentFile().mkdirs();
		// The hub serves /update/1.0/index.php under this address, so the plug-in must add the
		// rest of the path itself.
		Files.write(config.toPath(), ("api-key: s3cret\nport-listen: " + listenPort + "\nsending-address: http://localhost:" + hubPort
				+ "/update/1.0\n").getBytes());
		plugin.setEnabled(true);
		// This is checked right after setEnabled with no polling, so the enabled message must be
		// logged during onEnable itself.
		assertTrue(log.contains("[CraftPanel] CraftPanel version 1.0 enabled."));
	}

	/**
	 * Forms are compared by reference, so this returns the hub's latest form only once it is a
	 * different object from previous.
	 */
	private Map<String, String> awaitForm(Map<String, String> previous) throws InterruptedException {
		return await(() -> {
			final Map<String, String> form = hub.lastForm();
			return form != previous ? form : null;
		});
	}

	private void awaitLog(String line) throws InterruptedException {
		await(() -> log.contains(line) ? line : null);
	}

	/**
	 * Retries because the listener may not have bound its port yet; the 5 s read timeout stops
	 * readLine from blocking forever when no answer comes.
	 */
	private static Socket connect(int port) throws InterruptedException {
		return await(() -> {
			try {
				final Socket socket = new Socket("localhost", port);
				socket.setSoTimeout(5000);
				return socket;
			} catch (final IOException e) {
				return null;
			}
		});
	}

	/**
	 * Polls found for 5 s, until it gives something other than null
	 */
	private static <T> T await(Supplier<T> found) throws InterruptedException {
		// 50 tries with a 100 ms sleep between them give about 5 s, plus the time the checks
		// themselves take.
		for (int i = 0; i < 50; i++) {
			final T value = found.get();
			if (value != null) {
				return value;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("nothing within 5 s");
	}

	/**
	 * Port 0 lets the operating system pick a free port; the socket is closed before returning so
	 * that the caller can bind that port.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
