// Stand-in for the Bukkit API's CommandSender: who runs a command and reads its answer.
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);
}
