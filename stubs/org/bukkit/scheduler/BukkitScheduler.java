// Stand-in for the Bukkit API's scheduler: one thread plays the server's main thread and runs the
// tasks handed to it one at a time, in order.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final ExecutorService mainThread = Executors.newSingleThreadExecutor(task -> {
		final Thread thread = new Thread(task, "Server thread");
		thread.setDaemon(true);
		return thread;
	});

	public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) {
		return mainThread.submit(task);
	}
}
