// Stand-in for Paper's org.bukkit.command.TabExecutor (not Paper).
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {}
