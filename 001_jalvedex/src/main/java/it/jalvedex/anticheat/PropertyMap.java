/*
 * A string-keyed map that writes itself as JSON-like text. store adds non-null values, and
 * toString writes {"key":value,...}: strings and keys in double quotes, integers, booleans and
 * nested maps as their text, and arrays as a bracketed comma list of each element's toString. Both
 * methods consult Probes.current(). toString may also reset the Probes buffer.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class PropertyMap {
    private final HashMap<String, Object> map = new HashMap<>();
    private static final long key = 129156386807088L;

    void store(Object[] args) {
        String k = (String) args[0];
        Object v = args[1];
        long seed = (Long) args[2];
        long decodedSeed = seed ^ key;
        int[] state = Probes.current();
        try {
            // nothing is stored while the state flag is set or for null values
            if (state != null || v == null) {
                return;
            }
            // A duplicate key replaces the earlier value.
            this.map.put(k, v);
        } catch (RuntimeException e) {
            throw passThrough(e);
        }

    }

    @Override
    public String toString() {
        long decodedKey = key ^ 0x16548aea1408L;
        StringBuilder sb = new StringBuilder();
        int[] state = Probes.current();

        Set<Map.Entry<String, Object>> entrySet = this.map.entrySet();
        sb.append("{");
        int i = 0;
        Iterator<Map.Entry<String, Object>> iterator = entrySet.iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            Object value = entry.getValue();
            // Entries come out in HashMap iteration order, not the order they were stored.
            sb.append(this.quote(new Object[]{entry.getKey()})).append(":");
            // while the state flag is set, output stops after the first key
            if (state != null) {
                break;
            }

            if (value instanceof String) {
                sb.append(this.quote(new Object[]{String.valueOf(value)}));
            } else if (value instanceof Integer) {
                sb.append(Integer.valueOf(String.valueOf(value)));
            } else if (value instanceof Boolean) {
                sb.append(value);
            } else if (value instanceof PropertyMap) {
                sb.append(value);
            } else if (value.getClass().isArray()) {
                sb.append("[");
                int len = Array.getLength(value);
                int i2 = 0;

                while (i2 < len) {
                    sb.append(Array.get(value, i2).toString());
                    sb.append(i2 != len - 1 ? "," : "");
                    ++i2;
                }

                sb.append("]");
            }

            ++i;
            // i counts written entries, so every entry but the last gets a comma and the last
            // closes the brace, e.g. two entries give {"a":1,"b":true}.
            sb.append(i != entrySet.size() ? "," : "}");
        }
        // An empty map never enters the loop, so the brace is closed here, giving {}.
        if (entrySet.isEmpty()) {
            sb.append("}");
        }

        String s = sb.toString();
        // A null result from PacketWrapper.TY() replaces the Probes buffer with a one-element
        // array after the text is built.
        if (PacketWrapper.TY() == null) {
            Probes.setBuffer(new int[1]);
        }

        return s;
    }

    private String quote(Object[] args) {
        String text = (String) args[0];
        return "\"" + text + "\"";
    }

    private static RuntimeException passThrough(RuntimeException e) {
        return e;
    }
}
