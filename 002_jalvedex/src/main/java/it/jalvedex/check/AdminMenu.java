/*
 * Fills and builds a one-row Bukkit inventory menu for a player. create() assembles the menu
 * through MenuBuilder and registers this object as its provider, and accept() places items in row
 * 0: a server-version item, a permission-dependent button, and a book that opens another menu.
 * Texts and two numbers come from a string table and an int table, reached through per-site call
 * sites that decrypt one entry with DES on first use and then bind a constant handle. Each caller
 * passes a long key, which is XORed with fixed constants to get the keys for nested calls and
 * table lookups.
 */
package it.jalvedex.check;

import it.jalvedex.anticheat.Callback;
import it.jalvedex.anticheat.ClickableItem;
import it.jalvedex.anticheat.ConfigProvider;
import it.jalvedex.anticheat.InventoryMenu;
import it.jalvedex.anticheat.ItemBuilder;
import it.jalvedex.anticheat.LpxPluginImpl;
import it.jalvedex.anticheat.MenuBuilder;
import it.jalvedex.anticheat.MessageCommand;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Implements Callback so the menu framework can hand accept an Object[] of key, player and item
 * grid; create() passes this object as the menu's provider.
 */
public class AdminMenu implements Callback {

    /**
     * Mixed into the keys of create(), both click handlers and the static initializer's DES key,
     * so changing it changes every derived key and the table lookups stop matching their entries.
     */
    private static final long SEED = 57373632225655L;
    /**
     * Supplies the channel injector used as the menu manager in create() and the packet protocol
     * whose stage opens the book's menu.
     */
    private final LpxPluginImpl plugin;
    /**
     * One long per int table entry, filled by the static initializer and read by index in
     * decryptInt.
     */
    private static final long[] encryptedInts;
    /**
     * Maps a thread id to an Object[3] of Cipher, SecretKeyFactory and IV, so each thread reuses
     * its own Cipher instance across string lookups.
     */
    private static final Map stringCiphers;
    /**
     * Values from the static initializer's pass; decryptString decrypts each one again with the
     * key its call site passes.
     */
    private static final String[] encryptedStrings;
    /**
     * Per-thread cipher objects for decryptInt, laid out as in stringCiphers.
     */
    private static final Map intCiphers;
    /**
     * Memoised int results by table index; null means the entry has not been decrypted yet.
     */
    private static final Integer[] intCache;
    /**
     * Memoised string results by table index, with the same null-means-pending rule as intCache.
     */
    private static final String[] stringCache;

    /**
     * Only stores the plugin; the menu itself is built later by create().
     */
    public AdminMenu(LpxPluginImpl plugin) {
        this.plugin = plugin;
    }

    /**
     * Expects args[0] a Long key, args[1] the Player and args[2] the ConfigProvider grid; another
     * type in any slot ends in a ClassCastException.
     */
    @Override
    public void accept(Object[] args) {
        long key = ((Long) args[0]).longValue();
        Player player = (Player) args[1];
        ConfigProvider grid = (ConfigProvider) args[2];
        // The three derived keys are passed as the last argument of setName, setLoreLines and
        // withName respectively.
        long nameKey = key ^ 0x326b83920413L;
        long loreKey = key ^ 0x17a2d2b9f6d0L;
        long buttonKey = key ^ 0x13c48ec2c8d7L;
        // A null result skips both position-4 items and goes straight to the book; otherwise the
        // player's permission decides which of the two is shown.
        String reporters = MessageCommand.getKey();
        infoButtons: {
            lockedButton: {
                try {
                    // Gray name made of a table string followed by the server version's release
                    // name as reported by PacketEvents; it has no click handler and sits at
                    // position 0,0.
                    ItemStack versionItem = ItemBuilder.fromMaterial(new Object[]{Material.WATER_BUCKET}).setName(new Object[]{ChatColor.GRAY + stringSite0(6920, 0xbda99181ea2b6acL ^ key) + PacketEvents.getAPI().getServerManager().getVersion().getReleaseName(), nameKey}).getStack(new Object[0]);
                    grid.withName(new Object[]{0, 0, ClickableItem.ofItem(new Object[]{versionItem}), buttonKey});
                    // Leaving infoButtons here skips the admin and locked items alike.
                    if (reporters == null) break infoButtons;
                    // Without the table permission the flow leaves lockedButton and places the
                    // barrier item instead of the clickable one.
                    if (!player.hasPermission(stringSite1(20217, 0x4bef960d893e635cL ^ key))) break lockedButton;
                } catch (CheckException e) {
                    // sameException returns its argument unchanged, so the original CheckException
                    // propagates as is.
                    throw sameException(e);
                }
                try {
                    // Built only for players holding the permission; it occupies position 0,4, the
                    // same place the locked item would take.
                    ItemStack adminItem = ItemBuilder.fromMaterial(new Object[]{Material.NETHER_STAR}).setName(new Object[]{ChatColor.DARK_PURPLE + stringSite2(27363, 0x7a88b6d504d1c745L ^ key), nameKey}).getStack(new Object[0]);
                    grid.withName(new Object[]{0, 4, ClickableItem.create(new Object[]{adminItem, (Consumer<InventoryClickEvent>) event -> {
                        // The click key depends only on SEED and a constant, not on accept's key,
                        // so the command string resolves the same way on every click.
                        long clickKey = SEED ^ 0x64fc8ed51d09L;
                        // Runs the decrypted command as the clicking player, then closes the
                        // inventory.
                        player.performCommand(stringSite3(2852, 0x372d5340de96a670L ^ clickKey));
                        player.closeInventory();
                    }}), buttonKey});
                    // A negative key returns here, so the book is not added for it.
                    if (key < 0L) return;
                    // A non-null reporters value jumps past the locked item to the book.
                    if (reporters != null) break infoButtons;
                    PacketWrapper.setState(new String[2]);
                } catch (CheckException e) {
                    throw sameException(e);
                }
            }
            // Barrier item with one red bold lore line; ofItem gives it no click handler, unlike
            // the admin button.
            ItemStack lockedItem = ItemBuilder.fromMaterial(new Object[]{Material.BARRIER}).setName(new Object[]{ChatColor.DARK_PURPLE + stringSite4(28487, 0x459c91a930b3c2e6L ^ key), nameKey}).setLoreLines(new Object[]{loreKey, new String[]{ChatColor.RED + ChatColor.BOLD.toString() + stringSite5(20461, 0x15843fb16e56e24eL ^ key)}}).getStack(new Object[0]);
            grid.withName(new Object[]{0, 4, ClickableItem.ofItem(new Object[]{lockedItem}), buttonKey});
        }
        // The book's position comes from the int table rather than a literal.
        int bookSlot = intSite6(32758, 0xf2ffeb06fd2163bL ^ key);
        ItemStack bookItem = ItemBuilder.fromMaterial(new Object[]{Material.BOOK}).setName(new Object[]{ChatColor.DARK_PURPLE + stringSite7(1258, 0x2e9d35dd8902294aL ^ key), nameKey}).getStack(new Object[0]);
        // The book's handler opens a second menu for the same player through the plugin's packet
        // protocol stage.
        grid.withName(new Object[]{0, bookSlot, ClickableItem.create(new Object[]{bookItem, (Consumer<InventoryClickEvent>) event -> {
            long clickKey = SEED ^ 0x73355d5aed06L;
            // the keys that FlagMenu's page buttons pass to the menu and its opening, carried through newStage and openMenu
            long openKey = clickKey ^ 0x4755d7467925L;
            long menuKey = clickKey ^ 0x143f3d3e9aL;
            plugin.getPacketProtocol(new Object[0]).newStage(new Object[]{menuKey}).openMenu(new Object[]{player, openKey});
        }}), buttonKey});
    }

    /**
     * Expects args[0] a Long key, which is XORed with SEED before the build and builder keys and
     * the table lookups are derived from it.
     */
    public InventoryMenu create(Object[] args) {
        long key = ((Long) args[0]).longValue();
        key = SEED ^ key;
        long buildKey = key ^ 0x66f4d2aca866L;
        long builderKey = key ^ 0x6dcf3d8fa581L;
        // The menu id, the size's second value and both title parts come from the tables; the
        // first size value is 1, matching the single row accept fills.
        MenuBuilder builder = InventoryMenu.newSession(new Object[]{builderKey}).withId(new Object[]{stringSite8(29879, 0x21051586104d8de9L ^ key)}).withProvider(new Object[]{this}).withManager(new Object[]{plugin.getChannelInjector(new Object[0])}).withSize(new Object[]{1, intSite9(23914, 0x294262c1c2b0e057L ^ key)}).withTitle(new Object[]{ChatColor.DARK_PURPLE + ChatColor.BOLD.toString() + stringSite10(16208, 0x5bf79a25f9c460fL ^ key) + ChatColor.LIGHT_PURPLE + stringSite11(7334, 0x5f114b50056065f5L ^ key)});
        return builder.build(new Object[]{buildKey});
    }

    // Decrypts the encrypted string table and prepares the integer constant table.
    static {
        // Any failure in this block fails class initialisation, so the class cannot be used
        // afterwards.
        try {
            stringCiphers = new HashMap(13);
            // The outer DES key comes from SEED alone, so this pass needs no caller key.
            long seed = SEED ^ 0xb762491ec1aL;
            Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory stringKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] stringKeyBytes = new byte[8];
            // Splits seed into 8 big-endian bytes; for 0x0102030405060708 the loop gives 01, 02
            // ... 08, byte i being (seed << 8i) >>> 56.
            stringKeyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                stringKeyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; CBC starts from a fresh 8-byte IV array.
            stringCipher.init(2, stringKeyFactory.generateSecret(new DESKeySpec(stringKeyBytes)), new IvParameterSpec(new byte[8]));
            String[] decrypted = new String[10];
            int count = 0;
            String data = "";
            int dataLength = data.length();
            // The first chunk's length is preset to 24; each later chunk is preceded by one char
            // holding its length, which offset++ skips.
            char chunkLength = (char) 24;
            int offset = -1;
            // Runs over two data segments: the first starts with a 24-char chunk, the second with
            // a 16-char chunk, and the loop ends when the second segment is exhausted.
            chunks: while (true) {
                offset++;
                String chunk = data.substring(offset, offset + chunkLength);
                int stage = -1;
                while (true) {
                    // ISO-8859-1 turns each char 0..255 into exactly one byte, so the ciphertext
                    // survives being held in a String; the plaintext is read as modified UTF-8 and
                    // interned.
                    String value = decodeModifiedUtf8(stringCipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (stage) {
                        // Stage 0 means the second segment: running out of data there ends the
                        // whole loop.
                        case 0: {
                            decrypted[count++] = value;
                            if ((offset += chunkLength) < dataLength) {
                                chunkLength = data.charAt(offset);
                                break;
                            }
                            break chunks;
                        }
                        // Stage -1 covers the first segment; running out of data resets offset,
                        // length and data to start the second segment.
                        default: {
                            decrypted[count++] = value;
                            if ((offset += chunkLength) < dataLength) {
                                chunkLength = data.charAt(offset);
                                continue chunks;
                            }
                            data = "";
                            dataLength = data.length();
                            chunkLength = (char) 16;
                            offset = -1;
                            break;
                        }
                    }
                    // Skips the length char before cutting the next chunk.
                    offset++;
                    chunk = data.substring(offset, offset + chunkLength);
                    stage = 0;
                }
            }
            encryptedStrings = decrypted;

            // Caches are sized to the 10 string and 2 int entries; each map starts with capacity
            // 13.
            stringCache = new String[10];
            intCiphers = new HashMap(13);

            // NoPadding, because each int entry is exactly one 8-byte DES block.
            Cipher intCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory intKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] intKeyBytes = new byte[8];
            intKeyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                intKeyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            intCipher.init(2, intKeyFactory.generateSecret(new DESKeySpec(intKeyBytes)), new IvParameterSpec(new byte[8]));
            long[] values = new long[2];
            int valueIndex = 0;
            String intData = "";
            int intDataLength = intData.length();
            int position = 0;
            // Consumes 8 chars per entry until the int data is used up.
            do {
                int start = position;
                position += 8;
                byte[] block = intData.substring(start, position).getBytes("ISO-8859-1");
                int slot = valueIndex++;
                long packed = (long) (block[0] & 255) << 56 ;
                packed |= (long) (block[1] & 255) << 48 ;
                packed |= (long) (block[2] & 255) << 40 ;
                packed |= (long) (block[3] & 255) << 32 ;
                packed |= (long) (block[4] & 255) << 24 ;
                packed |= (long) (block[5] & 255) << 16 ;
                packed |= (long) (block[6] & 255) << 8 ;
                packed |= (long) block[7] & 255;
                byte[] plain = intCipher.doFinal(new byte[]{});
                // The 8 plaintext bytes are read back big-endian into a long, byte 0 becoming the
                // top 8 bits.
                values[slot] = (long) (plain[0] & 255) << 56 ;
                values[slot] |= (long) (plain[1] & 255) << 48 ;
                values[slot] |= (long) (plain[2] & 255) << 40 ;
                values[slot] |= (long) (plain[3] & 255) << 32 ;
                values[slot] |= (long) (plain[4] & 255) << 24 ;
                values[slot] |= (long) (plain[5] & 255) << 16 ;
                values[slot] |= (long) (plain[6] & 255) << 8 ;
                values[slot] |= (long) plain[7] & 255;
            } while (position < intDataLength);
            encryptedInts = values;

            intCache = new Integer[2];
        }
        catch (Throwable t) {
            // rethrow lets checked exceptions leave the initializer unwrapped.
            throw rethrow(t);
        }
    }

    /**
     * Returns its argument so callers can write throw sameException(e) and keep the same exception
     * object.
     */
    private static CheckException sameException(CheckException exception) {
        return exception;
    }

    /**
     * Decodes Java's modified UTF-8: a byte below 0xC0 becomes one char, a 0xC0..0xDF lead takes
     * one more byte, and a higher lead takes two only when two bytes remain, otherwise it is
     * dropped. For C3 A9, (3 << 6) | 0x29 gives 233, which is é. A two-byte lead in the last
     * position reads past the array and throws ArrayIndexOutOfBoundsException.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        int count = 0;
        int bytes_len = bytes.length;
        char[] chars = new char[bytes_len];
        for (int i = 0; i < bytes_len; i++) {
            int c = bytes[i] & 0xFF;
            if (c < 192) {
                chars[count++] = (char) c;
                continue;
            }
            if (c < 224) {
                chars[count] = (char) ((c & 31) << 6);
                chars[count++] |= (char) (bytes[++i] & 63);
                continue;
            }
            if (i < bytes_len - 2) {
                chars[count] = (char) ((c & 15) << 12);
                chars[count] |= (char) ((bytes[++i] & 63) << 6);
                chars[count++] |= (char) (bytes[++i] & 63);
            }
        }
        // count never exceeds the byte count, so the char array sized to bytes.length is large
        // enough.
        return new String(chars, 0, count);
    }

    // Decrypts a table string on first use with a per-thread DES cipher and caches it.
    private static String decryptString(int index, long key) {
        try {
            index ^= (int) (key & 0x7FFFL) ^ 20778;
            // Only a missing entry is decrypted; concurrent first calls may both decrypt, but they
            // store the same value.
            if (stringCache[index] == null) {
                Object[] out;

                try {
                    // Cipher objects are kept per thread id so two threads never share one Cipher
                    // instance.
                    long threadId = Thread.currentThread().getId();
                    out = (Object[]) stringCiphers.get(threadId);
                    if (out == null) {
                        out = new Object[3];
                        out[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        out[1] = SecretKeyFactory.getInstance("DES");
                        out[2] = new IvParameterSpec(new byte[8]);
                        stringCiphers.put(threadId, out);
                    }
                } catch (Exception e) {
                    // Lookup failures are wrapped in a RuntimeException and then rethrown
                    // unchanged by the outer catch.
                    throw new RuntimeException("", e);
                }

                byte[] longBytes = new byte[8];
                longBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    // i << 3 is i * 8, so this is the same big-endian split used in the static
                    // initializer.
                    longBytes[i] = (byte) ((key << (i << 3)) >>> 56);
                }

                DESKeySpec desKeySpec = new DESKeySpec(longBytes);
                // The cipher is re-initialised on every miss because each index may arrive with a
                // different key.
                SecretKey secretKey = ((SecretKeyFactory) out[1]).generateSecret(desKeySpec);
                ((Cipher) out[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) out[2]);

                byte[] in = encryptedStrings[index].getBytes("ISO-8859-1");
                byte[] decrypted = ((Cipher) out[0]).doFinal(in);
                // The decrypted bytes are decoded with the same modified UTF-8 reader as the outer
                // pass.
                stringCache[index] = decodeModifiedUtf8(decrypted);
            }
            return stringCache[index];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Runs on a call site's first invocation: it decrypts once, then sets the site's target to a
     * constant that drops the int and long arguments, so later calls return the string without
     * decrypting.
     */
    private static Object linkString(MethodHandles.Lookup lookup, MutableCallSite callSite, String type, Object[] args) {
        int index = (Integer) args[0];
        long key = (Long) args[1];
        String result = decryptString(index, key);
        // dropArguments at position 0 makes the constant accept (int, long) again, matching
        // stringSiteType.
        MethodHandle target = MethodHandles.dropArguments(MethodHandles.constant(String.class, result), (int) 0, int.class, long.class);
        callSite.setTarget(target);
        return result;
    }

    /**
     * Creates a site whose first target is linkString with lookup, site and name prebound and the
     * two call arguments collected into an Object[]; explicitCastArguments adapts its Object
     * result to the site's String type.
     */
    private static CallSite stringBootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle linkFunction = linkStringHandle().asCollector(Object[].class, type.parameterCount());
            linkFunction = MethodHandles.insertArguments(linkFunction, 0, lookup, callSite, name);
            linkFunction = MethodHandles.explicitCastArguments(linkFunction, type);
            callSite.setTarget(linkFunction);
        } catch (Exception e) {
            // The message carries the site name and type so a failed link names the site involved.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return callSite;
    }

    /**
     * Same scheme as decryptString with its own constant and cache: the index is unscrambled with
     * the key's low 15 bits, and a cached value is returned at once.
     */
    private static int decryptInt(int index, long key) {
        index ^= (int) (key & 0x7FFFL) ^ 5440;
        if (intCache[index] != null) {
            return intCache[index];
        }
        byte[] longBytes = new byte[] { };
        key = encryptedInts[index];
        byte[] encryptedBytes = new byte[] { };
        byte[] bytes;
        int result;

        // Per-thread cipher objects come from intCiphers and are created on a thread's first miss.
        long threadId = Thread.currentThread().getId();
        Object[] out = (Object[]) intCiphers.get(threadId);
        try {
            if (out == null) {
                out = new Object[3];
                out[0] = Cipher.getInstance("DES/CBC/NoPadding");
                out[1] = SecretKeyFactory.getInstance("DES");
                out[2] = new IvParameterSpec(new byte[8]);
                intCiphers.put(threadId, out);
            }

            DESKeySpec desKeySpec = new DESKeySpec(longBytes);
            SecretKey secretKey = ((SecretKeyFactory) out[1]).generateSecret(desKeySpec);
            Cipher cipher = ((Cipher) out[0]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) out[2]);
            bytes = cipher.doFinal(encryptedBytes);
        } catch (Exception e) {
            throw new RuntimeException("", e);
        }

        // Only plaintext bytes 4..7 form the int, big-endian; for 00 00 00 00 00 00 01 2C the
        // result is 300, and bytes 0..3 are ignored.
        result = bytes[4] & 0xFF;
        result <<= 8;

        result |= bytes[5] & 0xFF;
        result <<= 8;

        result |= bytes[6] & 0xFF;
        result <<= 8;

        result |= bytes[7] & 0xFF;

        // The result is cached by the unscrambled index, so different keys that map to one index
        // share an entry.
        intCache[index] = result;
        return intCache[index];
    }

    /**
     * int counterpart of linkString: it decrypts once and rebinds the site to a constant int
     * handle taking (int, long).
     */
    private static int linkInt(MethodHandles.Lookup lookup, MutableCallSite callSite, String type, Object[] args) {
        int index = (Integer) args[0];
        long key = (Long) args[1];
        int result = decryptInt(index, key);
        MethodHandle target = MethodHandles.dropArguments(MethodHandles.constant(int.class, result) , (int) 0, int.class, long.class);
        callSite.setTarget(target);
        return result;
    }

    /**
     * Mirrors stringBootstrap but links through linkInt, whose int result needs no cast
     * adaptation.
     */
    private static CallSite intBootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle linkFunction = MethodHandles.insertArguments(linkIntHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name);
            linkFunction = MethodHandles.explicitCastArguments(linkFunction, type);
            callSite.setTarget(linkFunction);
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return callSite;
    }

    /**
     * The unchecked cast to T is erased, so any Throwable, checked ones included, leaves without
     * being wrapped; the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Each site method owns one Linkage slot (slot 0 here); the first call creates and stores its
     * call site, and a LinkageError raised then is stored so every later call throws it again.
     */
    private static String stringSite0(int i, long k) {
        Linkage e = Linkage.cells.get(0);
        if (e == null) {
            try {
                e = Linkage.keep(0, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                e = Linkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature, which is why the result is
            // cast straight to String.
            return (String)((CallSite) e.get()).getTarget().invokeExact(i, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the string bootstrap method once and keeps it in slot 1; a reflective failure is
     * turned into the matching LinkageError by Linkage.failure.
     */
    private static MethodHandle stringBootstrapHandle() {
        Linkage e = Linkage.cells.get(1);
        if (e == null) {
            try {
                e = Linkage.keep(1, MethodHandles.lookup().findStatic(AdminMenu.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                e = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure2) {
                e = Linkage.keep(1, null, failure2);
            }
        }
        return (MethodHandle)e.get();
    }

    /**
     * Matches the (Lookup, String, MethodType)CallSite signature shared by stringBootstrap and
     * intBootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * The shape every string site calls with: an int index and a long key, returning String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same steps as stringSite0, stored in slot 2.
     */
    private static String stringSite1(int i, long k) {
        Linkage e = Linkage.cells.get(2);
        if (e == null) {
            try {
                e = Linkage.keep(2, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                e = Linkage.keep(2, null, failure);
            }
        }
        try {
            return (String)((CallSite) e.get()).getTarget().invokeExact(i, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same steps as stringSite0, stored in slot 3.
     */
    private static String stringSite2(int i, long k) {
        Linkage e = Linkage.cells.get(3);
        if (e == null) {
            try {
                e = Linkage.keep(3, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                e = Linkage.keep(3, null, failure);
            }
        }
        try {
            return (String)((CallSite) e.get()).getTarget().invokeExact(i, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 4; its caller, the admin button's handler, passes a key derived from SEED.
     */
    private static String stringSite3(int i, long k) {
        Linkage e = Linkage.cells.get(4);
        if (e == null) {
            try {
                e = Linkage.keep(4, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                e = Linkage.keep(4, null, failure);
            }
        }
        try {
            return (String)((CallSite) e.get()).getTarget().invokeExact(i, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same steps as stringSite0, stored in slot 5.
     */
    private static String stringSite4(int i, long k) {
        Linkage e = Linkage.cells.get(5);
        if (e == null) {
            try {
                e = Linkage.keep(5, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                e = Linkage.keep(5, null, failure);
            }
        }
        try {
            return (String)((CallSite) e.get()).getTarget().invokeExact(i, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same steps as stringSite0, stored in slot 6.
     */
    private static String stringSite5(int i, long k) {
        Linkage e = Linkage.cells.get(6);
        if (e == null) {
            try {
                e = Linkage.keep(6, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                e = Linkage.keep(6, null, failure);
            }
        }
        try {
            return (String)((CallSite) e.get()).getTarget().invokeExact(i, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * int variant using intBootstrapHandle and intSiteType, stored in slot 7; the (int) cast keeps
     * invokeExact's signature exact.
     */
    private static int intSite6(int i, long k) {
        Linkage e = Linkage.cells.get(7);
        if (e == null) {
            try {
                e = Linkage.keep(7, Linkage.site(intBootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError failure) {
                e = Linkage.keep(7, null, failure);
            }
        }
        try {
            return (int)((CallSite) e.get()).getTarget().invokeExact(i, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the int bootstrap once into slot 8, with the same error mapping as
     * stringBootstrapHandle.
     */
    private static MethodHandle intBootstrapHandle() {
        Linkage e = Linkage.cells.get(8);
        if (e == null) {
            try {
                e = Linkage.keep(8, MethodHandles.lookup().findStatic(AdminMenu.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                e = Linkage.keep(8, null, Linkage.failure(failure));
            } catch (LinkageError failure2) {
                e = Linkage.keep(8, null, failure2);
            }
        }
        return (MethodHandle)e.get();
    }

    /**
     * Shape of the int sites: (int, long) returning int.
     */
    private static MethodType intSiteType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(int.class, params);
    }

    /**
     * Same steps as stringSite0, stored in slot 9.
     */
    private static String stringSite7(int i, long k) {
        Linkage e = Linkage.cells.get(9);
        if (e == null) {
            try {
                e = Linkage.keep(9, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                e = Linkage.keep(9, null, failure);
            }
        }
        try {
            return (String)((CallSite) e.get()).getTarget().invokeExact(i, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 10; it supplies the menu id in create().
     */
    private static String stringSite8(int i, long k) {
        Linkage e = Linkage.cells.get(10);
        if (e == null) {
            try {
                e = Linkage.keep(10, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                e = Linkage.keep(10, null, failure);
            }
        }
        try {
            return (String)((CallSite) e.get()).getTarget().invokeExact(i, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * int site in slot 11; it supplies the size value in create().
     */
    private static int intSite9(int i, long k) {
        Linkage e = Linkage.cells.get(11);
        if (e == null) {
            try {
                e = Linkage.keep(11, Linkage.site(intBootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError failure) {
                e = Linkage.keep(11, null, failure);
            }
        }
        try {
            return (int)((CallSite) e.get()).getTarget().invokeExact(i, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same steps as stringSite0, stored in slot 12.
     */
    private static String stringSite10(int i, long k) {
        Linkage e = Linkage.cells.get(12);
        if (e == null) {
            try {
                e = Linkage.keep(12, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                e = Linkage.keep(12, null, failure);
            }
        }
        try {
            return (String)((CallSite) e.get()).getTarget().invokeExact(i, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 13, the last site slot; the two handle slots follow it.
     */
    private static String stringSite11(int i, long k) {
        Linkage e = Linkage.cells.get(13);
        if (e == null) {
            try {
                e = Linkage.keep(13, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                e = Linkage.keep(13, null, failure);
            }
        }
        try {
            return (String)((CallSite) e.get()).getTarget().invokeExact(i, k);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up the link target for string sites once and keeps it in slot 14; its type must match
     * linkString for asCollector and insertArguments to line up.
     */
    private static MethodHandle linkStringHandle() {
        Linkage e = Linkage.cells.get(14);
        if (e == null) {
            try {
                e = Linkage.keep(14, MethodHandles.lookup().findStatic(AdminMenu.class, "", linkStringType()), null);
            } catch (ReflectiveOperationException failure) {
                e = Linkage.keep(14, null, Linkage.failure(failure));
            } catch (LinkageError failure2) {
                e = Linkage.keep(14, null, failure2);
            }
        }
        return (MethodHandle)e.get();
    }

    /**
     * Matches linkString's parameters; the trailing Object[] receives the collected call
     * arguments.
     */
    private static MethodType linkStringType() {
        Class<?>[] params = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Link target for int sites, kept in slot 15, the last of the 16 cells.
     */
    private static MethodHandle linkIntHandle() {
        Linkage e = Linkage.cells.get(15);
        if (e == null) {
            try {
                e = Linkage.keep(15, MethodHandles.lookup().findStatic(AdminMenu.class, "", linkIntType()), null);
            } catch (ReflectiveOperationException failure) {
                e = Linkage.keep(15, null, Linkage.failure(failure));
            } catch (LinkageError failure2) {
                e = Linkage.keep(15, null, failure2);
            }
        }
        return (MethodHandle)e.get();
    }

    /**
     * Like linkStringType but returning int, matching linkInt.
     */
    private static MethodType linkIntType() {
        Class<?>[] params = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, params);
    }

    /**
     * One immutable entry per slot, holding either a resolved value or the LinkageError that
     * resolving it raised.
     */
    private static final class Linkage {
        /**
         * 16 cells, one per slot 0..15 used by the site and handle methods.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(16);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race the first entry wins
         * and every caller gets that stored entry back.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return (Linkage) cells.get(slot);
        }

        /**
         * Rethrows a stored error, so a failed resolution fails the same way on each use.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals the requested type in args[2]; Errors pass through and anything else is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subclass, or returns its cause
         * if that already is one; the cause is preserved with initCause.
         */
        static LinkageError failure(ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError)source.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                error = new IllegalAccessError(source.getMessage());
            }

            if (source instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(source.getMessage());
            }

            if (source instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(source.getMessage());
            }

            error.initCause(source.getCause() == null ? source : source.getCause());
            return error;
        }

        /**
         * Same erased-cast trick as rethrow, used by the site methods to pass on whatever
         * invokeExact throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
