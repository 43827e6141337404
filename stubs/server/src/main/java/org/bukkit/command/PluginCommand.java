// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * A command that a plugin declares in its plugin.yml; it keeps the executor and the tab completer
 * the plugin gives it.
 */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    /**
     * Hands the command to the executor; without one, or while the plugin is disabled, it is not run.
     */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (executor == null || !owningPlugin.isEnabled()) {
            return false;
        }
        return executor.onCommand(sender, this, commandLabel, args);
    }

    /**
     * The completions of the tab completer, none without one.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (completer == null) {
            return Collections.emptyList();
        }
        List<String> completions = completer.onTabComplete(sender, this, alias, args);
        return completions == null ? Collections.emptyList() : completions;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
