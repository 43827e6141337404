// Stand-in for the Minecraft server's internals (host, 1.8 R3): only what the plugin calls.
package net.minecraft.server.v1_8_R3;

public class Item {

    private final int id;

    private Item(int id) {
        this.id = id;
    }

    public static Item getById(int id) {
        return new Item(id);
    }
}
