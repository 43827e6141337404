// Stand-in for the Minecraft server's internals (host, 1.16 R3): only what the plugin calls.
// A compound holds its tags by name: nested compounds as NBTTagCompound, other tags as their plain Java value.
package net.minecraft.server.v1_16_R3;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class NBTTagCompound {

    private final Map<String, Object> tags = new LinkedHashMap<>();

    public Set<String> getKeys() {
        return tags.keySet();
    }

    public Object get(String key) {
        return tags.get(key);
    }
}
