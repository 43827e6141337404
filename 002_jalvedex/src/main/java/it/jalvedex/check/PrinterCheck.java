/*
 * Limits how often each packet type may be sent, per packet name. loadOptions reads a list of
 * comma-separated config entries into a map from name to RepeatedIntervalCounter. performCheck
 * reorders its arguments for runCheck, which lets printer users through, looks up the counter for
 * the event's packet type name, increments it and calls checkPunish with flag details when the
 * increment returns true. Config paths, log text and flag labels come from a DES-encrypted table:
 * decryptString decrypts entries on demand, and call sites held in CallLinkage cells serve them.
 * loadOptions must run before runCheck, because only loadOptions assigns counters.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.RepeatedIntervalCounter;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The generic argument is the event type that performCheck and runCheck cast their packet argument
 * to.
 */
public class PrinterCheck extends BaseCheck<PacketEvent> {
   /**
    * Maps the first field of a config entry to its counter and is matched against
    * event.getPacketType().getName(). It is null until loadOptions runs, and a later entry with
    * the same name replaces an earlier one.
    */
   private Map<String, RepeatedIntervalCounter> counters;
   /**
    * Mixed by XOR with fixed masks to make the table's DES key, the constructor's key and
    * runCheck's working key.
    */
   private static final long SEED;
   /**
    * Holds ciphertext chunks as ISO-8859-1 strings, so that each char maps back to exactly one
    * byte when decryptString calls getBytes.
    */
   private static final String[] ENCRYPTED_STRINGS;
   /**
    * A cache parallel to ENCRYPTED_STRINGS with nine slots, where a null slot means the entry has
    * not been decrypted yet.
    */
   private static final String[] DECRYPTED_STRINGS;
   /**
    * Keyed by thread id, each value is an Object[3] holding a Cipher, a SecretKeyFactory and an
    * IvParameterSpec for that thread.
    */
   private static final Map CIPHER_CACHE;
   /**
    * Built big-endian from eight decrypted bytes, and used through an int cast as the second
    * argument of the two-part counter, so only its low 32 bits count.
    */
   private static final long COUNTER_CONSTANT;

   // Decrypts the string table and the counter constant
   static {
      try {
         SEED = 105232429629533L;
         CIPHER_CACHE = new HashMap<>(13);
         // The DES key is SEED XOR a mask, and its eight bytes are taken with the most significant
         // byte first.
         long key = SEED ^ 0x2550940175d7L;
         Cipher decryptor;
         Cipher cipher = decryptor = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            // Shifting left by i*8 and then unsigned right by 56 isolates byte i counting from the
            // top; for i=1 that is bits 55 to 48.
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is all zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // count is the next free slot in the nine-entry table.
         String[] strings = new String[9];
         int count = 0;
         String data = "";
         int length = ""
               .length();
         // The data holds chunks, each preceded by a char giving its length. The first chunk's
         // length comes from this initial value (' ' is 32), and offset starts at -1 so the
         // increment at the loop top lands on 0. Next, the length char sits at 32 and that chunk
         // starts at 33.
         char chunkLength = ' ';
         int offset = -1;
         // Stage -1 handles the first data block through the default branch, and stage 0 handles
         // the second block and then finishes the static setup.
         readChunks: while (true) {
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
               // Chars become bytes one for one, which are decrypted, UTF-8 decoded and interned.
               String decoded = decodeUtf8(decryptor.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
               switch (stage) {
                  case 0:
                     {
                        strings[count++] = decoded;
                        // If data remains, the next length char is read; break leaves the switch,
                        // and the increment after it skips that length char.
                        if ((offset += chunkLength) < length) {
                           chunkLength = data.charAt(offset);
                           break;
                        }
                        // When the second block is exhausted, the filled table is published and an
                        // empty cache of the same size is made.
                        ENCRYPTED_STRINGS = strings;
                        DECRYPTED_STRINGS = new String[9];
                        Cipher constantDecryptor;
                        // NoPadding leaves the decrypted block bytes as they are, so the eight
                        // bytes read next come straight from the block.
                        Cipher constantCipher = constantDecryptor = Cipher.getInstance("DES/CBC/NoPadding");
                        SecretKeyFactory constantKeyFactory = SecretKeyFactory.getInstance("DES");
                        byte[] constantKeyBytes = new byte[8];
                        constantKeyBytes[0] = (byte) (int) (key >>> 56);
                        for (int i = 1; i < 8; i++) {
                           constantKeyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
                        }
                        constantCipher.init(2, constantKeyFactory.generateSecret(new DESKeySpec(constantKeyBytes)),
                              new IvParameterSpec(new byte[8]));
                        long unusedValue = -571293413784641130L;
                        byte[] constantBytes = constantDecryptor.doFinal(new byte[]{});
                        // Masking with 0xffL stops sign extension, so a byte of -1 adds 0xff to
                        // its position rather than setting every higher bit.
                        COUNTER_CONSTANT = (constantBytes[0] & 0xffL) << 56 | (constantBytes[1] & 0xffL) << 48
                              | (constantBytes[2] & 0xffL) << 40 | (constantBytes[3] & 0xffL) << 32
                              | (constantBytes[4] & 0xffL) << 24 | (constantBytes[5] & 0xffL) << 16
                              | (constantBytes[6] & 0xffL) << 8 | constantBytes[7] & 0xffL;
                        // This leaves both loops, which ends the static setup.
                        break readChunks;
                     }
                  default:
                     strings[count++] = decoded;
                     if ((offset += chunkLength) < length) {
                        chunkLength = data.charAt(offset);
                        continue readChunks;
                     }
                     // The first block is done, so data, length, chunkLength and offset switch to
                     // the second block; the lines after the switch read its first chunk and set
                     // stage 0.
                     data = "";
                     length = ""
                           .length();
                     chunkLength = ' ';
                     offset = -1;
                     break;
               }
               offset++;
               chunk = data.substring(offset, offset + chunkLength);
               stage = 0;
            }
         }
      } catch (Throwable thrown) {
         // rethrow throws the caught Throwable unwrapped, and the JVM reports any non-Error thrown
         // from a static initializer as an ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   public PrinterCheck(ProtocolPlayer player, CheckOptions options) {
      // XOR is associative, so the key passed equals SEED XOR the combined value of both masks.
      super(player, options, SEED ^ 0xf576f6a0f27L ^ 0x17d6cd203acfL);
   }

   @Override
   public void loadOptions(long key) {
      // packed is split three ways. counterKey is the high 32 bits, counterKeyByte is bits 31 to
      // 24 and counterKeyLow is the low 24 bits. For 0x1122334455667788 that gives 0x11223344,
      // 0x55 and 0x667788.
      long packed = key ^ 0x239af4724c03L;
      int counterKey = (int) (packed >>> 32);
      int counterKeyByte = (int) (packed << 32 >>> 56);
      int counterKeyLow = (int) (packed << 40 >>> 40);
      long pathKey = key ^ 0x62caf2832f51L;
      long simpleCounterKey = key ^ 0x4193cead3c67L;
      // A fresh map on each call means a reload drops entries that are missing from the new
      // config.
      counters = new HashMap<>();
      // Later branches test this array against null. The notes below trace the null path, where
      // each entry is parsed by its field count.
      int[] state = CommandIntervalCheck.getState();
      FileConfiguration configuration = getConfig(new Object[0]);
      // The table string and pathKey go to getOptionPath, and the string list read at that path is
      // the set of entries.
      String path = configPath(31050, 0x565718211d8807f9L ^ key);
      Object[] pathArgs = new Object[2];
      pathArgs[1] = path;
      pathArgs[0] = pathKey;
      // The expected entry forms are NAME,A or NAME,A,B or NAME,A,B,C,D, where A, B, C and D are
      // ints.
      Iterator iterator = configuration.getStringList(getOptionPath(pathArgs)).iterator();
      int[] currentState = state;
      while (true) {
         if (iterator.hasNext()) {
            String entry = (String) iterator.next();
            // Splitting on commas does no trimming, so " 5" reaches Integer.parseInt with its
            // space and fails.
            String[] parts = entry.split(",");
            int partCount = parts.length;
            entryDone: {
               parseFailed: {
                  int value;
                  RuntimeException failure;
                  valueRead: {
                     lengthChecked: {
                        NumberFormatException caught;
                        try {
                           value = partCount;
                           if (currentState != null) {
                              break valueRead;
                           }
                           try {
                              // An entry with fewer than two fields logs a warning (the Supplier
                              // builds the text only if the level is logged) and is skipped on the
                              // null path.
                              if (value < 2) {
                                 ((CheckedPlayer) player).getPlugin(new Object[0]).getLogger().warning(() -> {
                                    long messageKey = SEED ^ 0x657a09609fafL;
                                    return entry + warningSuffix(29823, 0x5a7155bc964dba32L ^ messageKey);
                                 });
                                 if (currentState == null) {
                                    continue;
                                 }
                              }
                              break lengthChecked;
                           } catch (NumberFormatException ex) {
                              caught = ex;
                           }
                        } catch (NumberFormatException ex) {
                           try {
                              throw passThrough(ex);
                           } catch (NumberFormatException rethrown) {
                              caught = rethrown;
                           }
                        }
                        throw passThrough(caught);
                     }
                     try {
                        // A non-numeric second field goes to parseFailed and ends in the severe
                        // log.
                        value = Integer.parseInt(parts[1]);
                     } catch (NumberFormatException ex) {
                        failure = ex;
                        break parseFailed;
                     }
                  }
                  try {
                     int parsedValue = value;
                     RepeatedIntervalCounter counter;
                     counterCreated: {
                        int size;
                        int expected;
                        sizeCompared: {
                           NumberFormatException caught;
                           notTwoParts: {
                              try {
                                 size = partCount;
                                 expected = 2;
                                 if (currentState != null) {
                                    break sizeCompared;
                                 }
                                 // An entry with exactly two fields uses COUNTER_CONSTANT and a
                                 // fixed 3 in place of the fields it lacks.
                                 if (size != expected) {
                                    break notTwoParts;
                                 }
                              } catch (NumberFormatException ex) {
                                 throw passThrough(ex);
                              }
                              counter = new RepeatedIntervalCounter(parsedValue, (int) COUNTER_CONSTANT, 3, simpleCounterKey);
                              try {
                                 // On this path a negative key leaves the entry without storing
                                 // its counter.
                                 if (key < 0L) {
                                    break entryDone;
                                 }
                                 if (currentState == null) {
                                    break counterCreated;
                                 }
                              } catch (NumberFormatException ex) {
                                 caught = ex;
                                 throw passThrough(caught);
                              }
                           }
                           try {
                              size = partCount;
                              // Any field count other than two is next compared with three.
                              expected = 3;
                              break sizeCompared;
                           } catch (NumberFormatException ex) {
                              caught = ex;
                           }
                           throw passThrough(caught);
                        }
                        if (size == expected) {
                           // With three fields, parts[2] is parsed and the remaining constructor
                           // arguments are fixed at 3 and 1; a key of zero or less skips the put.
                           counter = new RepeatedIntervalCounter(parsedValue, counterKey, (byte) counterKeyByte,
                                 Integer.parseInt(parts[2]), 3, 1, counterKeyLow);
                           if (key <= 0L) {
                              break entryDone;
                           }
                           if (currentState == null) {
                              break counterCreated;
                           }
                        }
                        // Four or more fields read parts[2] to parts[4], so exactly four fields
                        // throws ArrayIndexOutOfBoundsException; fields past the fifth are
                        // ignored. For example, "X,10,20,5,2" yields a counter built from 10, 20,
                        // 5 and 2.
                        counter = new RepeatedIntervalCounter(parsedValue, counterKey, (byte) counterKeyByte,
                              Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), Integer.parseInt(parts[4]),
                              counterKeyLow);
                     }
                     // put replaces any counter already stored under the same name.
                     counters.put(parts[0], counter);
                     break entryDone;
                  } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                     failure = ex;
                  }
               }
               ((CheckedPlayer) player).getPlugin(new Object[0]).getLogger()
                     .severe(parseErrorMessage(27952, 0x247c20485c8f138aL ^ key));
            }
            // Moves to the next entry once this one is stored, skipped or logged.
            if (currentState == null) {
               continue;
            }
         }
         // Reached once hasNext is false, and with a non-negative key loading is done.
         if (key >= 0L) {
            return;
         }
      }
   }

   /**
    * args holds [0] a Long key, [1] a ProtocolPlayer and [2] a PacketEvent, in the order
    * performCheck builds them; the local player shadows the field.
    */
   public CheckResult runCheck(Object[] args) {
      long key = (Long) args[0];
      ProtocolPlayer player = (ProtocolPlayer) args[1];
      PacketEvent event = (PacketEvent) args[2];
      // The key arriving from performCheck has already been XORed with its mask, and SEED is mixed
      // in here.
      key = SEED ^ key;
      long incrementKey = key ^ 0x67cec4a682b9L;
      long packed = key ^ 0x51bec59d47aaL;
      // printerKey is the high 32 bits, printerKeyHigh is bits 31 to 16 and printerKeyLow is the
      // low 16 bits; for 0x1122334455667788 that gives 0x11223344, 0x5566 and 0x7788.
      int printerKey = (int) (packed >>> 32);
      int printerKeyHigh = (int) (packed << 32 >>> 48);
      int printerKeyLow = (int) (packed << 48 >>> 48);
      long punishKey = key ^ 0x30a28a45b580L;
      int[] state = CommandIntervalCheck.getState();
      try {
         // Printer users are allowed before any counter is touched, so their packets are not
         // counted.
         if (player.getPrinterData().isUsingPrinter(printerKey, (short) printerKeyHigh, (short) printerKeyLow)) {
            return CheckResult.ALLOW;
         }
      } catch (NumberFormatException e) {
         throw passThrough(e);
      }
      String packetName = event.getPacketType().getName();
      // A packet type with no config entry gets null here and passes.
      RepeatedIntervalCounter counter = counters.get(packetName);
      done: {
         RepeatedIntervalCounter current;
         try {
            current = counter;
            // With a non-negative key and null state, a missing counter ends the check at once.
            if (key >= 0L && state == null) {
               if (current == null) {
                  break done;
               }
               current = counter;
            }
         } catch (NumberFormatException e) {
            throw passThrough(e);
         }
         NumberFormatException caught;
         try {
            // Each counted packet advances the counter, and true means its limit was passed.
            boolean exceeded = current.increment(incrementKey);
            if (state != null || !exceeded) {
               break done;
            }
         } catch (NumberFormatException ex) {
            try {
               throw passThrough(ex);
            } catch (NumberFormatException rethrown) {
               caught = rethrown;
               throw passThrough(caught);
            }
         }
         try {
            // The flag details list the packet name and the counter's four limit values, with a
            // table suffix appended to the interval.
            FlagInfo[] infos = {FlagInfo.of(packetTypeLabel(20580, 0x22b06f9d240f5405L ^ key), packetName),
                  FlagInfo.of(maxCounterLabel(15178, 0x26682c293363f28L ^ key), counter.getMaxCounter()),
                  FlagInfo.of(intervalLabel(6362, 0x2fccc46f7fc19cbfL ^ key),
                  counter.getInterval() + intervalSuffix(20233, 0x6aaccc36d5e4cb6dL ^ key)),
                  FlagInfo.of(maxPeriodsLabel(28457, 0x343eb4ee27b96b4fL ^ key), counter.getMaxPeriods()),
                  FlagInfo.of(maxWarningsLabel(24620, 0x35ac583bb0b0644cL ^ key), counter.getMaxWarnings())};
            // checkPunish reads its array as [0] the key, [1] the event and [2] the flag details.
            Object[] punishArgs = new Object[3];
            punishArgs[2] = infos;
            punishArgs[1] = event;
            punishArgs[0] = punishKey;
            checkPunish(punishArgs);
            break done;
         } catch (NumberFormatException ex) {
            caught = ex;
         }
         throw passThrough(caught);
      }
      // Both returns in runCheck give ALLOW, so any punishment happens through checkPunish and not
      // through the result.
      return CheckResult.ALLOW;
   }

   @Override
   public CheckResult performCheck(Object[] args) {
      // performCheck receives [0] the player, [1] the key and [2] the packet, and rebuilds them in
      // runCheck's order as key, player, event.
      ProtocolPlayer player = (ProtocolPlayer) args[0];
      long key = (Long) args[1];
      Object packet = args[2];
      long runKey = key ^ 0xdd2cae01fdaL;
      PacketEvent event = (PacketEvent) packet;
      Object[] runArgs = new Object[3];
      runArgs[2] = event;
      runArgs[1] = player;
      runArgs[0] = runKey;
      return runCheck(runArgs);
   }

   /**
    * Returns its argument unchanged, and callers throw the result.
    */
   private static NumberFormatException passThrough(NumberFormatException exception) {
      return exception;
   }

   private static String decodeUtf8(byte[] bytes) {
      // byte->String UTF8 解码
      int count = 0;
      int length;
      // The char array is sized to the byte count, an upper bound since each char uses at least
      // one byte, and count tracks how many chars are filled.
      char[] chars = new char[length = bytes.length];
      for (int index = 0; index < length; index++) {
         int current;
         // Bytes below 192 are copied as they are. Lead bytes from 192 to 223 take one
         // continuation byte: 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9. Higher lead bytes take two
         // continuation bytes when at least two remain, and are dropped otherwise.
         if ((current = 0xff & bytes[index]) < 192) {
            chars[count++] = (char) current;
         } else if (current < 224) {
            char high = (char) ((char) (current & 0x1f) << 6);
            index++;
            char combined = (char) (high | (char) (bytes[index] & 0x3f));
            chars[count++] = combined;
         } else if (index < length - 2) {
            char high = (char) ((char) (current & 0xf) << 12);
            index++;
            char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
            index++;
            char combined = (char) (middle | (char) (bytes[index] & 0x3f));
            chars[count++] = combined;
         }
      }
      return new String(chars, 0, count);
   }

   // Lazily decrypts and caches a table entry, using per-thread cipher instances
   private static String decryptString(int id, long key) {
      try {
         // The slot comes from XOR of id, the low 15 bits of key and a fixed mask, and must fall
         // between 0 and 8.
         int index = id ^ (int) (key & 0x7fffL) ^ 0x11ba;
         // Two threads may decrypt the same entry, and each stores the same text.
         if (DECRYPTED_STRINGS[index] == null) {
            Object[] cipherState;
            try {
               // The cipher objects are kept per thread because a Cipher holds state between init
               // and doFinal.
               Long threadId = Thread.currentThread().getId();
               cipherState = (Object[]) CIPHER_CACHE.get(threadId);
               if (cipherState == null) {
                  cipherState = new Object[3];
                  cipherState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  cipherState[1] = SecretKeyFactory.getInstance("DES");
                  cipherState[2] = new IvParameterSpec(new byte[8]);
                  CIPHER_CACHE.put(threadId, cipherState);
               }
            } catch (Exception e) {
               throw new RuntimeException("", e);
            }
            // The per-entry DES key comes from this call's key, byte by byte, in the same way as
            // the static block.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
               keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) cipherState[1]).generateSecret(spec);
            ((Cipher) cipherState[0]).init(2, secretKey, (IvParameterSpec) cipherState[2]);
            byte[] bytes = ENCRYPTED_STRINGS[index].getBytes("ISO-8859-1");
            DECRYPTED_STRINGS[index] = decodeUtf8(((Cipher) cipherState[0]).doFinal(bytes));
         }
         return DECRYPTED_STRINGS[index];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Runs on the first call through a site. It decrypts the entry, then retargets the site to a
    * constant that drops the int and long arguments, so later calls return the string without
    * decrypting again.
    */
   private static Object resolveString(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      String value = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
      return value;
   }

   /**
    * The site's first target gathers the (int, long) call into an Object[] and passes it, with
    * lookup, site and name bound first, to resolveString's handle; explicitCastArguments fits the
    * result to the site type.
    */
   private static CallSite bootstrapString(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapConstantHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
               .append(" : ").append(type.toString()).toString(), e);
      }
   }

   /**
    * T is inferred as RuntimeException at each call, which lets checked throwables leave without
    * being declared, and the return type allows callers to write throw rethrow(x).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * This site is cached in cell 0 and built through bootstrapHandle on first use. A LinkageError
    * is stored so that each later call throws it again, and invokeExact needs the exact (int,
    * long) String type from siteType.
    */
   private static String configPath(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the bootstrap handle, and a reflective lookup failure is stored as the matching
    * LinkageError.
    */
   private static MethodHandle bootstrapHandle() {
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(PrinterCheck.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * This type matches bootstrapString's parameters and CallSite result.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Every string site takes an int id and a long key and returns a String.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Cell 2 gives the text that loadOptions appends to an entry with too few fields.
    */
   private static String warningSuffix(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 3 gives the severe log text for an entry that fails to parse.
    */
   private static String parseErrorMessage(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 4 gives the label paired with the packet name in flag details.
    */
   private static String packetTypeLabel(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 5 gives the label for getMaxCounter's value.
    */
   private static String maxCounterLabel(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 6 gives the label for the interval detail.
    */
   private static String intervalLabel(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 7 gives the text appended to getInterval's value.
    */
   private static String intervalSuffix(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 8 gives the label for getMaxPeriods' value.
    */
   private static String maxPeriodsLabel(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 9 gives the label for getMaxWarnings' value.
    */
   private static String maxWarningsLabel(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 10 holds a handle to a static method with resolveString's signature, the one bound
    * inside bootstrapString.
    */
   private static MethodHandle bootstrapConstantHandle() {
      CallLinkage linked = CallLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(10, MethodHandles.lookup().findStatic(PrinterCheck.class, "", bootstrapConstantType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(10, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(10, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapConstantType() {
      // The parameters (Lookup, MutableCallSite, String, Object[]) and Object result match
      // resolveString.
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Each of the 11 cells, numbered 0 to 10, holds one linked value or the LinkageError raised
    * while linking it.
    */
   private static final class CallLinkage {
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(11);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet installs a holder only into an empty cell, so racing threads all get back
         // whichever holder was stored first.
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown again on every access.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Invokes the bootstrap, then checks that it returned a CallSite whose target type equals
       * arguments[2]. Errors pass through as they are, and other throwables are wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap must take at least two parameters with a Lookup first, and its result
            // is cast through identity to the class in arguments[2].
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

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned directly; otherwise IncompatibleClassChangeError is
         // replaced by the specific error type matching the exception class.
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
         // The cause is set to the underlying cause when there is one, and to the reflective
         // exception otherwise.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * This is the same unchecked rethrow as PrinterCheck.rethrow, used by the string accessors.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
