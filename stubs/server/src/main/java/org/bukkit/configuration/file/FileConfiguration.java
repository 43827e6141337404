// Stand-in for the Minecraft server's API (host): only what the plugin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.MemorySection;

/**
 * A configuration read from and written to a file; the format is the subclass's.
 */
public abstract class FileConfiguration extends MemorySection {

    public void load(File file) throws IOException {
        loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces the contents by those read from text.
     */
    public abstract void loadFromString(String contents) throws IOException;

    public abstract String saveToString();
}
