/*
 * Builds a registry of ParticleType definitions when the class loads. The static initializer
 * decrypts a string table and a number table with DES, uses the numbers to place client versions
 * into the array handed to a TypesBuilder, and then creates each public definition through define.
 * define records each definition in a name map and, for every version the builder reports, in a
 * per-data-index map keyed by the definition's numeric id; getByName and getById read those two
 * maps. Any exception during loading is rethrown as it is, so the class fails to initialise rather
 * than leaving its constants partly assigned.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data.ParticleData;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data.ParticleBlockStateData;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data.ParticleDustColorTransitionData;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data.ParticleDustData;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data.ParticleItemStackData;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data.ParticleSculkChargeData;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data.ParticleShriekData;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data.ParticleVibrationData;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.type.ParticleType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.type.StaticParticleType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.mappings.TypesBuilder;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.mappings.TypesBuilderData;

import it.jalvedex.lpx.api.check.CheckResult;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DataRegistry {
    // Decrypts the packed string and number tables, then registers every definition.
    static {
        try {
            // The same constant as the static key field; XOR with a fixed mask gives the 64-bit
            // seed whose bytes form the DES key.
            long key = 74736154502661L;
            long keySeed = key ^ 0x51f6e7e7c7e8L;

            Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keySeed >>> 56);
            // Byte i of the key is bits 56-8i through 63-8i of the seed: shifting left by i*8
            // drops the higher bytes, and >>> 56 brings the wanted byte down, so for i = 1 the
            // second-highest byte is kept and the array holds the seed in big-endian order, the
            // same order readLong reads.
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (keySeed << index * 8 >>> 56);
            }
            stringCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Sized for indices 0 to 104, which are exactly the indices used by the define calls
            // below; a table yielding more chunks than that would overflow the array.
            String[] strings = new String[105];
            int stringCount = 0;

            // Each table starts with an 8 character chunk; every following chunk is prefixed by its length.
            for (String table : new String[]{"", ""}) {
                int tableLength = table.length();
                // '\b' is char 8, the fixed length of the first chunk. Position starts at -1 so
                // that the increment at the top of the loop lands on 0 for the first chunk and
                // skips the length character for every later chunk. For example, with a length
                // character at index 8 holding 16, the second pass reads characters 9 to 24.
                char chunkLength = '\b';
                int position = -1;
                while (true) {
                    position++;
                    String chunk = table.substring(position, position + chunkLength);
                    // ISO-8859-1 maps each char from 0 to 255 to a single byte, so the table's
                    // characters become the ciphertext bytes one for one; PKCS5 padding is removed
                    // by the cipher, and interning lets equal names share one String instance.
                    strings[stringCount++] = decodeString(stringCipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    if ((position += chunkLength) >= tableLength) {
                        break;
                    }
                    chunkLength = table.charAt(position);
                }
            }

            // NoPadding suits this table because every block is exactly eight bytes; the key is
            // derived from keySeed in the same way as the string key.
            Cipher numberCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory numberKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] numberKeyBytes = new byte[8];
            numberKeyBytes[0] = (byte) (keySeed >>> 56);
            for (int index = 1; index < 8; index++) {
                numberKeyBytes[index] = (byte) (keySeed << index * 8 >>> 56);
            }
            numberCipher.init(Cipher.DECRYPT_MODE, numberKeyFactory.generateSecret(new DESKeySpec(numberKeyBytes)), new IvParameterSpec(new byte[8]));

            // Holds eight values, indices 0 to 7, which are the indices used below to size and
            // fill the version array.
            long[] numbers = new long[8];
            int numberCount = 0;

            // Each table is a sequence of 8 byte blocks.
            for (String table : new String[]{"", ""}) {
                int tableLength = table.length();
                int position = 0;
                do {
                    byte[] block = table.substring(position, position + 8).getBytes("ISO-8859-1");
                    position += 8;
                    long encrypted = readLong(block);
                    byte[] decrypted = numberCipher.doFinal(new byte[]{});
                    numbers[numberCount++] = readLong(decrypted);
                } while (position < tableLength);
            }

            // Both maps must exist before the first define call, because define writes into them;
            // as static finals they are assigned exactly once here.
            definitionsByName = new HashMap<>();
            definitionsByVersionAndId = new HashMap<>();
            String mappingName = strings[39];
            // The array length and the slots after the first six come from the decrypted numbers,
            // so the version order given to TypesBuilder depends on those values.
            ClientVersion[] versions = new ClientVersion[(int) numbers[5]];
            versions[0] = ClientVersion.V_1_12_2;
            versions[1] = ClientVersion.V_1_13;
            versions[2] = ClientVersion.V_1_13_2;
            versions[3] = ClientVersion.V_1_14;
            versions[4] = ClientVersion.V_1_15;
            versions[5] = ClientVersion.V_1_16;
            versions[(int) numbers[3]] = ClientVersion.V_1_16_2;
            versions[(int) numbers[6]] = ClientVersion.V_1_17;
            versions[(int) numbers[7]] = ClientVersion.V_1_18;
            versions[(int) numbers[2]] = ClientVersion.V_1_19;
            versions[(int) numbers[4]] = ClientVersion.V_1_19_4;
            versions[(int) numbers[1]] = ClientVersion.V_1_20;
            versions[(int) numbers[0]] = ClientVersion.V_1_20_3;
            // Created before any define call, since define reads its records and versions from
            // this builder.
            fileMappings = new TypesBuilder(mappingName, versions);
            // Plain define calls give types with no payload. Calls that pass a read method and a
            // write lambda give types whose packets carry extra data; each lambda casts the
            // generic ParticleData to the class its write method expects, so a value of another
            // subtype fails with ClassCastException.
            definition0 = define(strings[13]);
            definition84 = define(strings[84]);
            definition4 = define(strings[4], ParticleBlockStateData::read, (reporter, value) -> ParticleBlockStateData.write(reporter, (ParticleBlockStateData) value));
            definition14 = define(strings[14], ParticleBlockStateData::read, (reporter, value) -> ParticleBlockStateData.write(reporter, (ParticleBlockStateData) value));
            definition33 = define(strings[33]);
            definition45 = define(strings[45]);
            definition103 = define(strings[103]);
            definition55 = define(strings[55]);
            definition67 = define(strings[67]);
            definition46 = define(strings[46]);
            definition24 = define(strings[24]);
            definition54 = define(strings[54]);
            definition16 = define(strings[16]);
            definition36 = define(strings[36]);
            definition61 = define(strings[61], ParticleDustData::read, (reporter, value) -> ParticleDustData.write(reporter, (ParticleDustData) value));
            definition75 = define(strings[75], ParticleDustColorTransitionData::read, (reporter, value) -> ParticleDustColorTransitionData.write(reporter, (ParticleDustColorTransitionData) value));
            definition66 = define(strings[66]);
            definition74 = define(strings[74]);
            definition28 = define(strings[28]);
            definition43 = define(strings[43]);
            definition92 = define(strings[92]);
            definition99 = define(strings[99]);
            definition35 = define(strings[35]);
            definition68 = define(strings[68]);
            definition6 = define(strings[6]);
            definition19 = define(strings[19], ParticleBlockStateData::read, (reporter, value) -> ParticleBlockStateData.write(reporter, (ParticleBlockStateData) value));
            definition51 = define(strings[51]);
            definition42 = define(strings[42]);
            definition47 = define(strings[47]);
            definition98 = define(strings[98]);
            definition58 = define(strings[58], ParticleSculkChargeData::read, (reporter, value) -> ParticleSculkChargeData.write(reporter, (ParticleSculkChargeData) value));
            definition104 = define(strings[104]);
            definition44 = define(strings[44]);
            definition87 = define(strings[87]);
            definition85 = define(strings[85]);
            definition10 = define(strings[10]);
            definition56 = define(strings[56]);
            definition95 = define(strings[95]);
            definition64 = define(strings[64]);
            definition40 = define(strings[40], ParticleItemStackData::read, (reporter, value) -> ParticleItemStackData.write(reporter, (ParticleItemStackData) value));
            definition31 = define(strings[31], ParticleVibrationData::read, (reporter, value) -> ParticleVibrationData.write(reporter, (ParticleVibrationData) value));
            definition71 = define(strings[71]);
            definition3 = define(strings[3]);
            definition76 = define(strings[76]);
            definition62 = define(strings[62]);
            definition79 = define(strings[79]);
            definition15 = define(strings[15]);
            definition86 = define(strings[86]);
            definition12 = define(strings[12]);
            definition1 = define(strings[1]);
            definition9 = define(strings[9]);
            definition11 = define(strings[11]);
            definition73 = define(strings[73]);
            definition69 = define(strings[69]);
            definition34 = define(strings[34]);
            definition25 = define(strings[25]);
            definition18 = define(strings[18]);
            definition5 = define(strings[5]);
            definition96 = define(strings[96]);
            definition7 = define(strings[7]);
            definition72 = define(strings[72]);
            definition49 = define(strings[49]);
            definition26 = define(strings[26]);
            definition52 = define(strings[52]);
            definition30 = define(strings[30]);
            definition88 = define(strings[88]);
            definition82 = define(strings[82]);
            definition65 = define(strings[65]);
            definition27 = define(strings[27]);
            definition102 = define(strings[102]);
            definition38 = define(strings[38]);
            definition57 = define(strings[57]);
            definition101 = define(strings[101]);
            definition97 = define(strings[97]);
            definition70 = define(strings[70]);
            definition41 = define(strings[41]);
            definition80 = define(strings[80]);
            definition91 = define(strings[91]);
            definition32 = define(strings[32]);
            definition17 = define(strings[17]);
            definition8 = define(strings[8]);
            definition48 = define(strings[48]);
            definition20 = define(strings[20]);
            definition94 = define(strings[94]);
            definition22 = define(strings[22]);
            definition78 = define(strings[78]);
            definition81 = define(strings[81]);
            definition50 = define(strings[50]);
            definition29 = define(strings[29]);
            definition53 = define(strings[53]);
            definition59 = define(strings[59]);
            definition89 = define(strings[89]);
            definition0b = define(strings[0], ParticleShriekData::read, (reporter, value) -> ParticleShriekData.write(reporter, (ParticleShriekData) value));
            definition2 = define(strings[2]);
            definition90 = define(strings[90]);
            definition100 = define(strings[100]);
            definition60 = define(strings[60]);
            definition37 = define(strings[37]);
            definition23 = define(strings[23]);
            definition83 = define(strings[83]);
            definition93 = define(strings[93]);
            definition63 = define(strings[63]);
            definition77 = define(strings[77]);
            definition21 = define(strings[21]);
            // Placed after every define call in this block; any define made after this line would
            // use the builder once its file mappings have been unloaded.
            DataRegistry.fileMappings.unloadFileMappings();
        } catch (Throwable thrown) {
            // rethrow never returns, and the throw keyword lets the compiler see that this block
            // ends abruptly, which the definite assignment of the static finals needs.
            throw rethrow(thrown);
        }
    }
    /**
     * Keyed by the name string taken from each definition; a second definition with the same name
     * replaces the first.
     */
    private static final Map<String, ParticleType> definitionsByName;
    /**
     * Outer key is the builder's data index cast to byte, so indices above 127 wrap to negative
     * keys; the inner map goes from a version-specific id to its definition.
     */
    private static final Map<Byte, Map<Integer, ParticleType>> definitionsByVersionAndId;
    static final TypesBuilder fileMappings;
    /**
     * Each constant is assigned once in the static block; its number does not match the index of
     * the string used to define it.
     */
    public static final ParticleType definition0, definition84, definition4, definition14, definition33, definition45, definition103, definition55, definition67, definition46, definition24, definition54, definition16, definition36, definition61, definition75, definition66, definition74, definition28, definition43, definition92, definition99, definition35, definition68, definition6, definition19, definition51, definition42, definition47, definition98, definition58, definition104, definition44, definition87, definition85, definition10, definition56, definition95, definition64, definition40, definition31, definition71, definition3, definition76, definition62, definition79, definition15, definition86, definition12, definition1, definition9, definition11, definition73, definition69, definition34, definition25, definition18, definition5, definition96, definition7, definition72, definition49, definition26, definition52, definition30, definition88, definition82, definition65, definition27, definition102, definition38, definition57, definition101, definition97, definition70, definition41, definition80, definition91, definition32, definition17, definition8, definition48, definition20, definition94, definition22, definition78, definition81, definition50, definition29, definition53, definition59, definition89, definition0b, definition2, definition90, definition100, definition60, definition37, definition23, definition83, definition93, definition63, definition77, definition21;
    private static final long key = 74736154502661L;

    /**
     * Fetches the builder record for the name, wraps it with the payload reader and writer,
     * registers the result by name, and then adds it to the id map of each version's data index.
     * Versions that share a data index share one inner map, so for that index a later definition
     * with the same id replaces an earlier one.
     */
    public static ParticleType define(String name, Function<PacketWrapper<?>, ParticleData> reader, BiConsumer<PacketWrapper<?>, ParticleData> writer) {
        long seed = key ^ 0x20e082733dcL;
        TypesBuilderData record = fileMappings.defineFromArray(name);
        ParticleType definition = new StaticParticleType(record, reader, writer);
        // The key is the definition's own name, not the name argument passed in.
        definitionsByName.put(definition.getName().toString(), definition);

        for (ClientVersion version : fileMappings.getVersions()) {
            int dataIndex = fileMappings.getDataIndex(version);
            // The inner map for a data index is created the first time any definition touches that
            // index.
            Map<Integer, ParticleType> definitionsById = definitionsByVersionAndId.computeIfAbsent((byte) dataIndex, ignored -> new HashMap<>());
            definitionsById.put(definition.getId(version), definition);
        }

        return definition;
    }

    /**
     * Used for types without payload: each read yields a new empty ParticleData and the writer
     * writes nothing.
     */
    public static ParticleType define(String name) {
        return define(name, reporter -> new ParticleData(), (reporter, value) -> {
        });
    }

    /**
     * Returns null for a name that no define call registered.
     */
    public static ParticleType getByName(String name) {
        return definitionsByName.get(name);
    }

    /**
     * Resolves the version to the builder's data index, then looks up the id in that index's map;
     * an id not registered for that index gives null.
     */
    public static ParticleType getById(ClientVersion version, int id) {
        long seed = key ^ 0x2f897cd08d90L;
        String marker = CheckResult.getMarker();
        int dataIndex = fileMappings.getDataIndex(version);
        Map<Integer, ParticleType> definitionsById = definitionsByVersionAndId.get((byte) dataIndex);

        try {
            ParticleType definition = definitionsById.get(id);
            if (marker != null) {
                PacketWrapper.setState(new String[2]);
            }

            return definition;
        } catch (CheckException2 exception) {
            throw exception;
        }
    }

    // Decodes the decrypted bytes as one, two or three byte UTF-8 style sequences.
    private static String decodeString(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            int value = 0xff & bytes[index];
            if (value < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                index++;
                chars[count++] = (char) (high | (char) (bytes[index] & 0x3f));
            } else if (index < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                index++;
                char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
                index++;
                chars[count++] = (char) (middle | (char) (bytes[index] & 0x3f));
            }
        }
        return new String(chars, 0, count);
    }

    // Reads the first 8 bytes as a big-endian long.
    private static long readLong(byte[] bytes) {
        return (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
