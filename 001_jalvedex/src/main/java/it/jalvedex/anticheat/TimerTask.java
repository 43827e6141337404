package it.jalvedex.anticheat;

import it.jalvedex.check.PlayerCommand;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The staff command, created once at start: it holds the staff sub-commands, runs the one that the
 * first argument names when the sender has its permission (and is a player, for a command that
 * needs one), sends the help otherwise, and tab-completes the names.
 */
public class TimerTask implements CommandExecutor, TabCompleter {
    /**
     * The command's label, as plugin.yml declares it.
     */
    static final String LABEL = "security";

    private final long key;
    private final Map<String, BaseCommand> commands = new LinkedHashMap<>();

    public TimerTask(long key, LpxPluginImpl plugin) {
        this(key, ((JavaPlugin) plugin.getPlugin()).getCommand(LABEL),
                new ReloadCommand(key, plugin),
                new MessageCommand(plugin, key),
                new AsyncReportCommand((char) (key >>> 48), plugin, (int) (key << 16 >>> 32), (int) (key << 48 >>> 48)),
                new CommandAction((int) (key >>> 32), plugin, (int) (key << 32 >>> 48), (char) (key << 48 >>> 48)),
                new PlayerCommand((int) (key >>> 32), (short) (key << 32 >>> 48), (int) (key << 48 >>> 48), plugin));
    }

    /**
     * Holds the sub-commands under their names and becomes the executor and tab completer of the
     * server's command.
     */
    TimerTask(long key, PluginCommand command, BaseCommand... subCommands) {
        this.key = key;
        for (BaseCommand subCommand : subCommands) {
            this.commands.put(subCommand.getName(new Object[0]).toLowerCase(), subCommand);
        }
        command.setExecutor(this);
        command.setTabCompleter(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        BaseCommand target = args.length == 0 ? null : this.commands.get(args[0].toLowerCase());
        if (target == null || !sender.hasPermission(target.getPermission(new Object[0]))
                || target.isEnabled(new Object[0]) && !(sender instanceof Player)) {
            BaseCommand helper = target != null ? target : this.commands.values().iterator().next();
            helper.sendHelp(new Object[]{sender});
            return true;
        }
        target.execute(new Object[]{this.key, sender, args});
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> names = new ArrayList<>();
        if (args.length != 1) {
            return names;
        }
        for (Map.Entry<String, BaseCommand> entry : this.commands.entrySet()) {
            if (entry.getKey().startsWith(args[0].toLowerCase())
                    && sender.hasPermission(entry.getValue().getPermission(new Object[0]))) {
                names.add(entry.getKey());
            }
        }
        return names;
    }
}
