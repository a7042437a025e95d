// Stand-in for Paper's API (no registry here serves it): only what the Relocation plug-in calls.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
