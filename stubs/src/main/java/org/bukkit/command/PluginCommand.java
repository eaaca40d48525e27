// Stand-in for Paper's org.bukkit.command.PluginCommand (not Paper): a plugin.yml command with its
// executor and tab completer.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin owner() { return owner; }
    public CommandExecutor executor() { return executor; }
    public TabCompleter completer() { return completer; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
