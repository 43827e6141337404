package it.jalvedex.anticheat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.StandInServer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The staff command "security" of plugin.yml, joined to the server and run through it. */
class TimerTaskTest {
    private static final long KEY = 0x17880843542BL;

    private StandInServer server;
    private PluginCommand command;
    private final RecordingCommand reload = new RecordingCommand("reload", "security.reload", false);
    private final RecordingCommand menu = new RecordingCommand("menu", "security.menu", true);

    @BeforeEach
    void enablePluginWithItsCommand() throws Exception {
        server = new StandInServer("1.20.4-R0.1-SNAPSHOT");
        JavaPlugin plugin = new JavaPlugin() {
        };
        try (InputStream yml = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            plugin.init(server, new PluginDescriptionFile(yml), null);
        }
        server.getPluginManager().enablePlugin(plugin);
        command = plugin.getCommand(TimerTask.LABEL);
        new TimerTask(KEY, command, reload, menu);
    }

    @AfterEach
    void stopServer() {
        server.shutdown();
    }

    @Test
    void runsTheSubCommandThatTheFirstArgumentNames() {
        Sender staff = new Sender("security.reload");
        assertTrue(server.dispatchCommand(staff, "security RELOAD now"));
        assertEquals(1, reload.runs.size());
        Object[] run = reload.runs.get(0);
        assertEquals(KEY, run[0]);
        assertSame(staff, run[1]);
        assertArrayEquals(new String[]{"RELOAD", "now"}, (String[]) run[2]);
        assertEquals(0, reload.helps);
    }

    @Test
    void sendsTheHelpInsteadOfRunningWhatTheSenderMayNotRun() {
        server.dispatchCommand(new Sender(), "security reload");
        server.dispatchCommand(new Sender("security.reload"), "security unknown");
        server.dispatchCommand(new Sender("security.reload"), "security");
        server.dispatchCommand(new Sender("security.menu"), "security menu");
        assertTrue(reload.runs.isEmpty());
        assertTrue(menu.runs.isEmpty());
        assertEquals(3, reload.helps);
        assertEquals(1, menu.helps);

        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[]{Player.class},
                (proxy, method, args) -> method.getName().equals("hasPermission") ? Boolean.TRUE : null);
        server.dispatchCommand(player, "security menu");
        assertEquals(1, menu.runs.size());
    }

    @Test
    void completesTheNamesTheSenderMayRun() {
        assertEquals(Arrays.asList("reload", "menu"), command.tabComplete(new Sender("security.reload", "security.menu"), "security", new String[]{""}));
        assertEquals(Arrays.asList("menu"), command.tabComplete(new Sender("security.menu"), "security", new String[]{"M"}));
        assertTrue(command.tabComplete(new Sender("security.reload"), "security", new String[]{"reload", ""}).isEmpty());
    }

    /** A sub-command that records its runs; its help, which reads the plugin's messages, is counted. */
    private static final class RecordingCommand extends BaseCommand {
        final List<Object[]> runs = new ArrayList<>();
        int helps;

        RecordingCommand(String name, String permission, boolean playersOnly) {
            super(null, name, permission, "", playersOnly);
        }

        @Override
        public void execute(Object[] args) {
            runs.add(args);
        }

        @Override
        public void sendHelp(Object[] args) {
            helps++;
        }
    }

    /** A console-like sender with the given permissions. */
    private static final class Sender implements CommandSender {
        private final Set<String> permissions;

        Sender(String... permissions) {
            this.permissions = new HashSet<>(Arrays.asList(permissions));
        }

        @Override
        public void sendMessage(String message) {
        }

        @Override
        public String getName() {
            return "staff";
        }

        @Override
        public boolean hasPermission(String name) {
            return permissions.contains(name);
        }

        @Override
        public boolean isOp() {
            return false;
        }
    }
}
