// Stand-in for the Minecraft server (host): its one short start, which does the host's part and no more.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.JarFile;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads one plugin jar as a server would: reads its plugin.yml, creates the main class, calls onLoad and
 * onEnable, then onDisable at the end, and prints what the plugin logs and any error.
 * Usage: StandInStart &lt;plugin jar&gt; [server version, e.g. 1.20.4-R0.1-SNAPSHOT]
 */
public final class StandInStart {
    private StandInStart() {
    }

    public static void main(String[] args) throws Exception {
        installLogFormat();
        Logger log = Logger.getLogger("Minecraft");
        File jar = new File(args[0]);
        StandInServer server = new StandInServer(args.length > 1 ? args[1] : "1.20.4-R0.1-SNAPSHOT");
        Bukkit.setServer(server);
        PluginDescriptionFile description;
        try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
            description = new PluginDescriptionFile(in);
        }
        log.info("Loading " + description.getName() + " v" + description.getVersion() + " (main " + description.getMain() + ")");
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        JavaPlugin plugin = null;
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, parent)) {
            try {
                Class<?> main = Class.forName(description.getMain(), true, loader);
                plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
                // The server folder sits beside the jar, e.g. plugin/target/server/plugins/<name>.
                plugin.init(server, description, new File(jar.getAbsoluteFile().getParentFile(), "server/plugins/" + description.getName()));
                plugin.onLoad();
                log.info("Enabling " + description.getName() + " v" + description.getVersion());
                server.getPluginManager().enablePlugin(plugin);
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Could not load or enable " + description.getName() + " (" + jar + ")", t);
            }
            if (plugin != null && plugin.isEnabled()) {
                log.info("Disabling " + description.getName() + " v" + description.getVersion());
                try {
                    server.getPluginManager().disablePlugin(plugin);
                } catch (Throwable t) {
                    log.log(Level.SEVERE, "Error while disabling " + description.getName(), t);
                }
            }
        } finally {
            server.shutdown();
        }
    }

    private static void installLogFormat() {
        LogManager.getLogManager().reset();
        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String name = record.getLoggerName();
                String prefix = name == null || name.equals("Minecraft") || name.isEmpty() ? "" : "[" + name + "] ";
                StringBuilder line = new StringBuilder().append('[')
                        .append(new SimpleDateFormat("HH:mm:ss").format(new Date(record.getMillis())))
                        .append(' ').append(record.getLevel()).append("]: ").append(prefix).append(formatMessage(record)).append('\n');
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    line.append(trace);
                }
                return line.toString();
            }
        });
        Logger.getLogger("").addHandler(handler);
    }
}
