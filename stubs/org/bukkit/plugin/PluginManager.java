// Stand-in for the Bukkit API's PluginManager: CraftPanel only keeps a reference to it.
package org.bukkit.plugin;

public class PluginManager {
}
