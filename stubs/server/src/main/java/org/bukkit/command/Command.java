// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.command;

/**
 * A command of the server, known by its name.
 */
public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Runs the command for the sender; returns whether it was used correctly.
     */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
