/*
 * Builds a paged inventory menu with one book item per entry of the plugin's player queue, and
 * adds arrow buttons that reopen the menu at another page. Each book's lore lists the entry's
 * path, its formatted timeout and its flag name/value pairs. accept walks the queue and hands the
 * items, a page size and iterator settings to the provider's CheckContext, then places the arrows
 * according to two checks on that context; openMenuAt builds the menu with this object as its
 * provider. Labels, the date pattern and some integers come from tables decrypted with DES in the
 * static initializer and are fetched by an (id, key) pair through lazily linked call sites that
 * cache each result. Long keys are chained by XOR: callers pass keys relative to SEED, and each
 * method XORs them with fixed constants to get the keys it passes on.
 */
package it.jalvedex.anticheat;

import com.google.common.collect.Lists;

import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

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
 * Instances hold only the date format and the plugin reference. All decryption tables, caches and
 * cipher maps are static, so every instance and every thread shares them.
 */
public class FlagMenu implements Callback {
    /**
     * Built once in the constructor from a decrypted pattern; formatTime reuses it for every
     * timeout rendered in the lore.
     */
    private final Format dateFormat;
    /**
     * Plugin instance that supplies the player queue, the config holder for the flag prefix, and
     * the manager passed to the menu builder.
     */
    private final LpxPluginImpl source;
    /**
     * XORed into the key the constructor and openMenuAt receive and into the lambdas' keys, so
     * those callers pass values relative to it. Because SEED ^ (SEED ^ x) == x, a key already
     * mixed with SEED comes back to x after a second XOR.
     */
    private static final long SEED;
    /**
     * Encrypted entries filled by the static block, indexed by the slot decryptString derives from
     * (id, key). A slot outside 0..9 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] strings;
    /**
     * Same indexing as strings; a slot stays null until its first decryption and then holds the
     * plaintext for all later calls.
     */
    private static final String[] decryptCache;
    /**
     * Maps a thread id to an Object[3] of {Cipher, SecretKeyFactory, IvParameterSpec}, so each
     * thread reuses its own cipher objects in decryptString instead of creating them per call.
     */
    private static final Map threadCbcCiphers;
    /**
     * Decrypted longs from the static block's second table, indexed by the slot decryptInt
     * computes (0..2).
     */
    private static final long[] keys;
    /**
     * Lazily filled ints, same indexing as keys; null until decryptInt first fills the slot.
     */
    private static final Integer[] intCache;
    /**
     * Per-thread cipher objects for decryptInt, laid out like threadCbcCiphers but for the
     * unpadded DES mode.
     */
    private static final Map threadNoPaddingCiphers;

    // Decrypts the encrypted string table and the encrypted integer keys.
    static {
        try {
            SEED = 71089068959635L;
            threadCbcCiphers = new HashMap<>(13);
            // The table key is SEED XORed with a fixed constant; its eight bytes, high byte first,
            // become the DES key below.
            long key = SEED ^ 0x59f145ce37f7L;
            Cipher stringCipher;
            Cipher cipher = stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                // Takes byte index of the long, big-endian: shifting left by index*8 drops the
                // higher bytes and >>>56 keeps the next one. For key 0x0102030405060708 the array
                // becomes 01 02 03 04 05 06 07 08.
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, so the first block is
            // decrypted with no chaining offset.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decrypted = new String[10];
            int count = 0;
            String data = "";
            int dataLength = ""
                    .length();
            // Entries are stored back to back in one string. The first entry's length is this
            // initial char's code value, and each later entry is preceded by one char whose code
            // value is its length.
            char chunkLength = ' ';
            // Starts at -1 because the loop pre-increments; after an entry, offset sits on the
            // next length char, and the increment skips past it.
            int offset = -1;
            decrypt: while (true) {
                offset++;
                String chunk = data.substring(offset, offset + chunkLength);
                int state = -1;
                while (true) {
                    // Each char of the chunk becomes one byte via ISO-8859-1, which maps chars
                    // 0..255 one-to-one. The bytes are decrypted, decoded by decodeModifiedUtf8
                    // and interned.
                    String text = decodeModifiedUtf8(stringCipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // state -1 means the first data segment is being read (default branch); after
                    // that segment ends, the code loads a second segment and switches to state 0.
                    switch (state) {
                        case 0:
                            {
                                decrypted[count++] = text;
                                // Advance past the entry. If data remains, read the next entry's
                                // length char and loop; otherwise both segments are done and the
                                // tables are published.
                                if ((offset += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(offset);
                                    break;
                                }
                                // Only now are the final static fields assigned, after every
                                // string entry has been decrypted.
                                strings = decrypted;
                                decryptCache = new String[10];
                                threadNoPaddingCiphers = new HashMap<>(13);
                                Cipher intCipher;
                                // NoPadding fits because the integer table is cut into exact
                                // 8-byte blocks, one DES block each.
                                Cipher noPaddingCipher = intCipher = Cipher.getInstance("DES/CBC/NoPadding");
                                SecretKeyFactory intKeyFactory = SecretKeyFactory.getInstance("DES");
                                byte[] intKeyBytes = new byte[8];
                                intKeyBytes[0] = (byte) (int) (key >>> 56);
                                for (int index = 1; index < 8; index++) {
                                    intKeyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
                                }
                                noPaddingCipher.init(2, intKeyFactory.generateSecret(new DESKeySpec(intKeyBytes)),
                                        new IvParameterSpec(new byte[8]));
                                long[] values = new long[3];
                                int valueCount = 0;
                                String intData = "";
                                int intDataLength = ""
                                        .length();
                                int end = 0;
                                // A do-while, so at least one 8-byte block is processed before the
                                // length test at the end.
                                do {
                                    int start = end;
                                    end += 8;
                                    byte[] block = intData.substring(start, end).getBytes("ISO-8859-1");
                                    int slot = valueCount++;
                                    // Packs the eight block bytes big-endian into a long; masking
                                    // with 0xffL stops sign extension. For bytes 00 00 00 00 00 00
                                    // 01 00 the result is 256.
                                    long encoded = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48
                                            | (block[2] & 0xffL) << 40 | (block[3] & 0xffL) << 32
                                            | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16
                                            | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
                                    byte[] plain = intCipher.doFinal(new byte[]{});
                                    // Same big-endian packing applied to the decrypted bytes; the
                                    // resulting long is stored at the next slot of values.
                                    values[slot] = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40
                                            | (plain[3] & 0xffL) << 32 | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16
                                            | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
                                } while (end < intDataLength);
                                keys = values;
                                intCache = new Integer[3];
                                // Leaves the labelled outer loop; without it, the while(true)
                                // would try to read past the data.
                                break decrypt;
                            }
                        default:
                            decrypted[count++] = text;
                            if ((offset += chunkLength) < dataLength) {
                                chunkLength = data.charAt(offset);
                                continue decrypt;
                            }
                            // End of the first segment: swap in the second data string and reset
                            // length and offset so the following steps start reading it from its
                            // first entry.
                            data = "";
                            dataLength = ""
                                    .length();
                            chunkLength = ' ';
                            offset = -1;
                            break;
                    }
                    offset++;
                    chunk = data.substring(offset, offset + chunkLength);
                    // From here on the switch takes case 0, which, when its segment runs out,
                    // builds the integer table instead of loading another segment.
                    state = 0;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions from the JCE calls leave the initializer without a
            // throws clause; the JVM then reports them as an initializer failure of this class.
            throw rethrow(thrown);
        }
    }

    public FlagMenu(long key, LpxPluginImpl source) {
        // The caller's key is relative to SEED; after this XOR it is combined with a constant to
        // fetch the date pattern.
        key = FlagMenu.SEED ^ key;
        // The pattern is fetched once per instance; all later timeouts in this instance's lore use
        // it.
        this.dateFormat = new SimpleDateFormat(decryptedString0(29733, 0x6d74d2c613de9b3bL ^ key));
        this.source = source;
    }

    @Override
    public void accept(Object[] arguments) {
        // arguments must be {Long key, Player, ConfigProvider} in this order; any other type at
        // these positions throws ClassCastException here.
        long key = (Long) arguments[0];
        Player player = (Player) arguments[1];
        ConfigProvider provider = (ConfigProvider) arguments[2];
        // Each sub-key is the raw key XORed with its own constant and is passed as the trailing
        // argument of a builder or provider call below. Unlike the constructor, this method does
        // not mix the key with SEED.
        long loreKey = key ^ 0x2cf1ed5e4786L;
        long iteratorKey = key ^ 0x295777d61d9dL;
        long slotKey = key ^ 0x110e705e6e0cL;
        long nameKey = key ^ 0x1d6524ef7c83L;
        long lastPageKey = key ^ 0x57cf175f3552L;
        long firstPageKey = key ^ 0x1d57c14eb236L;
        long timeoutKey = key ^ 0x2c76f6266a85L;
        // One context per call. It receives the items and settings below and is also captured by
        // both arrow lambdas, which read it again when clicked.
        CheckContext checkContext = provider.getStatus(new Object[0]);
        List<ClickableItem> list = Lists.newArrayList();
        // When this marker and the key's sign are as on the usual path (marker null, key not
        // negative), the loop below builds one book per queue entry; other values divert through
        // the labelled breaks.
        String string = Messages.getState();
        // Every queue element is cast to CheckSettings; a different element type throws
        // ClassCastException.
        Iterator iterator = this.source.getPlayerQueue(new Object[0]).iterator();
        String marker = string;
        int pageFlag;
        // Each pass handles one queue entry and continues; once the queue is exhausted, the code
        // after the if fills the context. The plain break statements below (289, 295, 306, 353)
        // leave this loop, since it is the innermost loop around them.
        while (true) {
            RuntimeException failure;
            RuntimeException rethrown;
            failed: {
                String currentMarker;
                CheckContext context;
                Object[] pageArguments;
                markerCheck: {
                    pageButtons: {
                        if (iterator.hasNext()) {
                            CheckSettings checkSetting = (CheckSettings) iterator.next();
                            String fullPath = checkSetting.getOptions(new Object[0]).getCheckOptions().getPath();
                            ChatColor labelColor = ChatColor.DARK_PURPLE;
                            ChatColor valueColor = ChatColor.LIGHT_PURPLE;
                            // Drops the last character of the path, so "combat.reach." becomes
                            // "combat.reach". An empty path makes substring(0, -1) throw
                            // StringIndexOutOfBoundsException.
                            String path = fullPath.substring(0, fullPath.length() - 1);
                            ChatColor pathColor = valueColor;
                            String header = labelColor + decryptedCheckLabel(10039, 0x5cadddb08bc20f23L ^ key) + pathColor + path;
                            ArrayList<String> lore = new ArrayList<>();
                            lore.add(header);
                            ChatColor timeLabelColor = ChatColor.DARK_PURPLE;
                            ChatColor timeValueColor = ChatColor.LIGHT_PURPLE;
                            // The timeout in milliseconds is rendered as a date by formatTime with
                            // this instance's pattern, not as a duration.
                            long timeout = checkSetting.getTimeoutMillis(new Object[0]);
                            String formattedTime = formatTime(new Object[]{timeout});
                            ChatColor timeColor = timeValueColor;
                            lore.add(timeLabelColor + decryptedTimeLabel(30727, 0x6a5877694355501fL ^ key) + timeColor + formattedTime);
                            // Lore layout: path line, timeout line, this empty separator line, the
                            // flags header, then one line per flag.
                            lore.add("");
                            lore.add(ChatColor.DARK_PURPLE + decryptedFlagsHeader(17023, 0x350ef1be1e866a65L ^ key));
                            FlagInfo[] infos = checkSetting.getFlagInfos(new Object[0]);
                            int length = infos.length;
                            // Reset for each entry; it only gets a real value once the queue is
                            // exhausted, from the context checks.
                            pageFlag = 0;
                            currentMarker = marker;
                            if (key < 0L) {
                                break markerCheck;
                            }
                            if (currentMarker != null) {
                                break pageButtons;
                            }
                            int index = pageFlag;
                            String loopMarker;
                            // Trace on the usual path: the flag line is added, index rises, the
                            // inner loop sees marker null and continues here, until index reaches
                            // length and control falls through to building the book.
                            flagLoop: while (true) {
                                afterItem: {
                                    addItem: {
                                        // With zero flags, index 0 < 0 is false, so the book is
                                        // built at once with only the four fixed lore lines.
                                        if (index < length) {
                                            FlagInfo info = infos[index];
                                            String prefix = this.source.getConfigHolder(new Object[0]).getMessages(new Object[0]).getFlagInfoPrefix(new Object[0]);
                                            String name = info.getName();
                                            ChatColor grayColor = ChatColor.GRAY;
                                            Object value = info.getValue();
                                            ChatColor flagValueColor = grayColor;
                                            // Format per flag: configured prefix, flag name, a
                                            // decrypted separator, then the value in gray; value
                                            // is concatenated with String.valueOf semantics, so a
                                            // null value shows as "null".
                                            String line = prefix + name + decryptedFlagSeparator(12984, 0x20e9355a9ced9aadL ^ key) + flagValueColor + value;
                                            RuntimeException caught;
                                            try {
                                                lore.add(line);
                                                index++;
                                            } catch (RuntimeException exception) {
                                                caught = exception;
                                                throw passThrough(caught);
                                            }
                                            // Decides the next step after each added line:
                                            // continue with the next flag, leave the flag loop, or
                                            // skip the book; a RuntimeException here is caught and
                                            // rethrown unchanged.
                                            while (true) {
                                                try {
                                                    loopMarker = marker;
                                                    if (key < 0L) {
                                                        break flagLoop;
                                                    }
                                                    if (loopMarker != null) {
                                                        break afterItem;
                                                    }
                                                    if (marker == null) {
                                                        continue flagLoop;
                                                    }
                                                } catch (RuntimeException exception) {
                                                    caught = exception;
                                                    break;
                                                }
                                                if (key > 0L) {
                                                    break addItem;
                                                }
                                            }
                                            throw passThrough(caught);
                                        }
                                    }
                                    // Reached once all flags of the entry are in the lore; the
                                    // book's display name is the check's name in dark purple.
                                    Material material = Material.BOOK;
                                    ItemBuilder itemBuilder = ItemBuilder.fromMaterial(new Object[]{material});
                                    String displayName = ChatColor.DARK_PURPLE + checkSetting.getName(new Object[0]);
                                    // Builder calls take an Object[] with the value at index 0 and
                                    // its sub-key at index 1.
                                    Object[] nameArguments = new Object[2];
                                    nameArguments[1] = nameKey;
                                    nameArguments[0] = displayName;
                                    ItemBuilder namedBuilder = itemBuilder.setName(nameArguments);
                                    Object[] loreArguments = new Object[2];
                                    loreArguments[1] = loreKey;
                                    loreArguments[0] = lore;
                                    ItemStack itemStack = namedBuilder.setLoreList(loreArguments).getStack(new Object[0]);
                                    // The book is wrapped with ofItem, which is given no click
                                    // handler here, unlike the arrows built later with create.
                                    list.add(ClickableItem.ofItem(new Object[]{itemStack}));
                                }
                                // After the book is added, this break leaves flagLoop; a null
                                // marker then sends control back to the outer loop for the next
                                // queue entry.
                                loopMarker = marker;
                                break;
                            }
                            if (loopMarker == null) {
                                continue;
                            }
                        }
                        // Reached when the queue is empty or exhausted; with an empty queue the
                        // context receives an empty item array.
                        ClickableItem[] itemArray = list.toArray(new ClickableItem[0]);
                        checkContext.withOptions(new Object[]{itemArray});
                        // The page size comes from the decrypted integer table and is passed to
                        // withLogging.
                        int perPage = decryptedInt5(13917, 0x5646d0fa35a45919L ^ key);
                        checkContext.withLogging(new Object[]{perPage});
                        SectionSettings iteratorType = SectionSettings.HORIZONTAL;
                        // Iterator settings: HORIZONTAL at index 0, then 0, the iterator sub-key,
                        // and 0; their meaning is defined by provider.getList.
                        Object[] iteratorArguments = new Object[4];
                        iteratorArguments[3] = 0;
                        iteratorArguments[2] = iteratorKey;
                        iteratorArguments[1] = 0;
                        iteratorArguments[0] = iteratorType;
                        FluentSettings fluentSettings = provider.getList(iteratorArguments);
                        Object[] timeoutArguments = new Object[2];
                        timeoutArguments[1] = fluentSettings;
                        timeoutArguments[0] = timeoutKey;
                        checkContext.withTimeout(timeoutArguments);
                        context = checkContext;
                        (pageArguments = new Object[1])[0] = firstPageKey;
                        if (key < 0L) {
                            pageFlag = context.isExempt(pageArguments) ? 1 : 0;
                            break;
                        }
                        // On the usual path pageFlag is the isEnabled result: 0 makes the previous
                        // arrow get placed, non-zero skips it.
                        pageFlag = context.isEnabled(pageArguments) ? 1 : 0;
                    }
                    // With a non-negative key this reloads currentMarker, so the previous-arrow
                    // block sees the marker's current value.
                    try {
                        if (key < 0L) {
                            break;
                        }
                        currentMarker = marker;
                    } catch (RuntimeException exception) {
                        failure = exception;
                        break failed;
                    }
                }
                previousButton: {
                    try {
                        // A non-null marker leaves the outer loop here, so neither the previous
                        // arrow nor the isExempt check below is applied.
                        if (currentMarker != null) {
                            break;
                        }
                        if (pageFlag != 0) {
                            break previousButton;
                        }
                    } catch (RuntimeException exception) {
                        failure = exception;
                        break failed;
                    }
                    try {
                        ItemBuilder arrowBuilder = new ItemBuilder(Material.ARROW);
                        String label = ChatColor.AQUA + decryptedPreviousLabel(12002, 0x7dab349aa5ff06fbL ^ key);
                        Object[] nameArguments = new Object[2];
                        nameArguments[1] = nameKey;
                        nameArguments[0] = label;
                        ItemStack itemStack = arrowBuilder.setName(nameArguments).getStack(new Object[0]);
                        // The click handler builds a new menu and opens it for the captured player
                        // at a page read from the captured context. Its key is SEED mixed twice,
                        // so openMenuAt's own XOR with SEED cancels the SEED part.
                        Consumer consumer = (Consumer<InventoryClickEvent>) event -> {
                            long lambdaKey = FlagMenu.SEED ^ 0x2bb2b73b2866L;
                            long menuKey = lambdaKey ^ 0x6a1c354a5e57L;
                            long previousKey = lambdaKey ^ 0x3a940b438adeL;
                            long openKey = lambdaKey ^ 0x47f669f2b6aeL;
                            InventoryMenu inventoryMenu = openMenuAt(new Object[]{menuKey});
                            // The page index is the size() of what withFlag returns for the
                            // context; it is read at click time, not when the arrow is built.
                            int page = checkContext.withFlag(new Object[]{previousKey}).size(new Object[0]);
                            Object[] openArguments = new Object[3];
                            openArguments[2] = page;
                            openArguments[1] = openKey;
                            openArguments[0] = player;
                            inventoryMenu.openMenuAt(openArguments);
                        };
                        Object[] itemArguments = new Object[2];
                        itemArguments[1] = consumer;
                        itemArguments[0] = itemStack;
                        ClickableItem clickableItem = ClickableItem.create(itemArguments);
                        // Slot arguments: 4 and 0 first, then the clickable item, then the slot
                        // sub-key last; the next arrow uses the same layout with a decrypted
                        // second value.
                        Object[] slotArguments = new Object[4];
                        slotArguments[3] = slotKey;
                        slotArguments[2] = clickableItem;
                        slotArguments[1] = 0;
                        slotArguments[0] = 4;
                        provider.withName(slotArguments);
                    } catch (RuntimeException exception) {
                        rethrown = exception;
                        throw passThrough(rethrown);
                    }
                }
                context = checkContext;
                (pageArguments = new Object[1])[0] = lastPageKey;
                // pageFlag now holds the isExempt result: 0 means the next arrow gets placed after
                // the loop.
                pageFlag = context.isExempt(pageArguments) ? 1 : 0;
                break;
            }
            // Only reached by a labelled break to failed, which stores the RuntimeException first;
            // it is rethrown unchanged.
            try {
                throw passThrough(failure);
            } catch (RuntimeException exception) {
                rethrown = exception;
            }
            throw passThrough(rethrown);
        }
        try {
            // Placed only when the last check returned false; the second slot value comes from the
            // decrypted integer table.
            if (pageFlag == 0) {
                int nextColumn = decryptedInt7(30505, 0x57701534ac74186eL ^ key);
                ItemBuilder arrowBuilder = new ItemBuilder(Material.ARROW);
                String label = ChatColor.AQUA + decryptedNextLabel(31716, 0x179849eb1bf6d3fbL ^ key);
                Object[] nameArguments = new Object[2];
                nameArguments[1] = nameKey;
                nameArguments[0] = label;
                ItemStack itemStack = arrowBuilder.setName(nameArguments).getStack(new Object[0]);
                // Same pattern as the previous-arrow handler, but the page comes from the size()
                // of what withReset returns for the context.
                Consumer consumer = (Consumer<InventoryClickEvent>) event -> {
                    long lambdaKey = FlagMenu.SEED ^ 0x27c5dac82719L;
                    long menuKey = lambdaKey ^ 0x666b58b95128L;
                    long openKey = lambdaKey ^ 0x4b810401b9d1L;
                    long resetKey = lambdaKey ^ 0x79346349b3a3L;
                    InventoryMenu inventoryMenu = openMenuAt(new Object[]{menuKey});
                    int page = checkContext.withReset(new Object[]{resetKey}).size(new Object[0]);
                    Object[] openArguments = new Object[3];
                    openArguments[2] = page;
                    openArguments[1] = openKey;
                    openArguments[0] = player;
                    inventoryMenu.openMenuAt(openArguments);
                };
                Object[] itemArguments = new Object[2];
                itemArguments[1] = consumer;
                itemArguments[0] = itemStack;
                ClickableItem clickableItem = ClickableItem.create(itemArguments);
                Object[] slotArguments = new Object[4];
                slotArguments[3] = slotKey;
                slotArguments[2] = clickableItem;
                slotArguments[1] = nextColumn;
                slotArguments[0] = 4;
                provider.withName(slotArguments);
            }
        } catch (RuntimeException exception) {
            throw passThrough(exception);
        }
        try {
            if (key > 0L && PacketWrapper.TY() == null) {
                Messages.setState("");
            }
            return;
        } catch (RuntimeException exception) {
            throw passThrough(exception);
        }
    }

    /**
     * Expects arguments[0] to be a Long key relative to SEED. Each call creates a new menu
     * session, so clicking an arrow never reuses the menu that is already open.
     */
    public InventoryMenu openMenuAt(Object[] arguments) {
        long key = (Long) arguments[0];
        // After this XOR the key is absolute; the build and session keys derive from it with fixed
        // constants.
        key = FlagMenu.SEED ^ key;
        long buildKey = key ^ 0x2ae3d564dd2eL;
        long sessionKey = key ^ 0x2a424a8ac745L;
        MenuBuilder session = InventoryMenu.newSession(new Object[]{sessionKey});
        String id = decryptedString9(11189, 0x3c7ea49e6cc92a83L ^ key);
        // Passing this makes this FlagMenu the menu's provider; the id is a decrypted string.
        MenuBuilder withProvider = session.withId(new Object[]{id}).withProvider(new Object[]{this});
        PlayerDataManager channelInjector = this.source.getChannelInjector(new Object[0]);
        MenuBuilder withManager = withProvider.withManager(new Object[]{channelInjector});
        // The size call gets 5 first and a decrypted integer second, in this order.
        int columns = decryptedInt10(16725, 0xc4d804268e0873bL ^ key);
        Object[] sizeArguments = new Object[2];
        sizeArguments[1] = columns;
        sizeArguments[0] = 5;
        MenuBuilder sized = withManager.withSize(sizeArguments);
        ChatColor titleColor = ChatColor.DARK_PURPLE;
        String bold = ChatColor.BOLD.toString();
        ChatColor accentColor = ChatColor.LIGHT_PURPLE;
        // The title joins two decrypted parts: the first in bold dark purple, the second in light
        // purple.
        String title = titleColor + bold + decryptedString11(27845, 0x6d770d7b896cedf0L ^ key) + accentColor
                + decryptedString12(15524, 0x414ff872040f3d97L ^ key);
        return sized.withTitle(new Object[]{title}).build(new Object[]{buildKey});
    }

    /**
     * arguments[0] must be a Long in epoch milliseconds; it is formatted with the instance's
     * pattern in the default time zone of SimpleDateFormat.
     */
    private String formatTime(Object[] arguments) {
        long time = (Long) arguments[0];
        return this.dateFormat.format(new Date(time));
    }

    /**
     * Returns its argument unchanged, so throw passThrough(e) rethrows the same exception object.
     */
    private static RuntimeException passThrough(RuntimeException runtimeException) {
        return runtimeException;
    }

    /**
     * Decodes a modified-UTF-8 style byte array into chars. The char array is sized to the byte
     * count, since no input byte makes more than one char, and only count chars are used.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int index = 0; index < length; index++) {
            int value;
            // Bytes below 192 map straight to a char, so 0x41 gives 'A'; single bytes 128..191
            // also pass through as chars 128..191.
            if ((value = 0xff & bytes[index]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                index++;
                char combined = (char) (high | (char) (bytes[index] & 0x3f));
                chars[count++] = combined;
            } else if (index < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                index++;
                char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
                index++;
                char combined = (char) (middle | (char) (bytes[index] & 0x3f));
                chars[count++] = combined;
            }
        }
        return new String(chars, 0, count);
    }

    /**
     * Returns the cached plaintext for the slot, decrypting on the first request only. The full
     * 64-bit key is the DES key, while only its low 15 bits choose the slot.
     */
    private static String decryptString(int id, long key) {
        try {
            // Slot from id and the key's low 15 bits, for example id 0x7707 with low bits 0x0001:
            // 0x7707 ^ 0x0001 ^ 0x7705 = 0x0003, so slot 3.
            int slot = id ^ (int) (key & 0x7fffL) ^ 0x7705;
            if (decryptCache[slot] == null) {
                Object[] ciphers;
                try {
                    // Cipher objects are stored per thread, so each thread reuses its own; the map
                    // itself is a plain HashMap shared by all threads.
                    Long threadId = Thread.currentThread().getId();
                    ciphers = (Object[]) threadCbcCiphers.get(threadId);
                    if (ciphers == null) {
                        ciphers = new Object[3];
                        ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ciphers[1] = SecretKeyFactory.getInstance("DES");
                        ciphers[2] = new IvParameterSpec(new byte[8]);
                        threadCbcCiphers.put(threadId, ciphers);
                    }
                } catch (Exception exception) {
                    throw new RuntimeException("", exception);
                }
                byte[] keyBytes = new byte[8];
                // Same big-endian key-byte split as in the static block: byte index is bits
                // 63-8*index down to 56-8*index.
                keyBytes[0] = (byte) (int) (key >>> 56);
                for (int index = 1; index < 8; index++) {
                    keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(spec);
                ((Cipher) ciphers[0]).init(2, secretKey, (IvParameterSpec) ciphers[2]);
                // ISO-8859-1 turns each stored char back into the exact byte it came from before
                // decryption.
                byte[] encrypted = strings[slot].getBytes("ISO-8859-1");
                decryptCache[slot] = decodeModifiedUtf8(((Cipher) ciphers[0]).doFinal(encrypted));
            }
            return decryptCache[slot];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decrypts once, then pins the call site to the constant result.
    private static Object linkString(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] arguments) {
        String value = decryptString(((Integer) arguments[0]).intValue(), ((Long) arguments[1]).longValue());
        // dropArguments keeps the site's (int, long) signature, so later invokeExact calls with
        // the same types still match and simply return the value.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    /**
     * Creates a site whose first target is the string linker. lookup, site and name are bound as
     * leading arguments, and the call's remaining arguments are collected into an Object[] sized
     * to the site's parameter count.
     */
    private static CallSite bootstrapString(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // explicitCastArguments reshapes the Object-returning linker to the site's exact type,
            // for example (int, long)String, as MutableCallSite.setTarget requires.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringLinkerHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception exception) {
            // Any failure while building the target is wrapped with the site's name and type in
            // the message.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), exception);
        }
    }

    /**
     * Returns the cached int for the slot, filled on the first request; slots range over 0..2 to
     * match keys and intCache.
     */
    private static int decryptInt(int id, long key) {
        // Same slot rule as decryptString with a different constant: id 0x305c with low key bits
        // 0x0003 gives 0x305c ^ 0x0003 ^ 0x305f = 0, so slot 0.
        int slot = id ^ (int) (key & 0x7fffL) ^ 0x305f;
        if (intCache[slot] == null) {
            byte[] keyBytes = {};
            long storedKey = keys[slot];
            byte[] input = {};
            Long threadId = Thread.currentThread().getId();
            Object[] ciphers = (Object[]) threadNoPaddingCiphers.get(threadId);
            byte[] plain;
            try {
                if (ciphers == null) {
                    ciphers = new Object[3];
                    ciphers[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    ciphers[1] = SecretKeyFactory.getInstance("DES");
                    ciphers[2] = new IvParameterSpec(new byte[8]);
                    threadNoPaddingCiphers.put(threadId, ciphers);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(spec);
                Cipher cipher = (Cipher) ciphers[0];
                cipher.init(2, secretKey, (IvParameterSpec) ciphers[2]);
                plain = cipher.doFinal(input);
            } catch (Exception exception) {
                throw new RuntimeException("", exception);
            }
            // Only the low four plaintext bytes form the int, big-endian: ... 00 00 01 2C gives
            // 300.
            int value = (plain[4] & 0xff) << 24 | (plain[5] & 0xff) << 16 | (plain[6] & 0xff) << 8 | plain[7] & 0xff;
            intCache[slot] = value;
        }
        return intCache[slot];
    }

    /**
     * First call through an int site: decrypts, then replaces the site's target with a constant of
     * that int, so later calls return it with no decryption.
     */
    private static int linkInt(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] arguments) {
        int value = decryptInt(((Integer) arguments[0]).intValue(), ((Long) arguments[1]).longValue());
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(value)), 0, int.class,
                long.class));
        return value;
    }

    /**
     * Same construction as bootstrapString, but the site's targets return int, through the int
     * linker.
     */
    private static CallSite bootstrapInt(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(intLinkerHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception exception) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), exception);
        }
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, be thrown with no throws clause;
     * the RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each accessor owns one Linkage cell (this one uses cell 0). On first use it links a (int,
     * long)String site through the string bootstrap. A LinkageError is stored in the cell so later
     * calls rethrow the same error instead of linking again.
     */
    private static String decryptedString0(int id, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match the site exactly: int and long in,
            // String out; the cast is part of that match.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1: resolves the string bootstrap handle once. A reflective failure is turned into the
     * matching LinkageError by Linkage.failure and stored.
     */
    private static MethodHandle stringBootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(FlagMenu.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature (Lookup, String, MethodType) returning CallSite, shared by both
     * bootstrap handles.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Site type (int, long)String; Linkage.site checks the created site's target against this
     * type.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2: the label placed before the path in each book's first lore line.
     */
    private static String decryptedCheckLabel(int id, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3: the label before the formatted timeout in the second lore line.
     */
    private static String decryptedTimeLabel(int id, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4: the dark purple header line above the flag entries.
     */
    private static String decryptedFlagsHeader(int id, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5: text placed between each flag's name and its gray value.
     */
    private static String decryptedFlagSeparator(int id, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6: int site linked through the int bootstrap; accept uses its value as the page size.
     */
    private static int decryptedInt5(int id, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(intBootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7: resolves the int bootstrap handle, with the same failure mapping as cell 1.
     */
    private static MethodHandle intBootstrapHandle() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, MethodHandles.lookup().findStatic(FlagMenu.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(7, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Site type (int, long)int for the three int accessors.
     */
    private static MethodType intSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Cell 8: the aqua label of the previous arrow.
     */
    private static String decryptedPreviousLabel(int id, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9: the second slot value of the next arrow.
     */
    private static int decryptedInt7(int id, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(intBootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10: the aqua label of the next arrow.
     */
    private static String decryptedNextLabel(int id, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11: the menu id passed to withId in openMenuAt.
     */
    private static String decryptedString9(int id, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12: the second size value passed to withSize.
     */
    private static int decryptedInt10(int id, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(intBootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13: the bold dark purple first part of the menu title.
     */
    private static String decryptedString11(int id, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14: the light purple second part of the menu title.
     */
    private static String decryptedString12(int id, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15: the handle that bootstrapString binds and collects arguments into.
     */
    private static MethodHandle stringLinkerHandle() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, MethodHandles.lookup().findStatic(FlagMenu.class, "", stringLinkerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(15, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Linker signature (Lookup, MutableCallSite, String, Object[]) returning Object, which matches
     * linkString's declaration.
     */
    private static MethodType stringLinkerType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 16: the linker handle used by bootstrapInt.
     */
    private static MethodHandle intLinkerHandle() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, MethodHandles.lookup().findStatic(FlagMenu.class, "", intLinkerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(16, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same leading parameters as the string linker but returning int, which matches linkInt.
     */
    private static MethodType intLinkerType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, parameters);
    }

    // Lazily resolved call sites and handles, one cell per linkage point.
    private static final class Linkage {
        /**
         * Seventeen cells, indices 0 to 16, and each index is used by exactly one accessor above;
         * a cell stays null until its first resolution.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        /**
         * The resolved object: a CallSite for the accessor cells, a MethodHandle for the bootstrap
         * and linker cells; null when error is set.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first result stored. If two threads resolve the same cell at
         * once, both get the winner's entry, so every caller sees one site per cell.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is thrown again on every access instead of retrying the resolution.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and returns the CallSite it makes; the two
         * checks below turn a wrong result into an exception.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; a site whose target type differs is
                // rejected before any invokeExact could fail on it.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError, a LinkageError, so the accessors' catch stores it in the
                // cell.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: a LinkageError cause is
         * returned as it is; otherwise access, method and field errors get their own error type,
         * and any other kind becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The error's cause is the original's cause when present, otherwise the original
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the accessors so Throwable from invokeExact
         * needs no throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
