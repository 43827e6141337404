/*
 * Writes one line per flagged check to a dated log file, and archives and prunes older log files
 * in the plugin's data folder. The log and logFlag methods only queue work on a single background
 * thread. That thread calls openLogFile before each write, which rolls to a new file when the day
 * changes and zips the old one through archiveFile. scheduleCleanup runs on the caller's thread:
 * archiveOldLogs zips dated files whose day differs from today's, then deleteExpiredLogs removes
 * files older than the configured keep days. Path parts, date patterns, separators and messages
 * come from string slots that are decrypted once at class load or on first use and then cached.
 */
package it.jalvedex.check;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import it.jalvedex.anticheat.LpxPluginImpl;
import it.jalvedex.anticheat.MessageCommand;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.abstraction.Check;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.plugin.Plugin;

public class FlagLogger {

    /**
     * Parses the date at the front of log file names in archiveOldLogs and deleteExpiredLogs, so
     * it must match what fileStampFormat writes for those names to be recognised.
     */
    private static final DateTimeFormatter dateFormatter;
    /**
     * Formats the current time into the name of each new log file built in openLogFile.
     */
    private static final SimpleDateFormat fileStampFormat;
    /**
     * Formats the timestamp that opens each flag line; SimpleDateFormat is not thread-safe, and in
     * the shown code it is only used from the single worker thread.
     */
    private static final SimpleDateFormat logStampFormat;

    /**
     * Gives access to the config data store, which decides whether flag logging runs and how many
     * days files are kept.
     */
    private final LpxPluginImpl source;
    /**
     * Supplies the data folder that every path is built under, and the logger used for SEVERE
     * reports.
     */
    private final Plugin plugin;
    /**
     * A single-thread executor, so queued writes run one at a time in submission order and the
     * writer fields are touched by only that thread until close.
     */
    private final ExecutorService executor;
    /**
     * The date the current log file belongs to; openLogFile compares it to now by day-of-year
     * number alone, with the year ignored.
     */
    private LocalDate today;
    /**
     * Null until the first openLogFile call that builds a file; afterwards it names the file
     * currently being appended to.
     */
    private File logFile;
    /**
     * Opened in append mode with auto-flush, so each println reaches the file without a separate
     * flush.
     */
    private PrintWriter logWriter;
    /**
     * Set to true only after a writer has been created; nothing in the shown code sets it back to
     * false.
     */
    private boolean logOpen;

    /**
     * Every method XORs its incoming key argument with this mask before branching on the sign of
     * the result, so callers pass values that are already masked.
     */
    private static final long keyMask;
    /**
     * The decrypted-at-load table of encrypted entries, indexed by slot; decryptString decrypts an
     * entry a second time on demand.
     */
    private static final String[] encryptedStrings;
    /**
     * Holds the plain text for each slot after its first decryption; null means that slot has not
     * been used yet.
     */
    private static final String[] stringCache;
    /**
     * Maps a thread id to its own cipher, key factory and zero IV, so each thread reuses one
     * Cipher instance instead of sharing a single one.
     */
    private static final Map<Long, Object[]> cipherCache;
    /**
     * The length of the copy buffer in archiveFile, built in the static block from eight decrypted
     * bytes.
     */
    private static final long bufferSize;

    static {
        // Any failure here is rethrown unchecked, which makes class initialisation fail and the
        // class unusable.
        try {
            keyMask = 74078134176957L;
            long key = keyMask ^ 0x749ec65b2800L;
            cipherCache = new HashMap<>(13);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // Splits the key into eight big-endian bytes: byte i is taken from bit 56-8i downward,
            // so keyBytes[0] is the top byte and keyBytes[7] the lowest.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decrypted = new String[20];
            int count = 0;
            String blob = "";
            int blobLength = "".length();
            // The first chunk's length is given here. Later chunk lengths are read from the
            // character in front of each chunk.
            char chunkLength = '\u0018';
            // Starts one before the data because each read first increments the offset. This skips
            // the length character that sits in front of every chunk after the first.
            int offset = -1;
            // the table is read in chunks, each following chunk prefixed by its length
            chunks:
            while (true) {
                offset++;
                String chunk = blob.substring(offset, offset + chunkLength);
                int stage = -1;
                while (true) {
                    // Each chunk is decrypted, decoded by decodeChars and interned, then stored in
                    // the next free table position.
                    String value = decodeChars(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // Stage -1 reads the first table. After it is used up, the default case loads
                    // the second table and the loop continues in stage 0.
                    switch (stage) {
                        case 0: {
                            decrypted[count++] = value;
                            // Advances past the chunk just read. When more data remains, the
                            // character at the new offset is the next chunk's length, and breaking
                            // out of the switch goes to the increment that skips it.
                            if ((offset += chunkLength) < blobLength) {
                                chunkLength = blob.charAt(offset);
                                break;
                            }
                            // Once the last chunk has been read, the tables are published and the
                            // rest of the static state is built.
                            encryptedStrings = decrypted;
                            stringCache = new String[20];
                            Cipher blockCipher = Cipher.getInstance("DES/CBC/NoPadding");
                            SecretKeyFactory blockKeyFactory = SecretKeyFactory.getInstance("DES");
                            byte[] blockKeyBytes = new byte[8];
                            blockKeyBytes[0] = (byte) (key >>> 56);
                            for (int i = 1; i < 8; i++) {
                                blockKeyBytes[i] = (byte) (key << i * 8 >>> 56);
                            }
                            // Uses the same key bytes and zero IV as the first cipher, but without
                            // padding, so the output length equals the input length.
                            blockCipher.init(2, blockKeyFactory.generateSecret(new DESKeySpec(blockKeyBytes)),
                                    new IvParameterSpec(new byte[8]));
                            long bufferSeed = 4761606444174686039L;
                            byte[] block = blockCipher.doFinal(new byte[]{});
                            // Assembles the eight output bytes big-endian into a long; for
                            // example, bytes 00 00 00 00 00 00 10 00 would give 4096.
                            bufferSize = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40
                                    | (block[3] & 0xffL) << 32 | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16
                                    | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
                            // Each formatter gets its pattern from a numbered slot; the second
                            // argument carries the key bits that decryptString uses both to unmask
                            // the slot and as the DES key.
                            dateFormatter = DateTimeFormatter.ofPattern(decryptString0(23309, 0x2faf7c951d7afa20L ^ key));
                            fileStampFormat = new SimpleDateFormat(decryptString1(5380, 0x6b3d3212747b428L ^ key));
                            logStampFormat = new SimpleDateFormat(decryptString2(4883, 0x747cc638c8f2323dL ^ key));
                            // Leaves both loops; the formatters are the last static finals
                            // assigned.
                            break chunks;
                        }
                        default:
                            decrypted[count++] = value;
                            if ((offset += chunkLength) < blobLength) {
                                chunkLength = blob.charAt(offset);
                                continue chunks;
                            }
                            // Switches the input to the second table and resets the offset to -1,
                            // so the increment below lands on its first character.
                            blob = "";
                            blobLength = "".length();
                            chunkLength = ' ';
                            offset = -1;
                            break;
                    }
                    offset++;
                    chunk = blob.substring(offset, offset + chunkLength);
                    // From here on, every chunk goes through case 0, which is the only path that
                    // finishes initialisation.
                    stage = 0;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions such as GeneralSecurityException leave the static
            // initializer without being declared.
            throw rethrow(thrown);
        }
    }

    public FlagLogger(LpxPluginImpl source, long key) {
        // Unmasks the caller's key, which is then used to build the worker thread's name pattern.
        key = keyMask ^ key;
        // The thread factory names the single worker thread from a decrypted pattern, so it can be
        // told apart in thread dumps.
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat(decryptString3(8241, 0x7741731a62485d5eL ^ key)).build());
        this.today = LocalDate.now();
        String flowKey = MessageCommand.getKey();
        this.logOpen = false;
        this.source = source;
        this.plugin = source.getPlugin();
        // Only when MessageCommand.getKey() returns null is KeyHolder given a fresh two-slot
        // array.
        if (flowKey == null) {
            KeyHolder.store(new String[2]);
        }
    }

    /**
     * args[0] must be a Long. Archiving runs before deletion, so a file is zipped before the
     * expiry pass looks at its folder. Both passes run on the calling thread, not on the log
     * executor.
     */
    public void scheduleCleanup(Object[] args) {
        long key = keyMask ^ (Long) args[0];
        long archiveKey = key ^ 0x46349e3e3d6fL;
        long cleanupKey = key ^ 0x6381930eecb3L;
        this.archiveOldLogs(new Object[]{archiveKey});
        this.deleteExpiredLogs(new Object[]{cleanupKey});
    }

    /**
     * args[0] must be a Supplier<String>. It is only evaluated on the worker thread after
     * openLogFile, so building the text costs the caller nothing and sees state as it is at write
     * time.
     */
    public void log(Object[] args) {
        Supplier<String> line = (Supplier<String>) args[0];
        this.executor.execute(() -> {
            long lineKey = keyMask ^ 0xa9dabe5de36L ^ 0x2e99dda1bd93L;
            // Tracing the XORs gives keyMask ^ lineKey ^ 0x403cad7239d8L, which equals
            // 0xa9dabe5de36L ^ 0x2e99dda1bd93L ^ 0x403cad7239d8L. That is the same value
            // writeFlagLine hands to openLogFile, so both paths open the file the same way.
            this.openLogFile(new Object[]{keyMask ^ lineKey ^ 0x403cad7239d8L});
            // The writer is still null if every attempt to open the file so far has failed; the
            // line is then dropped.
            if (this.logWriter != null) {
                this.logWriter.println(line.get());
            }
        });
    }

    /**
     * Expects args in order: player, masked Long key, check, FlagInfo array. A wrong type or order
     * fails with ClassCastException on the calling thread.
     */
    public void logFlag(Object... args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long key = (Long) args[1];
        Check<?> check = (Check<?>) args[2];
        FlagInfo[] flagInfos = (FlagInfo[]) args[3];
        key = keyMask ^ key;
        String flowKey = MessageCommand.getKey();
        // When getKey() is non-null, the config switch is read on the caller's thread, and a
        // disabled flag log returns before anything is queued.
        if (flowKey != null) {
            if (!this.source.getConfigHolder(new Object[0]).getDataStore(new Object[0]).isFlagLogEnabled(new Object[0])) {
                return;
            }
        }

        // Only references are captured, so the check's violation level and max VL are read later
        // on the worker thread, not at the moment of the flag.
        this.executor.execute(() -> {
            long baseKey = keyMask ^ 0xa9dabe5de36L;
            long lineKey = baseKey ^ 0x2e99dda1bd93L;
            this.writeFlagLine(lineKey, player, check, flagInfos);
        });
    }

    /**
     * Runs only on the worker thread. It opens or rolls the file first, then writes one line, or
     * returns without writing if no file or writer is ready.
     */
    private void writeFlagLine(Object... args) {
        long key = (Long) args[0];
        ProtocolPlayer player = (ProtocolPlayer) args[1];
        Check<?> check = (Check<?>) args[2];
        FlagInfo[] flagInfos = (FlagInfo[]) args[3];
        // This unmasks to 0xa9dabe5de36L ^ 0x2e99dda1bd93L, and the derived openKey is passed to
        // openLogFile, which unmasks it again.
        key = keyMask ^ key;
        long openKey = key ^ 0x403cad7239d8L;
        String flowKey = MessageCommand.getKey();
        this.openLogFile(new Object[]{openKey});
        if (flowKey != null) {
            if (!this.logOpen) {
                return;
            }
        }

        // A file can be null when openLogFile returned early before building one.
        if (this.logFile == null) {
            return;
        }

        StringBuilder details = new StringBuilder();
        boolean first = true;

        // With an empty FlagInfo array the details stay empty, but the line is still written.
        for (FlagInfo flagInfo : flagInfos) {
            // A null getKey() ends the method without writing once there is at least one FlagInfo.
            if (flowKey == null) {
                return;
            }
            // The separator goes only between entries: with two infos a and b the details read
            // name=value, separator, name=value.
            if (!first) {
                details.append(decryptString4(20929, 0x2b7a46f6d03037e4L ^ key));
            }
            first = false;
            details.append(flagInfo.getName()).append("=").append(flagInfo.getValue());
        }

        // The line is a bracketed timestamp, a decrypted separator, then username, category, check
        // id and vl/max. It ends with a second decrypted separator and the details, closed by a
        // bracket. Auto-flush writes it at once.
        this.logWriter.println("[" + logStampFormat.format(Long.valueOf(System.currentTimeMillis()))
                + decryptString5(4143, 0x557dacb27725f617L ^ key) + player.getUsername() + " "
                + check.getType().getCategory().getFormattedName() + " " + check.getType().getId().name() + " "
                + check.getOptions().getVl() + "/" + check.getOptions().getCheckOptions().getMaxVL()
                + decryptString6(23742, 0xc7f15ece28bba83L ^ key) + details + "]");
    }

    /**
     * Ensures logFile and logWriter point at today's file. When the day has changed it closes the
     * old writer, zips the old file, builds a new dated name, creates the file if needed and opens
     * an append writer.
     */
    private void openLogFile(Object[] args) {
        long key = (Long) args[0];
        key = keyMask ^ key;
        long archiveKey = key ^ 0x2be45c1cdd29L;
        String flowKey = MessageCommand.getKey();
        // Holds a day-of-year number first and is then reused as a 1/0 flag. For example, a today
        // set on day 45 and a now on day 46 gives 0, which forces a roll.
        int sameDay = this.today.getDayOfYear();
        if (flowKey != null) {
            sameDay = sameDay == LocalDate.now().getDayOfYear() ? 1 : 0;
        }

        // This is the fast path for most writes: a file already exists for the current day, so
        // nothing is reopened and the existing writer is kept.
        if (this.logFile != null && key > 0L && flowKey != null && sameDay != 0) {
            return;
        }

        // 1 once the current log file is known to exist on disk
        int fileExists = sameDay;
        boolean checkExisting = false;
        // When getKey() returns null, this block is skipped and the existing file name is reused
        // without rolling.
        if (flowKey != null && (this.logFile != null || key > 0L)) {
            if (sameDay == 0) {
                // A non-positive key only creates directories under the current file path and
                // returns without opening a writer.
                if (key <= 0L) {
                    this.logFile.mkdirs();
                    return;
                }

                if (this.logFile != null) {
                    if (this.logWriter != null) {
                        // The old writer is closed before archiving, so every buffered line is in
                        // the file that gets zipped and then deleted.
                        this.logWriter.close();
                    }
                    this.archiveFile(new Object[]{this.logFile, archiveKey});
                }
            }

            this.today = LocalDate.now();
            // The name is a decrypted prefix, the current time from fileStampFormat and a
            // decrypted suffix, under the data folder; the prefix may hold a subfolder, so the
            // parent is created next.
            this.logFile = new File(this.plugin.getDataFolder(), decryptString7(5251, 0x4578bfd70269c7d8L ^ key)
                    + fileStampFormat.format(Long.valueOf(System.currentTimeMillis()))
                    + decryptString8(8546, 0x408994327644723dL ^ key));
            this.logFile.getParentFile().mkdirs();
            if (key <= 0L) {
                return;
            }
            // Existence is checked only for a freshly built name. Otherwise fileExists keeps the
            // sameDay value, so a file kept from earlier counts as present.
            checkExisting = true;
        }

        try {
            if (checkExisting) {
                fileExists = this.logFile.exists() ? 1 : 0;
            }

            // createNewFile is a no-op if the file appeared in the meantime; FileWriter in append
            // mode would also create it.
            if (key >= 0L && fileExists == 0) {
                this.logFile.createNewFile();
            }

            // The second true enables auto-flush on println, and the FileWriter's true appends, so
            // reopening on the same day keeps earlier lines.
            this.logWriter = new PrintWriter(new FileWriter(this.logFile, true), true);
            this.logOpen = true;
        } catch (Exception exception) {
            this.plugin.getLogger().log(Level.SEVERE, exception,
                    () -> decryptString9(14319, 0x43bd196a37d7ec4fL ^ (keyMask ^ 0x27cdde685287L)));
        }
    }

    /**
     * Zips one file into a sibling archive under the data folder, then deletes the original.
     * Callers are openLogFile on the worker thread and archiveOldLogs on the cleanup caller's
     * thread.
     */
    private void archiveFile(Object[] args) {
        File file = (File) args[0];
        long key = (Long) args[1];
        key = keyMask ^ key;
        String flowKey = MessageCommand.getKey();

        // The archive name is a decrypted prefix, the part of the file name before the first match
        // of a decrypted separator, and a decrypted suffix. String.split treats that separator as
        // a regular expression.
        try (FileOutputStream fos = new FileOutputStream(new File(this.plugin.getDataFolder(),
                decryptString10(7818, 0x7ef9d16079f81c5fL ^ key)
                        + file.getName().split(decryptString11(30332, 0x4b986e78ca9bf4baL ^ key))[0]
                        + decryptString12(29384, 0x4d7ab4981993701fL ^ key)));
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            // The archive holds a single entry carrying the original file name.
            ZipEntry entry = new ZipEntry(file.getName());
            zos.putNextEntry(entry);
            FileInputStream fis = new FileInputStream(file);

            copy:
            {
                try {
                    // The buffer length comes from the static bufferSize; the cast to int keeps
                    // only its low 32 bits.
                    byte[] buffer = new byte[(int) bufferSize];
                    int len;
                    // read returns -1 at end of stream, and a full read of a non-empty buffer
                    // never returns 0, so the loop ends only at end of file.
                    while ((len = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                        if (flowKey == null) {
                            if (key >= 0L) {
                                break copy;
                            }
                            // spins for as long as the key stays negative
                            while (key < 0L) {
                            }
                            break;
                        }
                    }
                } catch (Throwable thrown) {
                    try {
                        fis.close();
                    } catch (Throwable closeError) {
                        thrown.addSuppressed(closeError);
                    }

                    throw thrown;
                }

                fis.close();
            }

            // The entry is closed before try-with-resources closes the zip stream and then the
            // file stream, in reverse order of opening.
            zos.closeEntry();
        } catch (Exception exception) {
            // The message is built lazily, only if SEVERE is loggable, and ends with the file's
            // name.
            this.plugin.getLogger().log(Level.SEVERE, exception, () -> {
                long messageKey = keyMask ^ 0x42eee528ed29L;
                return decryptString13(30108, 0x158dc35b2c719196L ^ messageKey) + file.getName();
            });
        }

        // This runs after the try statement ends whether or not zipping failed and was logged, so
        // the source file is removed in both cases.
        file.delete();
    }

    /**
     * args[0] must be a Long. This must be called only after the last log or logFlag, because the
     * executor stops accepting tasks here.
     */
    public void close(Object[] args) {
        long key = (Long) args[0];
        key = keyMask ^ key;
        String flowKey = MessageCommand.getKey();
        // The lines already queued are written before the writer closes
        this.executor.shutdown();
        try {
            // Waits up to 10 seconds; shutdownNow then interrupts the worker and discards tasks
            // that have not started, so those lines are lost.
            if (!this.executor.awaitTermination(10L, TimeUnit.SECONDS)) {
                this.executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            this.executor.shutdownNow();
            // Restores the interrupt flag so the calling thread can still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
        }
        if (flowKey != null) {
            if (this.logWriter == null) {
                return;
            }
        }

        // Closing also flushes, though auto-flush has already written every println.
        this.logWriter.close();
    }

    /**
     * Zips every dated file in the log folder whose day of year is not today's. Files that don't
     * match the expected suffix or date pattern are skipped.
     */
    private void archiveOldLogs(Object[] args) {
        long key = (Long) args[0];
        key = keyMask ^ key;
        long archiveKey = key ^ 0x269c051a42d6L;
        String flowKey = MessageCommand.getKey();
        File logDir = new File(this.plugin.getDataFolder(), decryptString14(84, 0x22076a77f8134cf2L ^ key));
        // With getKey() non-null, a missing folder or one that can't be listed ends the pass
        // quietly.
        if (flowKey != null && !logDir.exists()) {
            return;
        }

        File[] files = logDir.listFiles();
        if (flowKey != null && files == null) {
            return;
        }

        for (File fileOld : files) {
            String datePart = fileOld.getName();
            String separator = null;
            // A negative unmasked key skips both the suffix filter and the split, so the whole
            // name is parsed as a date.
            if (key >= 0L) {
                separator = decryptString15(21335, 0x1de677b12e119ffeL ^ key);
                if (flowKey != null && !datePart.endsWith(separator)) {
                    continue;
                }
            }

            try {
                if (key >= 0L) {
                    if (flowKey != null) {
                        datePart = fileOld.getName();
                        separator = decryptString16(30332, 0x4b980bbb675e3ad1L ^ key);
                    }
                    // Keeps the text before the first separator match. For a name with no match,
                    // split returns the whole name, which then fails to parse and is skipped.
                    datePart = datePart.split(separator)[0];
                }

                LocalDate fileDate = LocalDate.parse(datePart, dateFormatter);
                // Only the day-of-year number is compared, so a file from the same day number in
                // an earlier year is not archived.
                if (key > 0L && fileDate.getDayOfYear() != LocalDate.now().getDayOfYear()) {
                    this.archiveFile(new Object[]{fileOld, archiveKey});
                }
            } catch (Exception ignored) {
                // files that cannot be read as dated logs are skipped
            }

            // When getKey() is null, only the first listed file is processed.
            if (flowKey == null) {
                break;
            }
        }
    }

    /**
     * Deletes files in a second folder whose date is more than the configured keep days before
     * today. The name is checked, split and parsed the same way as in archiveOldLogs.
     */
    private void deleteExpiredLogs(Object[] args) {
        long key = (Long) args[0];
        key = keyMask ^ key;
        String flowKey = MessageCommand.getKey();
        File rawFolder = new File(this.plugin.getDataFolder(), decryptString17(146, 0x1ad5f409027a9de6L ^ key));
        if (flowKey != null && !rawFolder.exists()) {
            return;
        }

        File[] files = rawFolder.listFiles();
        if (flowKey != null && files == null) {
            return;
        }

        for (File oldFile : files) {
            String datePart = oldFile.getName();
            String separator = null;
            // Unlike archiveOldLogs, this needs a strictly positive key for the suffix filter and
            // split, so a zero key parses whole names.
            if (key > 0L) {
                separator = decryptString18(10614, 0x6248cdee14a0b401L ^ key);
                if (flowKey != null && !datePart.endsWith(separator)) {
                    continue;
                }
            }

            try {
                if (key > 0L) {
                    if (flowKey != null) {
                        datePart = oldFile.getName();
                        separator = decryptString19(2437, 0x4cd55cd9f88394faL ^ key);
                    }
                    datePart = datePart.split(separator)[0];
                }

                LocalDate fileDate = LocalDate.parse(datePart, dateFormatter);
                // The count is whole days from the file date to today; a date in the future gives
                // a negative count and is never deleted.
                long daysDiff = ChronoUnit.DAYS.between(fileDate, LocalDate.now());
                // The keep days are re-read from config for each file, so a change takes effect on
                // the next file.
                long keepDays = this.source.getConfigHolder(new Object[0]).getDataStore(new Object[0])
                        .getFlagLogKeepDays(new Object[0]);
                // Deletion needs strictly more days than kept: with keepDays 7, a file 7 days old
                // stays and one 8 days old is deleted.
                if (flowKey != null && daysDiff > keepDays) {
                    oldFile.delete();
                }
            } catch (DateTimeParseException ignored) {
                // files whose name holds no date are left alone
            } catch (SecurityException securityException) {
                // Only SecurityException is logged; any other runtime exception from parsing or
                // config escapes and stops the pass.
                this.plugin.getLogger().log(Level.SEVERE, securityException, () -> {
                    long messageKey = keyMask ^ 0x1372c97b892bL;
                    return decryptString20(24031, 0x1eac45fb358c5ddcL ^ messageKey) + oldFile.getName();
                });
            }

            // As in archiveOldLogs, a null getKey() limits the pass to the first listed file.
            if (flowKey == null) {
                break;
            }
        }
    }

    /**
     * The unchecked cast to T is erased, so any Throwable is thrown as is without a
     * checked-exception declaration. The RuntimeException return type only lets callers write
     * throw rethrow(e) so the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Decodes bytes as UTF-8-style sequences. For example, C3 A9 gives ((0xC3&31)<<6)|(0xA9&63) =
     * 0xC0|0x29 = 0xE9, and E2 82 AC gives 0x2000|0x80|0x2C = 0x20AC.
     */
    private static String decodeChars(byte[] bytes) {
        int charIndex = 0;
        int length = bytes.length;
        char[] chars = new char[length];

        for (int dataIndex = 0; dataIndex < length; dataIndex++) {
            int unsignedByteValue = 255 & bytes[dataIndex];
            // Every byte below 192 becomes one char as is, including continuation bytes 0x80 to
            // 0xBF that appear on their own.
            if (unsignedByteValue < 192) {
                chars[charIndex++] = (char) unsignedByteValue;
            } else if (unsignedByteValue < 224) {
                char high = (char) ((char) (unsignedByteValue & 31) << 6);
                dataIndex++;
                chars[charIndex++] = (char) (high | (char) (bytes[dataIndex] & 63));
            } else if (dataIndex < length - 2) {
                char high = (char) ((char) (unsignedByteValue & 15) << 12);
                dataIndex++;
                char middle = (char) (high | (char) (bytes[dataIndex] & 63) << 6);
                dataIndex++;
                chars[charIndex++] = (char) (middle | (char) (bytes[dataIndex] & 63));
            }
        }

        // The array is sized for the worst case of one char per byte, so only the filled prefix
        // becomes the String.
        return new String(chars, 0, charIndex);
    }

    // decrypts the table entry for the given slot once and caches it
    private static String decryptString(int slot, long keyBits) {
        try {
            // The caller passes a masked slot: XOR with the low 15 bits of keyBits and then with
            // 1424 yields the real table index. Since XOR undoes itself, applying both again would
            // mask it back.
            int rand = (int) (keyBits & 32767L);
            slot ^= rand;
            slot ^= 1424;
            if (stringCache[slot] == null) {
                Object[] cipherParts;
                try {
                    // Ciphers are kept per thread because a Cipher instance holds mutable state
                    // between init and doFinal.
                    Long threadId = Thread.currentThread().getId();
                    cipherParts = cipherCache.get(threadId);
                    if (cipherParts == null) {
                        cipherParts = new Object[3];
                        cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherParts[1] = SecretKeyFactory.getInstance("DES");
                        cipherParts[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, cipherParts);
                    }
                } catch (Exception exception) {
                    throw new RuntimeException("", exception);
                }

                // The key bytes are the eight big-endian bytes of keyBits, split the same way as
                // in the static block, so each slot can have its own DES key.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (keyBits >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(spec);
                ((Cipher) cipherParts[0]).init(2, secretKey, (IvParameterSpec) cipherParts[2]);
                byte[] bytes = encryptedStrings[slot].getBytes("ISO-8859-1");
                // The entry's ISO-8859-1 bytes turn each char back into one byte before
                // decryption; the plain text is then cached, so later calls for the slot skip
                // decryption.
                stringCache[slot] = decodeChars(((Cipher) cipherParts[0]).doFinal(bytes));
            }

            return stringCache[slot];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Acts as the first target of a string call site. It decrypts once, then re-points the site at
     * a constant handle that drops the int and long arguments, so later calls return the cached
     * string directly.
     */
    private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] arguments) {
        int slot = (Integer) arguments[0];
        long keyBits = (Long) arguments[1];
        String value = decryptString(slot, keyBits);
        MethodHandle target = MethodHandles.constant(String.class, value);
        target = MethodHandles.dropArguments(target, 0, new Class[]{Integer.TYPE, Long.TYPE});
        site.setTarget(target);
        return value;
    }

    /**
     * Builds a mutable call site whose first target collects the call's arguments into an Object[]
     * after lookup, site and name. It then calls the constant bootstrap, which relinks the site on
     * first use.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle constantHandle = bootstrapConstantHandle();
            MethodHandle bound = MethodHandles.insertArguments(constantHandle.asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name});
            // explicitCastArguments adapts the bound handle's Object return to the call site's
            // String return, so invokeExact sees the exact type.
            site.setTarget(MethodHandles.explicitCastArguments(bound, type));
            return site;
        } catch (Exception exception) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
        }
    }

    /**
     * Serves cell 0, the date pattern for file names. It links its call site on first use and
     * caches it; a LinkageError is cached too and rethrown on every later call. invokeExact needs
     * the static types (int, long) returning String to match exactly, so the cast and argument
     * types must stay as they are.
     */
    private static String decryptString0(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(0, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 1 caches a handle to a static method of this class with the type bootstrapType gives. A
     * reflective failure is turned into the matching LinkageError, cached, and thrown from get.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(FlagLogger.class, "", bootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(1, null, error);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(error));
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Gives the bootstrap shape (Lookup, String, MethodType) returning CallSite, the same as
     * bootstrapCallSite's parameters.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Cell 2: pattern for fileStampFormat; same linking and caching as decryptString0.
     */
    private static String decryptString1(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(2, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 3: pattern for logStampFormat; same linking as decryptString0.
     */
    private static String decryptString2(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(3, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * (int, long) returning String is the exact type every string call site must have for
     * invokeExact and for the check in linkSite.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 4: the worker thread's name format used in the constructor.
     */
    private static String decryptString3(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(4, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 5: the separator placed between FlagInfo entries in a flag line.
     */
    private static String decryptString4(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(5, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 6: the text that follows the timestamp in a flag line.
     */
    private static String decryptString5(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(6, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 7: the text placed before the FlagInfo details in a flag line.
     */
    private static String decryptString6(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(7, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 8: the prefix of each new log file's path.
     */
    private static String decryptString7(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(8, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 9: the suffix of each new log file's path.
     */
    private static String decryptString8(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(9, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 10: the message logged when opening the log file fails.
     */
    private static String decryptString9(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(10, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 11: the prefix of an archive's path in archiveFile.
     */
    private static String decryptString10(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(11, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 12: the pattern that splits a log file name before building its archive name.
     */
    private static String decryptString11(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(12, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 13: the suffix of an archive's path.
     */
    private static String decryptString12(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(13, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(13, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 14: the message logged, followed by the file name, when archiving fails.
     */
    private static String decryptString13(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(14, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(14, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 15: the folder scanned by archiveOldLogs.
     */
    private static String decryptString14(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(15, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(15, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 16: the name suffix a file needs to be considered by archiveOldLogs.
     */
    private static String decryptString15(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(16, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(16, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 17: the split pattern that isolates the date in archiveOldLogs.
     */
    private static String decryptString16(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(17, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(17, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 18: the folder scanned by deleteExpiredLogs.
     */
    private static String decryptString17(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(18, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(18, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 19: the name suffix a file needs to be considered by deleteExpiredLogs.
     */
    private static String decryptString18(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(19, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(19, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 20: the split pattern that isolates the date in deleteExpiredLogs.
     */
    private static String decryptString19(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(20, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(20, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 21: the message logged, with the file name, when a deletion raises SecurityException.
     */
    private static String decryptString20(int slot, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(21, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(21, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keyBits);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Cell 22 caches a handle to a static method with constantBootstrapType's shape. It is fetched
     * each time a string call site is built.
     */
    private static MethodHandle bootstrapConstantHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(22, MethodHandles.lookup().findStatic(FlagLogger.class, "", constantBootstrapType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(22, null, error);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.store(22, null, CallSiteLinkage.toLinkageError(error));
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * The type (Lookup, MutableCallSite, String, Object[]) returning Object matches
     * bootstrapConstant's parameters; the trailing array receives the collected call arguments.
     */
    private static MethodType constantBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking. Each of the 23 cells
     * is set at most once, so every thread sees the same outcome for a slot.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(23);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage store(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first value written. A thread that loses a race gets back
            // the winner's entry, and its own result is dropped.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on every call, so a slot that failed to link keeps
         * failing the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with lookup, name and type, and accepts only a CallSite whose target
         * type equals the requested type. Errors pass through; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object linkSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made;
                try {
                    made = bootstrap.invokeWithArguments(arguments);
                    if (!(made instanceof CallSite)) {
                        throw new ClassCastException();
                    } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                } catch (Error error) {
                    throw error;
                } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
                }
            } catch (Error error) {
                throw error;
            }
        }

        /**
         * Accepts only a bootstrap whose first of at least two parameters is a Lookup. The result
         * goes through an identity handle for the class in arguments[2], which casts it to that
         * type.
         */
        static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                try {
                    if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                    } else {
                        throw new BootstrapMethodError();
                    }
                } catch (Error error) {
                    throw error;
                } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
                }
            } catch (Error error) {
                throw error;
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError. An existing LinkageError
         * cause is returned as is; otherwise the later instanceof checks override the default
         * IncompatibleClassChangeError, and the original cause is kept.
         */
        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same unchecked rethrow as the outer class, used here by the string methods for whatever
         * invokeExact throws.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
