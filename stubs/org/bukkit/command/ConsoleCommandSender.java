// Stand-in for the Bukkit API's ConsoleCommandSender: the server console, printing to standard output.
package org.bukkit.command;

public class ConsoleCommandSender implements CommandSender {
	@Override
	public void sendMessage(String message) {
		System.out.println(message);
	}
}
