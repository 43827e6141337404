/*
 * Reads the fields that ReceivedPacket.getFields returns for a wrapped object by reflection and
 * sorts their values by runtime type into the maps of a MapRegistry, which getValues builds once
 * and then serves from the instance field. The text this class needs at run time, namely two names
 * for a class lookup, a method name and a log prefix, sits in an encoded table that the static
 * block fills and that decodeString turns into strings on first use. resolveFieldClass asks the
 * plugin's PlayerStateTracker for one extra class and keeps it in a static field shared by all
 * instances. processFields builds the registry only once that class is found. resolveSimpleName
 * and getValues read a Long from the first slot of their array argument.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.protocol.ReceivedPacket;

import java.lang.reflect.Field;
import java.util.logging.Level;

import org.bukkit.inventory.ItemStack;

public class FieldMapper {
    /**
     * Supplies the registry lookups, the item and stack classes and the logger used while fields
     * are read.
     */
    private final LpxPluginImpl plugin;
    /**
     * The object whose fields are read; it is fixed at construction and toString delegates to it.
     */
    private final Object target;
    /**
     * Filled only by resolveSimpleName and also appended to the error log message, so the log
     * shows whatever that method has cached so far.
     */
    private String simpleName;
    /**
     * Stays null until processFields gets past the class lookup; getValues uses null as the sign
     * that the work has not been done.
     */
    private MapRegistry values;
    /**
     * Static, so one successful lookup serves every FieldMapper; while it is null each
     * processFields call repeats the lookup.
     */
    private static Class cachedClass;

    /**
     * Encoded entries built by the static block; decodeString indexes it with a 16-bit key, so
     * that key must fall below the table length of four.
     */
    private static final String[] encodedStrings;

    /**
     * Turns one encoded entry into text and caches it; the first two arguments and the third
     * combine into the table index, and the second and third seed the two running keys, so call
     * sites pass computed expressions rather than plain indices.
     */
    private static String decodeString(int context, int globalKey, int stringId) {
        // The index is context XOR stringId XOR 0xffffbdc4, cut to its low 16 bits; a caller must
        // choose context so that this lands in 0..3.
        int resolvedKey = (context ^ stringId ^ 0xffffbdc4) & 65535;
        // Once an entry is decoded, later calls with the same index return the cached string
        // whatever globalKey they pass.
        if (decodedStrings[resolvedKey] == null) {
            char[] realChars = encodedStrings[resolvedKey].toCharArray();
            int decodeSeed;
            // The seed comes from the low byte of the first still-encoded character through this
            // fixed table; only the byte value 255 reaches the default of 121.
            switch (realChars[0] & 255) {
                case 0 -> decodeSeed = 249;
                case 1 -> decodeSeed = 42;
                case 2 -> decodeSeed = 177;
                case 3 -> decodeSeed = 6;
                case 4 -> decodeSeed = 101;
                case 5 -> decodeSeed = 146;
                case 6 -> decodeSeed = 32;
                case 7 -> decodeSeed = 158;
                case 8 -> decodeSeed = 252;
                case 9 -> decodeSeed = 54;
                case 10 -> decodeSeed = 108;
                case 11 -> decodeSeed = 136;
                case 12 -> decodeSeed = 201;
                case 13 -> decodeSeed = 25;
                case 14 -> decodeSeed = 26;
                case 15 -> decodeSeed = 176;
                case 16 -> decodeSeed = 111;
                case 17 -> decodeSeed = 58;
                case 18 -> decodeSeed = 102;
                case 19 -> decodeSeed = 169;
                case 20 -> decodeSeed = 155;
                case 21 -> decodeSeed = 75;
                case 22 -> decodeSeed = 91;
                case 23 -> decodeSeed = 40;
                case 24 -> decodeSeed = 185;
                case 25 -> decodeSeed = 96;
                case 26 -> decodeSeed = 250;
                case 27 -> decodeSeed = 33;
                case 28 -> decodeSeed = 215;
                case 29 -> decodeSeed = 109;
                case 30 -> decodeSeed = 85;
                case 31 -> decodeSeed = 188;
                case 32 -> decodeSeed = 0;
                case 33 -> decodeSeed = 56;
                case 34 -> decodeSeed = 138;
                case 35 -> decodeSeed = 110;
                case 36 -> decodeSeed = 208;
                case 37 -> decodeSeed = 72;
                case 38 -> decodeSeed = 149;
                case 39 -> decodeSeed = 27;
                case 40 -> decodeSeed = 221;
                case 41 -> decodeSeed = 160;
                case 42 -> decodeSeed = 167;
                case 43 -> decodeSeed = 166;
                case 44 -> decodeSeed = 228;
                case 45 -> decodeSeed = 105;
                case 46 -> decodeSeed = 224;
                case 47 -> decodeSeed = 34;
                case 48 -> decodeSeed = 174;
                case 49 -> decodeSeed = 157;
                case 50 -> decodeSeed = 212;
                case 51 -> decodeSeed = 103;
                case 52 -> decodeSeed = 244;
                case 53 -> decodeSeed = 14;
                case 54 -> decodeSeed = 112;
                case 55 -> decodeSeed = 225;
                case 56 -> decodeSeed = 199;
                case 57 -> decodeSeed = 52;
                case 58 -> decodeSeed = 231;
                case 59 -> decodeSeed = 113;
                case 60 -> decodeSeed = 21;
                case 61 -> decodeSeed = 82;
                case 62 -> decodeSeed = 117;
                case 63 -> decodeSeed = 172;
                case 64 -> decodeSeed = 235;
                case 65 -> decodeSeed = 17;
                case 66 -> decodeSeed = 218;
                case 67 -> decodeSeed = 189;
                case 68 -> decodeSeed = 15;
                case 69 -> decodeSeed = 127;
                case 70 -> decodeSeed = 92;
                case 71 -> decodeSeed = 168;
                case 72 -> decodeSeed = 195;
                case 73 -> decodeSeed = 88;
                case 74 -> decodeSeed = 178;
                case 75 -> decodeSeed = 207;
                case 76 -> decodeSeed = 223;
                case 77 -> decodeSeed = 86;
                case 78 -> decodeSeed = 39;
                case 79 -> decodeSeed = 132;
                case 80 -> decodeSeed = 145;
                case 81 -> decodeSeed = 222;
                case 82 -> decodeSeed = 204;
                case 83 -> decodeSeed = 73;
                case 84 -> decodeSeed = 107;
                case 85 -> decodeSeed = 13;
                case 86 -> decodeSeed = 44;
                case 87 -> decodeSeed = 31;
                case 88 -> decodeSeed = 4;
                case 89 -> decodeSeed = 206;
                case 90 -> decodeSeed = 255;
                case 91 -> decodeSeed = 151;
                case 92 -> decodeSeed = 179;
                case 93 -> decodeSeed = 100;
                case 94 -> decodeSeed = 237;
                case 95 -> decodeSeed = 51;
                case 96 -> decodeSeed = 180;
                case 97 -> decodeSeed = 133;
                case 98 -> decodeSeed = 99;
                case 99 -> decodeSeed = 152;
                case 100 -> decodeSeed = 171;
                case 101 -> decodeSeed = 10;
                case 102 -> decodeSeed = 64;
                case 103 -> decodeSeed = 57;
                case 104 -> decodeSeed = 170;
                case 105 -> decodeSeed = 173;
                case 106 -> decodeSeed = 123;
                case 107 -> decodeSeed = 62;
                case 108 -> decodeSeed = 234;
                case 109 -> decodeSeed = 154;
                case 110 -> decodeSeed = 3;
                case 111 -> decodeSeed = 246;
                case 112 -> decodeSeed = 239;
                case 113 -> decodeSeed = 162;
                case 114 -> decodeSeed = 38;
                case 115 -> decodeSeed = 97;
                case 116 -> decodeSeed = 7;
                case 117 -> decodeSeed = 16;
                case 118 -> decodeSeed = 226;
                case 119 -> decodeSeed = 137;
                case 120 -> decodeSeed = 22;
                case 121 -> decodeSeed = 12;
                case 122 -> decodeSeed = 129;
                case 123 -> decodeSeed = 119;
                case 124 -> decodeSeed = 233;
                case 125 -> decodeSeed = 37;
                case 126 -> decodeSeed = 236;
                case 127 -> decodeSeed = 193;
                case 128 -> decodeSeed = 95;
                case 129 -> decodeSeed = 211;
                case 130 -> decodeSeed = 59;
                case 131 -> decodeSeed = 87;
                case 132 -> decodeSeed = 219;
                case 133 -> decodeSeed = 220;
                case 134 -> decodeSeed = 148;
                case 135 -> decodeSeed = 78;
                case 136 -> decodeSeed = 65;
                case 137 -> decodeSeed = 159;
                case 138 -> decodeSeed = 61;
                case 139 -> decodeSeed = 131;
                case 140 -> decodeSeed = 227;
                case 141 -> decodeSeed = 144;
                case 142 -> decodeSeed = 200;
                case 143 -> decodeSeed = 48;
                case 144 -> decodeSeed = 203;
                case 145 -> decodeSeed = 183;
                case 146 -> decodeSeed = 83;
                case 147 -> decodeSeed = 71;
                case 148 -> decodeSeed = 24;
                case 149 -> decodeSeed = 245;
                case 150 -> decodeSeed = 181;
                case 151 -> decodeSeed = 9;
                case 152 -> decodeSeed = 205;
                case 153 -> decodeSeed = 196;
                case 154 -> decodeSeed = 11;
                case 155 -> decodeSeed = 161;
                case 156 -> decodeSeed = 142;
                case 157 -> decodeSeed = 30;
                case 158 -> decodeSeed = 49;
                case 159 -> decodeSeed = 116;
                case 160 -> decodeSeed = 41;
                case 161 -> decodeSeed = 55;
                case 162 -> decodeSeed = 241;
                case 163 -> decodeSeed = 186;
                case 164 -> decodeSeed = 122;
                case 165 -> decodeSeed = 216;
                case 166 -> decodeSeed = 182;
                case 167 -> decodeSeed = 84;
                case 168 -> decodeSeed = 90;
                case 169 -> decodeSeed = 229;
                case 170 -> decodeSeed = 63;
                case 171 -> decodeSeed = 251;
                case 172 -> decodeSeed = 230;
                case 173 -> decodeSeed = 120;
                case 174 -> decodeSeed = 79;
                case 175 -> decodeSeed = 94;
                case 176 -> decodeSeed = 115;
                case 177 -> decodeSeed = 217;
                case 178 -> decodeSeed = 139;
                case 179 -> decodeSeed = 192;
                case 180 -> decodeSeed = 150;
                case 181 -> decodeSeed = 254;
                case 182 -> decodeSeed = 253;
                case 183 -> decodeSeed = 164;
                case 184 -> decodeSeed = 69;
                case 185 -> decodeSeed = 2;
                case 186 -> decodeSeed = 202;
                case 187 -> decodeSeed = 46;
                case 188 -> decodeSeed = 175;
                case 189 -> decodeSeed = 232;
                case 190 -> decodeSeed = 214;
                case 191 -> decodeSeed = 143;
                case 192 -> decodeSeed = 197;
                case 193 -> decodeSeed = 135;
                case 194 -> decodeSeed = 213;
                case 195 -> decodeSeed = 163;
                case 196 -> decodeSeed = 98;
                case 197 -> decodeSeed = 76;
                case 198 -> decodeSeed = 128;
                case 199 -> decodeSeed = 53;
                case 200 -> decodeSeed = 5;
                case 201 -> decodeSeed = 89;
                case 202 -> decodeSeed = 74;
                case 203 -> decodeSeed = 106;
                case 204 -> decodeSeed = 68;
                case 205 -> decodeSeed = 93;
                case 206 -> decodeSeed = 118;
                case 207 -> decodeSeed = 114;
                case 208 -> decodeSeed = 134;
                case 209 -> decodeSeed = 184;
                case 210 -> decodeSeed = 125;
                case 211 -> decodeSeed = 124;
                case 212 -> decodeSeed = 1;
                case 213 -> decodeSeed = 36;
                case 214 -> decodeSeed = 77;
                case 215 -> decodeSeed = 141;
                case 216 -> decodeSeed = 126;
                case 217 -> decodeSeed = 50;
                case 218 -> decodeSeed = 247;
                case 219 -> decodeSeed = 165;
                case 220 -> decodeSeed = 198;
                case 221 -> decodeSeed = 209;
                case 222 -> decodeSeed = 140;
                case 223 -> decodeSeed = 80;
                case 224 -> decodeSeed = 243;
                case 225 -> decodeSeed = 240;
                case 226 -> decodeSeed = 66;
                case 227 -> decodeSeed = 187;
                case 228 -> decodeSeed = 191;
                case 229 -> decodeSeed = 8;
                case 230 -> decodeSeed = 156;
                case 231 -> decodeSeed = 104;
                case 232 -> decodeSeed = 153;
                case 233 -> decodeSeed = 210;
                case 234 -> decodeSeed = 43;
                case 235 -> decodeSeed = 45;
                case 236 -> decodeSeed = 147;
                case 237 -> decodeSeed = 20;
                case 238 -> decodeSeed = 238;
                case 239 -> decodeSeed = 19;
                case 240 -> decodeSeed = 60;
                case 241 -> decodeSeed = 67;
                case 242 -> decodeSeed = 242;
                case 243 -> decodeSeed = 70;
                case 244 -> decodeSeed = 194;
                case 245 -> decodeSeed = 18;
                case 246 -> decodeSeed = 35;
                case 247 -> decodeSeed = 47;
                case 248 -> decodeSeed = 23;
                case 249 -> decodeSeed = 28;
                case 250 -> decodeSeed = 29;
                case 251 -> decodeSeed = 190;
                case 252 -> decodeSeed = 248;
                case 253 -> decodeSeed = 81;
                case 254 -> decodeSeed = 130;
                default -> decodeSeed = 121;
            }

            // The low byte of globalKey XOR stringId minus the seed, wrapped into 0..255; for
            // example a low byte of 10 and a seed of 20 give (10 - 20 + 256) & 255 = 246.
            int varA = (globalKey ^ stringId) & 255;
            varA = (varA - decodeSeed + 256) & 255;

            // The same step on the second byte of globalKey XOR stringId gives the key for odd
            // positions.
            int varB = (((globalKey ^ stringId) & 65535) >>> 8) & 255;
            varB = (varB - decodeSeed + 256) & 255;

            // Even positions use varA and odd positions use varB, so each key moves forward only
            // on its own half of the characters.
            for (int i = 0; i < realChars.length; i++) {
                if (i % 2 == 0) {
                    realChars[i] ^= varA;
                    // Rotates the key right by three within a byte, then mixes in the character
                    // just decoded, so every character depends on all earlier ones at its parity;
                    // for example 0x01 becomes 0x20 before the mix.
                    varA = (varA >>> 3 | varA << 5);
                    varA = (varA ^ realChars[i]) & 255;
                } else {
                    realChars[i] ^= varB;
                    varB = (varB >>> 3 | varB << 5);
                    varB = (varB ^ realChars[i]) & 255;
                }
            }
            // Interning gives every caller the same String instance for a given entry.
            decodedStrings[resolvedKey] = new String(realChars).intern();
        }
        return decodedStrings[resolvedKey];
    }

    /**
     * Same length as encodedStrings; an entry is null until decodeString first decodes it.
     */
    private static final String[] decodedStrings;

    /**
     * Does no work beyond storing the two references; names, the class lookup and field reading
     * all happen on first demand.
     */
    public FieldMapper(LpxPluginImpl plugin, Object target) {
        this.plugin = plugin;
        this.target = target;
    }

    /**
     * Caches the simple name of the target's runtime class on the first call and returns that
     * cached value afterwards.
     */
    public String resolveSimpleName(Object[] args_long) {
        long randMask = ((Long) args_long[0]);
        if (simpleName == null)
            simpleName = target.getClass().getSimpleName();
        return simpleName;
    }

    /**
     * Expects a Long key in slot zero and the plugin in slot one; it may return null, and callers
     * must treat null as not yet available.
     */
    private static Class resolveFieldClass(Object[] args_long_Connection) {
        long randMask = ((Long) args_long_Connection[0]);
        LpxPluginImpl plugin = ((LpxPluginImpl) args_long_Connection[1]);
        // Folds a fixed mask into the caller's key before passing it on to the registry lookup.
        long lookupKey = randMask ^ 0x7e4bcd05c626L;
        // Checked before the lookup so the registry is queried only until a class has been found
        // once.
        if (cachedClass == null) {
            PlayerStateTracker registry = plugin.getRegistry(new Object[0]);
            // Both names are decoded with the low 32 bits of the caller's key as stringId, so that
            // key must match the one the table was built for.
            String firstPart = decodeString(1663278300 + (char) -18930, -1663278300 + -(char) -25481, (int) randMask);
            String secondPart = decodeString(1663278300 + (char) -18931, 1663278300 + (char) -21963, (int) randMask);
            // A missing result leaves cachedClass null, and the next call tries again.
            registry.lookup(new Object[] {lookupKey, firstPart, secondPart})
                    .ifPresent(cls -> cachedClass = cls);
        }
        return cachedClass;
    }

    /**
     * Runs processFields at most once per successful build and returns the cached registry
     * afterwards; it returns null while the class lookup keeps failing.
     */
    public MapRegistry getValues(Object[] args_long) {
        long salt = ((Long) args_long[0]);
        // The key is reshaped here and again inside processFields, so the registry receives the
        // input XOR 0x28a3ac1fbe9e XOR 0x4833b89c71df.
        salt ^= 0x28a3ac1fbe9eL;
        if (values == null)
            processFields(new Object[] {salt});
        return values;
    }

    /**
     * Derives one key for the new MapRegistry and one for the class lookup from a single input,
     * then fills the registry field by field.
     */
    private void processFields(Object[] args_long) {
        long rawKey = (Long) args_long[0];
        long randKey = rawKey ^ 0x4833b89c71dfL;
        long classRand = rawKey ^ 0x1e4ee7c8e675L;
        // Guards against a second fill when the method is reached again after values was set.
        if (values != null)
            return;
        Class fieldClass = resolveFieldClass(new Object[] {classRand, plugin});
        // Returning before values is assigned keeps getValues retrying on later calls.
        if (fieldClass == null)
            return;
        // The registry is published before the loop, so a failure partway leaves it holding only
        // the fields read up to that point.
        values = new MapRegistry(randKey);
        try {
            // Any exception out of the loop body that is not caught inside it ends the whole loop;
            // later fields are not read.
            for (Field field : ReceivedPacket.getFields(target)) {
                // Opens private fields for reading; the flag is set back at the end of each pass.
                field.setAccessible(true);
                String name = field.getName();
                Object value = field.get(target);

                // Boxed types are checked first, then the looked-up class, then the item class; a
                // null value passes no instanceof or isInstance test and lands in the key map.
                if (value instanceof String)
                    values.getDefaultMap(new Object[0]).put(name, (String) value);
                else if (value instanceof Integer)
                    values.getPendingMap(new Object[0]).put(name, (Integer) value);
                else if (value instanceof Float)
                    values.getCacheMap(new Object[0]).put(name, (Float) value);
                else if (value instanceof Double)
                    values.getWindowMap(new Object[0]).put(name, (Double) value);
                else if (value instanceof Boolean)
                    values.getExtraMap(new Object[0]).put(name, (Boolean) value);
                else if (fieldClass.isInstance(value)) {
                    // Values of the looked-up class are stored as their toString text in the same
                    // map as plain strings.
                    try {
                        values.getDefaultMap(new Object[0]).put(name, value.toString());
                    } catch (Exception ignored) {
                        // a failing conversion only skips this field
                    }
                } else if (plugin.getRegistry(new Object[0]).getItemClass(new Object[0]).get().isInstance(value)) {
                    // The converting method is looked up by its decoded name on the stack class
                    // with the item class as its parameter type, and invoked with no receiver, so
                    // it must be static.
                    try {
                        // convert the value to an ItemStack through a static method of the stack class
                        ItemStack stack = (ItemStack) plugin.getRegistry(new Object[0]).getStackClass(new Object[0]).get()
                                .getDeclaredMethod(decodeString(-2064876780 - -14729, 2064876780 - 20558, (int) rawKey),
                                        plugin.getRegistry(new Object[0]).getItemClass(new Object[0]).get())
                                .invoke(null, value);
                        // Only values that converted without an exception reach the data map.
                        values.getDataMap(new Object[0]).put(name, stack);
                    } catch (Exception ignored) {
                        // a failing conversion only skips this field
                    }
                } else values.getKeyMap(new Object[0]).put(name, value);
                // Restores the accessibility flag; a field whose read threw keeps the flag set
                // because the loop stops before this line.
                field.setAccessible(false);
            }
        } catch (Exception e) {
            // The message is built by the supplier only if the logger accepts SEVERE, from a
            // decoded prefix followed by the cached simple name.
            plugin.getLogger().log(Level.SEVERE, e, () -> decodeString(1490528040 - (char) -10848, 1490528040 - (char) -20765, (int) 46281077124173L) + simpleName);
        }
    }

    /**
     * Returns the wrapped object; the array argument is not read.
     */
    public Object getTarget(Object[] args_long) { return target; }

    /**
     * Reads the cache without filling it, so it returns null until resolveSimpleName has run.
     */
    public String getCachedSimpleName(Object[] args_long) { return simpleName; }

    /**
     * Delegates to the target so logs and string joins show the wrapped object.
     */
    @Override
    public String toString() { return target.toString(); }

    static {
        // Fills a four-slot table from two length-prefixed inputs; the first segment of each input
        // has a fixed length and every later one is preceded by one character holding its length.
        String[] strings = new String[4];
        int stringCount = 0;

        // Start obfuscated string decryption
        String encodedInput = "";
        // pos starts at -1 because the loop increments it before each read, which also steps over
        // the length character that ends the previous segment.
        int inputLength = encodedInput.length();
        int segmentLength = 10;
        int pos = -1;
        boolean secondInput = false;

        while (true) {
            pos++;
            // Each segment is read from the character after its length prefix up to the prefix
            // value.
            String segment = encodedInput.substring(pos, pos + segmentLength);
            char[] chars = segment.toCharArray();
            for (int i = 0, len = chars.length; i < len; i++) {
                char c = chars[i];
                int decKey;
                // Each character is XORed with a key picked by its position modulo 7, and the
                // count restarts for every segment.
                switch (i % 7) {
                    case 0 -> decKey = 45;
                    case 1 -> decKey = 95;
                    case 2 -> decKey = 9;
                    case 3 -> decKey = 104;
                    case 4 -> decKey = 26;
                    case 5 -> decKey = 16;
                    default -> decKey = 104;
                }

                chars[i] = (char) (c ^ decKey);
            }

            // stringCount must stay below four, the size of the table, across both inputs
            // together.
            strings[stringCount++] = new String(chars).intern();

            // each following segment is prefixed by its length
            pos += segmentLength;
            // While characters remain, the one at pos gives the next segment's length and the loop
            // reads again.
            if (pos < inputLength) {
                segmentLength = encodedInput.charAt(pos);
                continue;
            }
            // After the second input is used up the table is complete and the loop ends.
            if (secondInput)
                break;
            // the table is stored in two parts
            encodedInput = "";
            inputLength = encodedInput.length();
            // The first segment of the second input has length 12 rather than 10.
            segmentLength = 12;
            pos = -1;
            secondInput = true;
        }
        // End obfuscated string decryption
        encodedStrings = strings;
        // Sized to match encodedStrings, so every index decodeString accepts has a cache slot.
        decodedStrings = new String[4];
    }
}
