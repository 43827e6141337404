// Stand-in for the Minecraft server's internals (host, 1.8 R3): only what the plugin calls.
package net.minecraft.server.v1_8_R3;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.inventory.InventoryView;

public abstract class Container {

    // The container's slots.
    public List<Object> c = new ArrayList<>();

    public abstract InventoryView getBukkitView();
}
