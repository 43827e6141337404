/*
 * Builds a paged inventory menu with one book button per flag entry from the registry. Each book's
 * lore lists the check path, a formatted timestamp and every flag's name and value, and arrow
 * buttons reopen the menu on the next or previous page. Display text and a few numbers come from
 * per-index call sites rather than literals: on first use each site DES-decrypts an entry from a
 * static table, using a key built from the caller's long and the class seed, caches the result and
 * rebinds itself to a constant. The static initializer must therefore finish first, since it fills
 * the ciphertext table, the integer block keys and the caches those lookups index. The arrow
 * callbacks use createMenu to rebuild the menu before opening it on the new page number.
 */
package it.jalvedex.check;

import com.google.common.collect.Lists;

import it.jalvedex.lpx.api.check.FlagInfo;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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
 * Menu action that fills a grid with flag-entry buttons; the same instance is set as holder of
 * every menu that createMenu builds.
 */
public class FlagInfoMenu implements MenuAction {
    /**
     * Source of the flag entries, of the settings that give the flag-line prefix, and of the menu
     * layout.
     */
    private final ProtocolGuard checkRegistry;
    private final Format dateFormat;

    /**
     * The aliasSeed passed here is mixed into the key for the date pattern, so a different seed
     * gives a different key and a different cache slot in decryptString.
     */
    public FlagInfoMenu(ProtocolGuard checkRegistry, long aliasSeed) {
        this.checkRegistry = checkRegistry;
        // Built once and shared by every formatDate call on this instance; the pattern comes from
        // cell 0, keyed with the constant XOR aliasSeed XOR the class seed.
        this.dateFormat = new SimpleDateFormat(siteString0(24676, 0x4deb43a89c4199e2L ^ aliasSeed ^ seed));
    }

    /**
     * Expects args as player, grid and a boxed long seed. It builds one button per entry, hands
     * them to the grid's pagination, then places row-4 arrow buttons only when the current page is
     * not at the matching edge.
     */
    @Override
    public void invoke2(Object[] args) {
        Player player = (Player) args[0];
        MenuGrid menuGrid = (MenuGrid) args[1];
        long aliasSeed = (Long) args[2];
        // Each per-call key is the seed XORed with its own constant and is passed as the first
        // argument of the matching library call, so all of them change together when the seed
        // changes.
        long passwordValueCallSite = aliasSeed ^ 0x67cfc0478b14L;
        long failureFlagsCallSite = aliasSeed ^ 0x7edf6ee088a9L;
        long menuFromValueCallSite = aliasSeed ^ 0x11adb64179a1L;
        long nextPageCallSite = aliasSeed ^ 0x6a4d6bc1e514L;
        long nameCallSite = aliasSeed ^ 0x326b83920413L;
        long loreCallSite = aliasSeed ^ 0x58cf92515fbfL;
        long slotCallSite = aliasSeed ^ 0x13c48ec2c8d7L;
        // A null snapshot stops the loop before its first flag line and also skips the next-arrow
        // block further down.
        ErrorReporter[] previousSnapshot = SessionHolder.getArgs();
        RandomSource2 page = menuGrid.getPagination(new Object[0]);
        ErrorReporter[] snapshot = previousSnapshot;
        List<ButtonFactory> elements = Lists.newArrayList();
        // Buttons are created in the order this iterator yields entries, and that order is the
        // page order.
        Iterator<?> iterator = checkRegistry.getFlagEntries(new Object[0]).iterator();
        boolean atEdge = false;
        // stays true only when every entry was turned into a button
        boolean complete = true;
        while (iterator.hasNext()) {
            FlagEntry data = (FlagEntry) iterator.next();
            String path = data.getCheck(new Object[0]).getCheckOptions().getPath();
            // The last character of the path is dropped before display; a zero-length path would
            // make substring(0, -1) throw StringIndexOutOfBoundsException.
            String title = ChatColor.DARK_PURPLE + siteString1(20790, 0x5613203e48b015f4L ^ aliasSeed) + ChatColor.LIGHT_PURPLE + path.substring(0, path.length() - 1);
            ArrayList<String> lore = new ArrayList<>();
            lore.add(title);
            // The timestamp is boxed into an Object[] because formatDate takes its argument that
            // way and unboxes it again.
            lore.add(ChatColor.DARK_PURPLE + siteString2(2653, 0x45b0a7d6dd8cce9cL ^ aliasSeed) + ChatColor.LIGHT_PURPLE + formatDate(new Object[]{data.getTimestamp(new Object[0])}));
            // Blank lore line separating the header lines from the flag list.
            lore.add("");
            lore.add(ChatColor.DARK_PURPLE + siteString3(21813, 0x1ecfac4d978491f6L ^ aliasSeed));
            FlagInfo[] flagInfo = data.getFlags(new Object[0]);
            int count = flagInfo.length;
            // Checked after the header lore is built but before any flag line: a seed of zero or
            // less, or a null snapshot, clears complete and leaves the page without items.
            if (aliasSeed <= 0L || snapshot == null) {
                complete = false;
                break;
            }
            for (int index = 0; index < count; index++) {
                FlagInfo info = flagInfo[index];
                // Each flag line is the configured prefix, the flag name, a looked-up separator,
                // gray colour and the flag value, all concatenated in that order.
                String line = checkRegistry.getSettings(new Object[0]).getMenu(new Object[0]).getFlagPrefix(new Object[0]) + info.getName() + siteString4(4519, 0x68d46d410b71556eL ^ aliasSeed) + ChatColor.GRAY + info.getValue();
                lore.add(line);
            }
            Material material = Material.BOOK;
            ItemBuilder itemStack = ItemBuilder.of(new Object[]{material});
            String name = ChatColor.DARK_PURPLE + data.getName(new Object[0]);
            itemStack = itemStack.setName(new Object[]{nameCallSite, name});
            // setLore receives the whole list, so its order (header, date, blank, flag heading,
            // flag lines) is the display order.
            ItemStack menuButton = itemStack.setLore(new Object[]{loreCallSite, lore}).build(new Object[0]);
            elements.add(ButtonFactory.create(new Object[]{menuButton}));
        }
        // Items, page size and navigation are set only when every entry became a button; otherwise
        // atEdge keeps its false value for the blocks below.
        if (complete) {
            ButtonFactory[] buttons = elements.toArray(new ButtonFactory[0]);
            page.setItems(new Object[]{buttons});
            // Page size comes from int cell 6 rather than a literal, resolved once and then cached
            // by its call site.
            int itemsPerPage = siteInt5(32319, 0x3ec94bab4ebf1245L ^ aliasSeed);
            page.setItemsPerPage(new Object[]{itemsPerPage});
            // Navigation arrows are laid out horizontally starting at 0, 0 and then attached to
            // the page with their own key.
            Command arrows = menuGrid.createNavigation(new Object[]{Mode.HORIZONTAL, 0, 0, menuFromValueCallSite});
            page.setNavigation(new Object[]{arrows, passwordValueCallSite});
            // A negative seed tests the first page and any other seed tests the last page. A
            // negative seed reaches this point only when there were no entries, because otherwise
            // the loop's check would have cleared complete.
            if (aliasSeed < 0L) {
                atEdge = page.isFirstPage(new Object[]{nextPageCallSite});
            } else {
                atEdge = page.isLastPage(new Object[]{nextPageCallSite});
            }
        }
        // Runs when the snapshot is non-null and either building stopped or the seed is
        // non-negative. The next arrow appears unless the last-page test said we are at the end,
        // and atEdge is then recomputed as a first-page test for the previous arrow.
        if ((!complete || aliasSeed >= 0L) && snapshot != null) {
            // Example: a positive seed on page 2 of 3 makes isLastPage false, so the next arrow
            // goes to 4, 0; isFirstPage is also false, so the previous arrow is placed below too.
            if (!atEdge) {
                String name = ChatColor.AQUA + siteString6(12473, 0x726d6ff790abf47eL ^ aliasSeed);
                ItemStack nextPageItem = new ItemBuilder(Material.ARROW).setName(new Object[]{nameCallSite, name}).build(new Object[0]);
                // The callback captures player and page and runs later, on a click, independently
                // of this invocation.
                menuGrid.setButton(new Object[]{4, 0, ButtonFactory.withAction(new Object[]{nextPageItem, (Consumer<InventoryClickEvent>) event -> {
                    // Keys inside the callback derive from the class seed, not aliasSeed, because
                    // the click event carries no seed argument.
                    long base = seed ^ 0x6c990c9d8f43L;
                    long menuCallSite = base ^ 0x48830512d591L;
                    long openCallSite = base ^ 0x4b416097416dL;
                    long pageCallSite = base ^ 0x432a18fc3993L;
                    // createMenu XORs its argument with seed again, so the seed cancels and the
                    // menu is built with the constant 0x6c990c9d8f43L ^ 0x48830512d591L as its
                    // key.
                    Connection menu = createMenu(new Object[]{menuCallSite});
                    // The page number to open is read from the object that nextPage returns.
                    int nextPage = page.nextPage(new Object[]{pageCallSite}).getNumber(new Object[0]);
                    menu.open(new Object[]{openCallSite, player, nextPage});
                }}), slotCallSite});
            }
            // Resets atEdge so the previous-arrow decision below uses the first-page test instead
            // of the last-page test.
            atEdge = page.isFirstPage(new Object[]{failureFlagsCallSite});
        }
        try {
            if (!atEdge) {
                // The previous arrow's column comes from int cell 9; its row is 4, the same row as
                // the next arrow.
                int column = siteInt7(2529, 0x513f7caa3c70e59aL ^ aliasSeed);
                String name2 = ChatColor.AQUA + siteString8(25643, 0x152f8eae3482a0e3L ^ aliasSeed);
                ItemStack prevPageItem = new ItemBuilder(Material.ARROW).setName(new Object[]{nameCallSite, name2}).build(new Object[0]);
                // The callback mirrors the next-arrow one but steps backwards through previousPage
                // and uses its own key constants.
                menuGrid.setButton(new Object[]{4, column, ButtonFactory.withAction(new Object[]{prevPageItem, (Consumer<InventoryClickEvent>) event -> {
                    long base = seed ^ 0x74dedfcf9a25L;
                    long menuCallSite = base ^ 0x50c4d640c0f7L;
                    long openCallSite = base ^ 0x5306b3c5540bL;
                    long pageCallSite = base ^ 0x6f61258dd0ecL;
                    Connection menu = createMenu(new Object[]{menuCallSite});
                    int prevPage = page.previousPage(new Object[]{pageCallSite}).getNumber(new Object[0]);
                    menu.open(new Object[]{openCallSite, player, prevPage});
                }}), slotCallSite});
            }
        } catch (CheckException2 e) {
            // passThrough returns the exception unchanged, so the CheckException2 propagates with
            // its original type and stack.
            throw passThrough(e);
        }
        try {
            // With a positive seed and a current reporter present, SessionHolder's args are
            // replaced by a fresh two-slot array whose entries are null.
            if (aliasSeed > 0L && ErrorReporter.getCurrent() != null) {
                SessionHolder.setArgs(new ErrorReporter[2]);
            }
        } catch (CheckException2 e) {
            throw passThrough(e);
        }
    }

    /**
     * args[0] is XORed with the class seed before use. The arrow callbacks pass seed ^ constant,
     * so the key here reduces to the pair of constants they XOR together.
     */
    public Connection createMenu(Object[] args) {
        long aliasSeed = (Long) args[0];
        aliasSeed = seed ^ aliasSeed;
        long cachedErrorsCallSite = aliasSeed ^ 0x2b688e9d5ac8L;
        long invalidAliasOutputCallSite = aliasSeed ^ 0x205361be572fL;
        MenuBuilder menuBuilder = Connection.builder(new Object[]{invalidAliasOutputCallSite});
        String menuTitle = siteString9(32316, 0x1c28b83297289ca7L ^ aliasSeed);
        menuBuilder = menuBuilder.setTitle(new Object[]{menuTitle});
        // Registers this instance as holder so that clicks on the built menu come back to this
        // action.
        menuBuilder = menuBuilder.setHolder(new Object[]{this});
        Object layoutObject = checkRegistry.getLayout(new Object[0]);
        menuBuilder = menuBuilder.setLayout(new Object[]{layoutObject});
        int menuSize = siteInt10(24921, 0x1a7ee546851cab7fL ^ aliasSeed);
        // The first size argument is fixed at 5; the second is decoded from int cell 12.
        menuBuilder = menuBuilder.setSize(new Object[]{5, menuSize});
        // The description is bold dark purple text from cell 13 followed by light purple text from
        // cell 14.
        String menuDescription = ChatColor.DARK_PURPLE + ChatColor.BOLD.toString() + siteString11(3029, 0x65c7f0fd3db694cL ^ aliasSeed) + ChatColor.LIGHT_PURPLE + siteString12(32058, 0x3cd05ee9f2009fa0L ^ aliasSeed);
        menuBuilder = menuBuilder.setDescription(new Object[]{menuDescription});
        return menuBuilder.build(new Object[]{cachedErrorsCallSite});
    }

    /**
     * args[0] must be a boxed Long of milliseconds since the epoch; a null or other type fails at
     * the cast or unboxing.
     */
    private String formatDate(Object[] args) {
        long timestamp = (Long) args[0];
        Date date = new Date(timestamp);
        return dateFormat.format(date);
    }

    /**
     * Maps a thread id to that thread's padded DES cipher, key factory and IV, so string lookups
     * on one thread reuse its own Cipher object.
     */
    private static final Map cipherByThread;
    /**
     * Three longs decoded in the static initializer; decryptInt uses one per cache slot 0 to 2.
     */
    private static final long[] blockKeys;
    /**
     * Same per-thread bundle as cipherByThread, but with an unpadded cipher for the integer
     * lookups.
     */
    private static final Map noPadCipherByThread;
    /**
     * Ten ciphertexts, one per string cache slot; each char stands for one byte under ISO-8859-1.
     */
    private static final String[] encryptedStrings;

    /**
     * Lazily filled decoded ints; a null slot means that index has not been decoded yet.
     */
    private static final Integer[] intCache;
    /**
     * Lazily filled decoded strings, indexed like encryptedStrings.
     */
    private static final String[] decryptedCache;
    /**
     * Class-wide seed mixed into the constructor key, the callback keys and createMenu's key.
     */
    private static final long seed;

    /**
     * Returning the argument lets callers write throw passThrough(e), which keeps the compiler's
     * flow analysis satisfied.
     */
    private static CheckException2 passThrough(CheckException2 x) {
        return x;
    }

    static {
        try {
            seed = 124217911333400L;
            cipherByThread = new HashMap(13);
            // The same derived key is used for both cipher setups below.
            long key = seed ^ 0x67e42636a7cdL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Key bytes are the long in big-endian order: byte i is (key << 8i) >>> 56, so
            // 0x0102030405060708L gives bytes 01 through 08.
            keyBytes[0] = (byte)(key >>> 56);
            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((key << i * 8) >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // Ten slots, matching decryptedCache and the range decryptString's index formula must
            // land in.
            String[] encrypted = new String[10];
            int i = 0;
            String setup = "";
            int size = setup.length();
            // The first chunk is 16 chars long; every later chunk is preceded by one char that
            // holds its length.
            char length = 16;
            int offset = -1;
            // the strings come in two blocks, each a run of length-prefixed chunks
            boolean secondBlock = false;
            // Offset starts at -1 so the ++ makes the first chunk start at 0. After chunk 0..15
            // the char at 16 gives a length L, and the ++ then makes the next chunk cover 17 to 17
            // + L.
            for(;;) {
                offset++;
                String chunk = setup.substring(offset, offset + length);
                byte[] chunkBytes = chunk.getBytes("ISO-8859-1");
                byte[] decrypted = cipher.doFinal(chunkBytes);
                // Interning makes equal decoded values share one String instance.
                String value = bytesToString(decrypted).intern();
                encrypted[i++] = value;
                offset += length;
                if (offset < size) {
                    length = setup.charAt(offset);
                    continue;
                }
                // When the first block runs out, parsing restarts on the second block with the
                // same initial length of 16; running out of the second block ends the loop.
                if (secondBlock) {
                    break;
                }
                setup = "";
                size = setup.length();
                length = 16;
                offset = -1;
                secondBlock = true;
            }
            encryptedStrings = encrypted;
            decryptedCache = new String[10];
            noPadCipherByThread = new HashMap(13);
            cipher = Cipher.getInstance("DES/CBC/NoPadding");
            keyFactory = SecretKeyFactory.getInstance("DES");
            keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for(int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte)((key << k * 8) >>> 56);
            }
            secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // Three slots, matching intCache and the 0 to 2 range of decryptInt's index.
            long[] rawKeys = new long[3];
            i = 0;
            String data = "";
            int length2 = data.length();
            int chunkOffset = 0;
            for(;;) {
                int start = chunkOffset;
                // Chunks are fixed at 8 chars, so the loop stops as soon as the offset reaches the
                // end of the data.
                chunkOffset += 8;
                String chunk = data.substring(start, chunkOffset);
                byte[] chunkBytes = chunk.getBytes("ISO-8859-1");
                long blockVal = ((chunkBytes[0] & 255L) << 56)
                    | ((chunkBytes[1] & 255L) << 48)
                    | ((chunkBytes[2] & 255L) << 40)
                    | ((chunkBytes[3] & 255L) << 32)
                    | ((chunkBytes[4] & 255L) << 24)
                    | ((chunkBytes[5] & 255L) << 16)
                    | ((chunkBytes[6] & 255L) << 8)
                    | ((chunkBytes[7] & 255L));
                byte[] ivXor = new byte[] {};
                byte[] keyXor = cipher.doFinal(ivXor);
                // The first eight decrypted bytes are packed big-endian into one long, the same
                // byte order used to build keys.
                long decodedKey = ((keyXor[0] & 255L) << 56)
                    | ((keyXor[1] & 255L) << 48)
                    | ((keyXor[2] & 255L) << 40)
                    | ((keyXor[3] & 255L) << 32)
                    | ((keyXor[4] & 255L) << 24)
                    | ((keyXor[5] & 255L) << 16)
                    | ((keyXor[6] & 255L) << 8)
                    | ((keyXor[7] & 255L));
                rawKeys[i++] = decodedKey;
                if (chunkOffset >= length2) {
                    break;
                }
            }
            blockKeys = rawKeys;
            // Created last, so decryptInt can run only after blockKeys is in place.
            intCache = new Integer[3];
        } catch (Throwable throwable) {
            // Any failure in this block stops the class from initializing, and every later use of
            // the class then fails as well.
            throw rethrow(throwable);
        }
    }

    /**
     * The unchecked cast to T is erased, so checked exceptions escape without a throws clause; the
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // decodes the modified UTF-8 produced by the decryption
    private static String bytesToString(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int len = bytes.length;
        int count = 0;
        for (int i = 0; i < len; i++) {
            // A lead byte below 192 becomes one char. 192 to 223 combines 5 bits with the next
            // byte's 6, so C3 A9 gives (3 << 6) | 41 = 233. A lead of 224 or more uses 4 + 6 + 6
            // bits only when two more bytes remain, and is skipped otherwise.
            int c = 0xFF & bytes[i];
            if (c < 192) {
                chars[count++] = (char)c;
            } else if (c < 224) {
                c &= 31;
                c <<= 6;
                c |= bytes[++i] & 63;
                chars[count++] = (char)c;
            } else if (i < len - 2) {
                c &= 15;
                c <<= 12;
                c |= (bytes[++i] & 63) << 6;
                c |= bytes[++i] & 63;
                chars[count++] = (char)c;
            }
        }
        // count can be lower than the array length when multi-byte sequences were merged, so only
        // the filled prefix is returned.
        return new String(chars, 0, count);
    }

    /**
     * The slot is index ^ (key & 32767) ^ 14412 and must fall in 0 to 9. Example: index 5 with low
     * key bits 14409 gives 5 ^ 14409 ^ 14412 = 0. Each slot is decrypted once and later calls
     * return the cached string.
     */
    private static String decryptString(int index, long key) {
        try {
            int cacheIndex = index ^ (int)(key & 32767L) ^ 14412;
            if (decryptedCache[cacheIndex] == null) {
                Object[] ciphers;
                try {
                    // The cipher bundle is keyed by thread id, so each thread initialises and uses
                    // its own Cipher.
                    Long id = Thread.currentThread().getId();
                    ciphers = (Object[])cipherByThread.get(id);
                    if (ciphers == null) {
                        ciphers = new Object[3];
                        ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ciphers[1] = SecretKeyFactory.getInstance("DES");
                        ciphers[2] = new IvParameterSpec(new byte[8]);
                        cipherByThread.put(id, ciphers);
                    }
                } catch (Exception exc) {
                    // Failures while creating the cipher bundle are wrapped in an unchecked
                    // exception with an empty message.
                    throw new RuntimeException("", exc);
                }
                long lowKey = key;
                byte[] keyBytes = new byte[8];
                // The key is laid out big-endian exactly as in the static initializer, so the same
                // long gives the same DES key.
                keyBytes[0] = (byte)(lowKey >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte)(lowKey << i * 8 >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKeyFactory keyFactory = (SecretKeyFactory)ciphers[1];
                SecretKey key2 = keyFactory.generateSecret(keySpec);
                Cipher cipher2 = (Cipher)ciphers[0];
                cipher2.init(Cipher.DECRYPT_MODE, key2, (IvParameterSpec)ciphers[2]);
                // ISO-8859-1 maps each char of the stored ciphertext back to one byte without
                // loss.
                byte[] payload = encryptedStrings[cacheIndex].getBytes("ISO-8859-1");
                byte[] plain = cipher2.doFinal(payload);
                decryptedCache[cacheIndex] = bytesToString(plain);
            }
            return decryptedCache[cacheIndex];
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // resolves the string once, then binds the call site to the constant
    private static Object linkString(MethodHandles.Lookup caller, MutableCallSite site, String name, Object[] args) {
        int index = ((Integer)args[0]).intValue();
        long key = ((Long)args[1]).longValue();
        String value = decryptString(index, key);
        MethodHandle target = MethodHandles.constant(String.class, value);
        // dropArguments lets the constant handle accept the site's (int, long) parameters, so the
        // rebound site ignores them and no longer decrypts on later calls.
        target = MethodHandles.dropArguments(target, 0, int.class, long.class);
        site.setTarget(target);
        return value;
    }

    /**
     * The first target is the string linker with caller, site and name prebound and the (int,
     * long) arguments collected into an Object[]. The first invocation therefore runs linkString,
     * which then replaces this target with a constant.
     */
    private static CallSite bootstrapStringSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle linker = stringLinker();
            linker = linker.asCollector(Object[].class, type.parameterCount());
            linker = MethodHandles.insertArguments(linker, 0, caller, site, name);
            // explicitCastArguments adapts the linker's Object return to the site's String type so
            // the target type matches exactly.
            linker = MethodHandles.explicitCastArguments(linker, type);
            site.setTarget(linker);
            return site;
        } catch (Exception exc) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), exc);
        }
    }

    private static int decryptInt(int index, long key) {
        // The slot is index ^ (key & 32767) ^ 4342 and must fall in 0 to 2, the size of intCache
        // and blockKeys.
        int cacheIndex = index ^ (int)(key & 32767L) ^ 4342;
        if (intCache[cacheIndex] == null) {
            byte[] keyBytes = new byte[] {};
            // Each cached int has its own block key, chosen by the same slot index.
            long blockKey = blockKeys[cacheIndex];
            byte[] data = new byte[] {};
            // Uses the unpadded cipher bundle for this thread, created on first use.
            Long id = Thread.currentThread().getId();
            Object[] state = (Object[])noPadCipherByThread.get(id);
            byte[] plain;
            try {
                if (state == null) {
                    state = new Object[3];
                    state[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    state[1] = SecretKeyFactory.getInstance("DES");
                    state[2] = new IvParameterSpec(new byte[8]);
                    noPadCipherByThread.put(id, state);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKeyFactory keyFactory = (SecretKeyFactory)state[1];
                SecretKey key2 = keyFactory.generateSecret(keySpec);
                Cipher cipher2 = (Cipher)state[0];
                cipher2.init(Cipher.DECRYPT_MODE, key2, (IvParameterSpec)state[2]);
                plain = cipher2.doFinal(data);
            } catch (Exception exc) {
                throw new RuntimeException("", exc);
            }
            // Only bytes 4 to 7 form the result, big-endian, so a plain block ending in 00 00 00
            // 36 yields 54; bytes 0 to 3 are ignored.
            int value = ((plain[4] & 255) << 24)
                    | ((plain[5] & 255) << 16)
                    | ((plain[6] & 255) << 8)
                    | ((plain[7] & 255));
            intCache[cacheIndex] = value;
        }
        return intCache[cacheIndex];
    }

    // resolves the number once, then binds the call site to the constant
    private static int linkInt(MethodHandles.Lookup caller, MutableCallSite site, String name, Object[] args) {
        int index = (Integer)args[0];
        long key = (Long)args[1];
        int value = decryptInt(index, key);
        MethodHandle target = MethodHandles.constant(int.class, value);
        target = MethodHandles.dropArguments(target, 0, int.class, long.class);
        site.setTarget(target);
        return value;
    }

    /**
     * Same construction as bootstrapStringSite, but it links through intLinker so the first call
     * runs linkInt.
     */
    private static CallSite bootstrapIntSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle linker = intLinker();
            linker = linker.asCollector(Object[].class, type.parameterCount());
            linker = MethodHandles.insertArguments(linker, 0, caller, site, name);
            linker = MethodHandles.explicitCastArguments(linker, type);
            site.setTarget(linker);
            return site;
        } catch (Exception exc) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), exc);
        }
    }

    /**
     * Cell 0 caches the call site: the first call builds it through the string bootstrap, and a
     * LinkageError is stored so every later call rethrows it. invokeExact needs the (int, long) to
     * String shape that stringSiteType describes.
     */
    private static String siteString0(int p1, long p2) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
        try {
            if (linkage == null) {
                try {
                    MethodHandle callSiteBootstrap = stringSiteBootstrap();
                    Object callSite = CallSiteLinkage.site(callSiteBootstrap, MethodHandles.lookup(), "", stringSiteType());
                    linkage = CallSiteLinkage.keep(0, callSite, null);
                } catch (LinkageError failure) {
                    linkage = CallSiteLinkage.keep(0, null, failure);
                }
            }
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle; a reflective failure is turned into a LinkageError and
     * stored, so the lookup is attempted only once.
     */
    private static MethodHandle stringSiteBootstrap() {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(FlagInfoMenu.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Standard bootstrap shape: Lookup, name and MethodType in, CallSite out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    /**
     * Every string site takes (int, long) and returns String; site() rejects a target of any other
     * type.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameterTypes = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same scheme as siteString0, using cell 2; it supplies the label in front of the check path.
     */
    private static String siteString1(int p1, long p2) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
        try {
            if (linkage == null) {
                try {
                    MethodHandle callSiteBootstrap = stringSiteBootstrap();
                    Object callSite = CallSiteLinkage.site(callSiteBootstrap, MethodHandles.lookup(), "", stringSiteType());
                    linkage = CallSiteLinkage.keep(2, callSite, null);
                } catch (LinkageError failure) {
                    linkage = CallSiteLinkage.keep(2, null, failure);
                }
            }
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; it supplies the label in front of the formatted date.
     */
    private static String siteString2(int p1, long p2) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
        try {
            if (linkage == null) {
                try {
                    MethodHandle callSiteBootstrap = stringSiteBootstrap();
                    Object callSite = CallSiteLinkage.site(callSiteBootstrap, MethodHandles.lookup(), "", stringSiteType());
                    linkage = CallSiteLinkage.keep(3, callSite, null);
                } catch (LinkageError failure) {
                    linkage = CallSiteLinkage.keep(3, null, failure);
                }
            }
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4; it supplies the heading above the flag lines.
     */
    private static String siteString3(int p1, long p2) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
        try {
            if (linkage == null) {
                try {
                    MethodHandle callSiteBootstrap = stringSiteBootstrap();
                    Object callSite = CallSiteLinkage.site(callSiteBootstrap, MethodHandles.lookup(), "", stringSiteType());
                    linkage = CallSiteLinkage.keep(4, callSite, null);
                } catch (LinkageError failure) {
                    linkage = CallSiteLinkage.keep(4, null, failure);
                }
            }
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; it supplies the separator between a flag's name and its value.
     */
    private static String siteString4(int p1, long p2) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(5);
        try {
            if (linkage == null) {
                try {
                    MethodHandle callSiteBootstrap = stringSiteBootstrap();
                    Object callSite = CallSiteLinkage.site(callSiteBootstrap, MethodHandles.lookup(), "", stringSiteType());
                    linkage = CallSiteLinkage.keep(5, callSite, null);
                } catch (LinkageError failure) {
                    linkage = CallSiteLinkage.keep(5, null, failure);
                }
            }
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6; it returns the page size through the int bootstrap, and the cast to int matches
     * intSiteType for invokeExact.
     */
    private static int siteInt5(int p1, long p2) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(6);
        try {
            if (linkage == null) {
                try {
                    MethodHandle callSiteBootstrap = intSiteBootstrap();
                    Object callSite = CallSiteLinkage.site(callSiteBootstrap, MethodHandles.lookup(), "", intSiteType());
                    linkage = CallSiteLinkage.keep(6, callSite, null);
                } catch (LinkageError failure) {
                    linkage = CallSiteLinkage.keep(6, null, failure);
                }
            }
            return (int)((CallSite)linkage.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; the same caching and failure handling as stringSiteBootstrap, kept in a separate
     * cell for the int sites.
     */
    private static MethodHandle intSiteBootstrap() {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup().findStatic(FlagInfoMenu.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(7, bootstrap, null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallSiteLinkage.keep(7, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(7, null, failure);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Int sites take (int, long) and return int.
     */
    private static MethodType intSiteType() {
        Class<?>[] parameterTypes = new Class[]{int.class, long.class};
        return MethodType.methodType(int.class, parameterTypes);
    }

    /**
     * Cell 8; it supplies the next-arrow name.
     */
    private static String siteString6(int p1, long p2) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(8);
        try {
            if (linkage == null) {
                try {
                    MethodHandle callSiteBootstrap = stringSiteBootstrap();
                    Object callSite = CallSiteLinkage.site(callSiteBootstrap, MethodHandles.lookup(), "", stringSiteType());
                    linkage = CallSiteLinkage.keep(8, callSite, null);
                } catch (LinkageError failure) {
                    linkage = CallSiteLinkage.keep(8, null, failure);
                }
            }
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9; it supplies the previous arrow's column.
     */
    private static int siteInt7(int p1, long p2) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(9);
        try {
            if (linkage == null) {
                try {
                    MethodHandle callSiteBootstrap = intSiteBootstrap();
                    Object callSite = CallSiteLinkage.site(callSiteBootstrap, MethodHandles.lookup(), "", intSiteType());
                    linkage = CallSiteLinkage.keep(9, callSite, null);
                } catch (LinkageError failure) {
                    linkage = CallSiteLinkage.keep(9, null, failure);
                }
            }
            return (int)((CallSite)linkage.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10; it supplies the previous-arrow name.
     */
    private static String siteString8(int p1, long p2) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(10);
        try {
            if (linkage == null) {
                try {
                    MethodHandle callSiteBootstrap = stringSiteBootstrap();
                    Object callSite = CallSiteLinkage.site(callSiteBootstrap, MethodHandles.lookup(), "", stringSiteType());
                    linkage = CallSiteLinkage.keep(10, callSite, null);
                } catch (LinkageError failure) {
                    linkage = CallSiteLinkage.keep(10, null, failure);
                }
            }
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 11; it supplies the menu title.
     */
    private static String siteString9(int p1, long p2) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(11);
        try {
            if (linkage == null) {
                try {
                    MethodHandle callSiteBootstrap = stringSiteBootstrap();
                    Object callSite = CallSiteLinkage.site(callSiteBootstrap, MethodHandles.lookup(), "", stringSiteType());
                    linkage = CallSiteLinkage.keep(11, callSite, null);
                } catch (LinkageError failure) {
                    linkage = CallSiteLinkage.keep(11, null, failure);
                }
            }
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 12; it supplies the second size argument of the menu.
     */
    private static int siteInt10(int p1, long p2) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(12);
        try {
            if (linkage == null) {
                try {
                    MethodHandle callSiteBootstrap = intSiteBootstrap();
                    Object callSite = CallSiteLinkage.site(callSiteBootstrap, MethodHandles.lookup(), "", intSiteType());
                    linkage = CallSiteLinkage.keep(12, callSite, null);
                } catch (LinkageError failure) {
                    linkage = CallSiteLinkage.keep(12, null, failure);
                }
            }
            return (int)((CallSite)linkage.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 13; it supplies the bold first part of the menu description.
     */
    private static String siteString11(int p1, long p2) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(13);
        try {
            if (linkage == null) {
                try {
                    MethodHandle callSiteBootstrap = stringSiteBootstrap();
                    Object callSite = CallSiteLinkage.site(callSiteBootstrap, MethodHandles.lookup(), "", stringSiteType());
                    linkage = CallSiteLinkage.keep(13, callSite, null);
                } catch (LinkageError failure) {
                    linkage = CallSiteLinkage.keep(13, null, failure);
                }
            }
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 14; it supplies the light purple second part of the description.
     */
    private static String siteString12(int p1, long p2) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(14);
        try {
            if (linkage == null) {
                try {
                    MethodHandle callSiteBootstrap = stringSiteBootstrap();
                    Object callSite = CallSiteLinkage.site(callSiteBootstrap, MethodHandles.lookup(), "", stringSiteType());
                    linkage = CallSiteLinkage.keep(14, callSite, null);
                } catch (LinkageError failure) {
                    linkage = CallSiteLinkage.keep(14, null, failure);
                }
            }
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. cells has 17 slots, and
     * each of cells 0 to 16 is used by exactly one method of the outer class.
     */
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray cells = new AtomicReferenceArray(17);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell, and reading the cell back means
         * threads that raced all use that same winning entry.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            CallSiteLinkage linkage;
            linkage = new CallSiteLinkage(value, error);
            cells.compareAndSet(cell, null, linkage);
            return (CallSiteLinkage)cells.get(cell);
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * A stored error is thrown on every access, so a failed link keeps failing the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap and checks that it returned a CallSite whose target type equals the
         * requested type. Errors pass through, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object lookup, Object name, Object type) {
            Object site;
            try {
                site = bootstrap.invokeWithArguments(new Object[]{lookup, name, type});
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(type)) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            return site;
        }

        static Object constant(MethodHandle bootstrap, Object lookup, Object name, Object type) {
            try {
                MethodType bootstrapType = bootstrap.type();
                if (bootstrapType.parameterCount() < 2 || bootstrapType.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) type).invoke(bootstrap.invokeWithArguments(new Object[]{lookup, name, type}));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: the cause if it already is one,
         * otherwise IllegalAccessError, NoSuchMethodError, NoSuchFieldError or else
         * IncompatibleClassChangeError. The cause is set to the original cause, or to the
         * exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError fallback = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                fallback = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                fallback = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                fallback = new NoSuchFieldError(e.getMessage());
            }
            fallback.initCause(e.getCause() == null ? e : e.getCause());
            return fallback;
        }
    }

    /**
     * Cell 15 caches the handle to the string linker, whose type must match linkString's
     * parameters.
     */
    private static MethodHandle stringLinker() {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                MethodHandle found = MethodHandles.lookup().findStatic(FlagInfoMenu.class, "", stringLinkerType());
                linkage = CallSiteLinkage.keep(15, found, null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallSiteLinkage.keep(15, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(15, null, failure);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Lookup, MutableCallSite, String and Object[] in, Object out, matching linkString.
     */
    private static MethodType stringLinkerType() {
        Class[] parameterTypes = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Cell 16 caches the handle to the int linker, with the same failure handling as cell 15.
     */
    private static MethodHandle intLinker() {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                MethodHandle found = MethodHandles.lookup().findStatic(FlagInfoMenu.class, "", intLinkerType());
                linkage = CallSiteLinkage.keep(16, found, null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallSiteLinkage.keep(16, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(16, null, failure);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Same parameters as stringLinkerType, but returning a primitive int to match linkInt.
     */
    private static MethodType intLinkerType() {
        Class[] parameterTypes = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Integer.TYPE, parameterTypes);
    }
}
