/*
 * PacketHistory keeps five bounded histories of PositionSample objects and hands out copies of
 * them by name. recordPacket appends one sample to all five deques, taking each deque's cap from
 * its own int call site, and addBounded trims the oldest entries from the head until the cap
 * holds. snapshotByName lowercases a name, picks one deque through a hash-code switch confirmed by
 * string equality, and returns an ArrayList copy or an empty list. The limits, names and static
 * ints are produced at run time by DES decryption behind MutableCallSite targets, linked lazily
 * and cached per slot in CallSiteLinkage. Public methods take an Object[] whose long element is
 * XORed with the key field before use, so callers must pass the value that matches that key.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketHistory {
   public static final int VERSION = 1;
   /**
    * Set at the end of the static initializer from intSite3; like the other int constants it has
    * no literal value in the source.
    */
   private static final int historyLimit;
   private static final int queueLimit;
   /**
    * Assigned from intSite4 during class initialization, so any read from another class triggers
    * the whole static initializer first.
    */
   public static final int sizeLimit;
   /**
    * Folded by XOR into every long argument the methods receive and into the seed the static
    * initializer builds its DES key from.
    */
   private static final long key = 68155908061609L;
   /**
    * Ciphertext strings filled by the static initializer; decryptString indexes them and stores
    * each plaintext in stringCache.
    */
   private static final String[] strings;
   /**
    * Plaintext per index in strings, filled the first time decryptString sees that index; it has
    * the same five slots as strings.
    */
   private static final String[] stringCache;
   /**
    * Maps a thread id to a three-element array of padded DES cipher, key factory and zero IV, so
    * each thread reuses its own Cipher, which holds state between init and doFinal.
    */
   private static final Map threadCiphers = new HashMap(13);
   /**
    * Eleven longs built by the static initializer; decryptInt reads the one at its computed index.
    */
   private static final long[] keys;
   /**
    * Decoded int per index of keys, filled lazily by decryptInt and then returned without further
    * decryption.
    */
   private static final Integer[] intCache;
   /**
    * Per-thread cipher arrays like threadCiphers, but using the NoPadding transformation for
    * decryptInt's fixed eight-byte blocks.
    */
   private static final Map threadCiphersNoPad;
   private static final int initialIndex;
   private static final int versionCode;
   private static final int pollSize;
   /**
    * Concurrent deques let snapshotByName, which is not synchronized, copy a deque while
    * recordPacket is appending or evicting without a ConcurrentModificationException.
    */
   private final Deque<PositionSample> inboundPackets = new ConcurrentLinkedDeque<>();
   private final Deque<PositionSample> outboundPackets = new ConcurrentLinkedDeque<>();
   private final Deque<PositionSample> handshakePackets = new ConcurrentLinkedDeque<>();
   private final Deque<PositionSample> errorPackets = new ConcurrentLinkedDeque<>();
   private final Deque<PositionSample> ignoredPackets = new ConcurrentLinkedDeque<>();

   /**
    * Expects args[0] as a PositionSample and args[1] as a Long. Being synchronized, one call's
    * five appends and trims never interleave with another call's, though readers can still see a
    * state in between.
    */
   public synchronized void recordPacket(Object[] args) {
      PositionSample sample = (PositionSample) args[0];
      long keyCheck = (Long) args[1];
      // Removing the class key here yields the value that every per-site constant below is XORed
      // with to form each call-site argument.
      keyCheck ^= key;
      // addBounded XORs this with key again, and the sign of its result decides how addBounded's
      // loop exits.
      long boundedKey = keyCheck ^ 0x79860fa73780L;
      // Each deque gets its cap from a separate call site, so the five histories can hold
      // different numbers of samples.
      int limit = intSite6(12152, 0x17571896d2547973L ^ keyCheck);
      this.addBounded(new Object[]{this.inboundPackets, sample, limit, boundedKey});
      // The mode flag is read before any append and, if PacketWrapper.TY() returns null after the
      // last append, written back as that value plus one.
      int guardCode = EventLoopManager.modeFlag();
      limit = intSite7(13971, 0xbfb0e9e0e27e092L ^ keyCheck);
      this.addBounded(new Object[]{this.outboundPackets, sample, limit, boundedKey});
      limit = intSite8(6224, 0x19f8022f1117ce5eL ^ keyCheck);
      this.addBounded(new Object[]{this.handshakePackets, sample, limit, boundedKey});
      // unwrap returns its argument unchanged, so a RuntimeException from either append or the TY
      // check leaves this method as the same object.
      try {
         limit = intSite9(18515, 0x37d36bcaee719e5bL ^ keyCheck);
         this.addBounded(new Object[]{this.errorPackets, sample, limit, boundedKey});
         limit = intSite10(11165, 0x615301ab948b7d90L ^ keyCheck);
         this.addBounded(new Object[]{this.ignoredPackets, sample, limit, boundedKey});
         if (PacketWrapper.TY() == null) {
            EventLoopManager.setMode(guardCode + 1);
         }
      } catch (RuntimeException e) {
         throw unwrap(e);
      }
   }

   /**
    * Expects the deque, the sample, a boxed Integer limit and a Long key in that order. The sample
    * goes on the tail, so the head always holds the oldest entry and is the one evicted.
    */
   private void addBounded(Object[] args) {
      Deque<PositionSample> deque = (Deque) args[0];
      PositionSample sample = (PositionSample) args[1];
      int limit = (Integer) args[2];
      long keyCheck = (Long) args[3];
      keyCheck ^= key;
      int guardCode = EventLoopManager.modeFlag();
      // ConcurrentLinkedDeque.size() walks the whole deque, so each size check below costs time
      // linear in the deque's length.
      deque.addLast(sample);

      // evicts from the head while over the limit; a zero guard code evicts at most once
      while (true) {
         int done;
         // Worked case: limit 3 and three samples held; after the append the size is 4, pollFirst
         // drops the oldest, a nonzero guard code goes back to this check, 3 is not above 3, and
         // the method returns when the key is non-negative.
         if (deque.size() > limit) {
            deque.pollFirst();
            done = 0;
         } else {
            done = 1;
         }

         while (true) {
            if (done != 0) {
               // With a non-negative key this is the normal exit once the deque is within its
               // limit.
               if (keyCheck >= 0L) {
                  return;
               }
               done = 0;
               continue;
            }
            if (guardCode != 0) {
               break;
            }
            done = 1;
         }
      }
   }

   /**
    * Expects args[0] as a String name and args[1] as a Long key; the result is a detached copy, or
    * an empty list when no deque matches.
    */
   public List snapshotByName(Object[] args) {
      String name = (String) args[0];
      long keyCheck = (Long) args[1];
      keyCheck ^= key;
      int guardState = EventLoopManager.getMode();
      // Lowercasing makes the match case-insensitive; toLowerCase() follows the default locale,
      // which can change how some letters map.
      String lowerName = name.toLowerCase();
      int selector;
      if (guardState != 0) {
         // with the guard state set, the raw hash code selects the deque
         selector = lowerName.hashCode();
      } else {
         selector = -1;
         // The hash code narrows the candidates and equals() then confirms, because different
         // strings can share a hash code.
         switch (lowerName.hashCode()) {
            case 1758:
               // The comparison name comes from a string call site that decrypts it on first use
               // and returns the cached constant afterwards.
               if (lowerName.equals(stringSite11(26950, 0x2444338cec766a5dL ^ keyCheck))) {
                  selector = 0;
               }
               break;
            case 48692:
               if (lowerName.equals(stringSite12(20882, 0x31c5f41481c2d288L ^ keyCheck))) {
                  selector = 1;
               }
               break;
            case 50614:
               if (lowerName.equals(stringSite13(29509, 0x5a0f0e892891f05dL ^ keyCheck))) {
                  selector = 2;
               }
               break;
            case 1628:
               if (lowerName.equals(stringSite14(872, 0x7f2c5fe66bc38071L ^ keyCheck))) {
                  selector = 3;
               }
               break;
            case 1752: {
               boolean matches = lowerName.equals(stringSite15(3019, 0x181095b7499b08d7L ^ keyCheck));
               // Under a negative key this case maps a match to the outbound deque and a mismatch
               // to the inbound one instead of choosing the ignored deque.
               if (keyCheck < 0L) {
                  selector = matches ? 1 : 0;
               } else if (matches) {
                  selector = 4;
               }
               break;
            }
            default:
               break;
         }
      }

      // Copying into a new ArrayList means later appends and evictions do not reach the caller's
      // list and the caller cannot change the history.
      switch (selector) {
         case 0:
            return new ArrayList<>(this.inboundPackets);
         case 1:
            return new ArrayList<>(this.outboundPackets);
         case 2:
            return new ArrayList<>(this.handshakePackets);
         case 3:
            return new ArrayList<>(this.errorPackets);
         case 4:
            return new ArrayList<>(this.ignoredPackets);
         default:
            // Collections.emptyList() is immutable, so callers that add to the result get
            // UnsupportedOperationException in this case only.
            return Collections.emptyList();
      }
   }

   /**
    * Returns the exception as given; callers write throw unwrap(e), so nothing is wrapped or
    * changed.
    */
   private static RuntimeException unwrap(RuntimeException e) {
      return e;
   }

   /**
    * Turns decrypted bytes into chars in a UTF-8-like form: a byte below 0xC0 maps directly,
    * 0xC0–0xDF starts a two-byte char and 0xE0 and above a three-byte one, with six payload bits
    * from each following byte.
    */
   private static String decodeBytes(byte[] bytes) {
      int i = 0;
      int j = bytes.length;
      char[] result = new char[j];
      // Since no char is built from more bytes than it uses, the output count i never passes the
      // input length, so a result array of bytes.length always fits.
      for (int k = 0; k < j; k++) {
         int b0 = 0xff;
         b0 &= bytes[k];
         if (b0 < 0xc0) {
            result[i++] = (char) b0;
         } else if (b0 < 0xe0) {
            // Example: bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9, one char from two bytes.
            result[i++] = (char) ((char) (((char) (b0 & 0x1f)) << 0x6) | (char) (bytes[++k] & 0x3f));
         } else if (k < j - 2) {
            result[i++] = (char) ((char) (((char) (b0 & 0xf)) << 0xc) | (char) (((char) (bytes[++k] & 0x3f)) << 0x6)
                  | (char) (bytes[++k] & 0x3f));
         }
      }
      return new String(result, 0, i);
   }

   /**
    * The index is p1 ^ (p2 & 0x7FFF) ^ 12026, so p1 and the low 15 bits of p2 must agree with each
    * other. p2 also supplies the DES key, so the same index always needs the same p2 to decrypt
    * correctly.
    */
   private static String decryptString(int p1, long p2) {
      try {
         p1 ^= (int) (p2 & 32767L) ^ 12026;
         // Only the first request for an index decrypts; later ones return the cached string.
         if (stringCache[p1] == null) {
            Object[] o;
            try {
               Long threadId = Thread.currentThread().getId();
               o = (Object[]) threadCiphers.get(threadId);
               if (o == null) {
                  // Built once per thread id and reused; Cipher instances hold state, so threads
                  // do not share one.
                  o = new Object[] {Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"),
                        new IvParameterSpec(new byte[8])};
                  threadCiphers.put(threadId, o);
               }
            } catch (final Exception e) {
               throw new RuntimeException("", e);
            }
            // Each (p2 << 8n >>> 56) isolates byte n counting from the top, giving the eight key
            // bytes big-endian; for example 0x0102030405060708 yields 01 through 08.
            byte[] keyBytes = new byte[] {(byte) (p2 >>> 56), (byte) (p2 << 8 >>> 56), (byte) (p2 << 16 >>> 56),
                  (byte) (p2 << 24 >>> 56), (byte) (p2 << 32 >>> 56), (byte) (p2 << 40 >>> 56), (byte) (p2 << 48 >>> 56),
                  (byte) (p2 << 56 >>> 56)};
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey skey = ((SecretKeyFactory) o[1]).generateSecret(keySpec);
            ((Cipher) o[0]).init(2, skey, (IvParameterSpec) o[2]);
            // ISO-8859-1 turns each char into exactly one byte of the same value, which recovers
            // the raw ciphertext bytes stored in the string.
            byte[] data = strings[p1].getBytes("ISO-8859-1");
            stringCache[p1] = decodeBytes(((Cipher) o[0]).doFinal(data));
         }
         return stringCache[p1];
      } catch (Throwable thrown) {
         // rethrow lets checked crypto and encoding exceptions leave this method without a throws
         // clause.
         throw rethrow(thrown);
      }
   }

   /**
    * Runs on a call site's first invocation: it decodes the string, then swaps the site's target
    * for a constant handle that ignores its (int, long) arguments, so later calls return the
    * cached string without decrypting.
    */
   private static Object bootstrapString(MethodHandles.Lookup lookup, MutableCallSite callsite, String fixedString,
         Object[] extraArgs) {
      String decodedString = decryptString(((Integer) extraArgs[0]).intValue(), ((Long) extraArgs[1]).longValue());
      MethodHandle methodHandle = MethodHandles.constant(String.class, decodedString);
      // dropArguments keeps the target's type at (int, long) String, which the MutableCallSite
      // requires of any new target.
      methodHandle = MethodHandles.dropArguments(methodHandle, 0, new Class[] { int.class, long.class });
      callsite.setTarget(methodHandle);
      return decodedString;
   }

   /**
    * Creates a MutableCallSite of type p3 whose first target binds lookup, call site and name into
    * the string bootstrap and packs the remaining call arguments into an Object[].
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup p1, String p2, MethodType p3) {
      MutableCallSite callSite = new MutableCallSite(p3);

      try {
         MethodHandle target = MethodHandles.insertArguments(stringBootstrapHandle().asCollector(Object[].class,
               p3.parameterCount()), 0, p1, callSite, p2);
         // explicitCastArguments adapts the bootstrap's Object return to p3's return type so
         // setTarget accepts the handle.
         target = MethodHandles.explicitCastArguments(target, p3);
         callSite.setTarget(target);
         return callSite;
      } catch (final Exception e) {
         throw new RuntimeException("" + "" + p2 + "" + p3.toString(), e);
      }
   }

   /**
    * Works like decryptString with the index p0 ^ (p1 & 0x7FFF) ^ 85, caching the decoded int in
    * intCache.
    */
   private static int decryptInt(int p0, long p1) {
      p0 ^= (int) (p1 & 32767L) ^ 85;
      if (intCache[p0] == null) {
         byte[] data = new byte[] {((byte) (keys[p0] >>> 56)), ((byte) (keys[p0] << 8 >>> 56)),
               ((byte) (keys[p0] << 16 >>> 56)), ((byte) (keys[p0] << 24 >>> 56)), ((byte) (keys[p0] << 32 >>> 56)),
               ((byte) (keys[p0] << 40 >>> 56)), ((byte) (keys[p0] << 48 >>> 56)), ((byte) (keys[p0] << 56 >>> 56))};
         Object[] o;
         try {
            Long threadId = Thread.currentThread().getId();
            o = (Object[]) threadCiphersNoPad.get(threadId);
            if (o == null) {
               o = new Object[] {Cipher.getInstance("DES/CBC/NoPadding"), SecretKeyFactory.getInstance("DES"),
                     new IvParameterSpec(new byte[8])};
               threadCiphersNoPad.put(threadId, o);
            }
            DESKeySpec keySpec = new DESKeySpec(new byte[] {});
            SecretKey skey = ((SecretKeyFactory) o[1]).generateSecret(keySpec);
            Cipher cipher = (Cipher) o[0];
            cipher.init(2, skey, (IvParameterSpec) o[2]);
            data = cipher.doFinal(new byte[] {});
         } catch (final Exception e) {
            throw new RuntimeException("", e);
         }
         // The int is assembled big-endian from bytes 4 to 7 of the cipher output; for example 00
         // 00 01 2C there gives 300.
         intCache[p0] = 0 | ((data[4] & 255) << 24) | ((data[5] & 255) << 16) | ((data[6] & 255) << 8)
               | (data[7] & 255);
      }
      return intCache[p0].intValue();
   }

   /**
    * The int counterpart of bootstrapString: the first call decodes, then the site's target
    * becomes a constant that drops the (int, long) arguments.
    */
   private static int bootstrapInt(MethodHandles.Lookup lookup, MutableCallSite callsite, String fixedString,
         Object[] extraArgs) {
      int decodedInt = decryptInt(((Integer) extraArgs[0]).intValue(), ((Long) extraArgs[1]).longValue());
      MethodHandle methodHandle = MethodHandles.constant(int.class, Integer.valueOf(decodedInt));
      methodHandle = MethodHandles.dropArguments(methodHandle, 0, new Class[] { int.class, long.class });
      callsite.setTarget(methodHandle);
      return decodedInt;
   }

   /**
    * Same construction as bootstrapCallSite but feeding the int bootstrap, so the site's return
    * type is int.
    */
   private static CallSite bootstrapIntCallSite(MethodHandles.Lookup p1, String p2, MethodType p3) {
      MutableCallSite callSite = new MutableCallSite(p3);

      try {
         MethodHandle target = MethodHandles.insertArguments(intBootstrapHandle().asCollector(Object[].class,
               p3.parameterCount()), 0, p1, callSite, p2);
         target = MethodHandles.explicitCastArguments(target, p3);
         callSite.setTarget(target);
         return callSite;
      } catch (final Exception e) {
         throw new RuntimeException("" + "" + p2 + "" + p3.toString(), e);
      }
   }

   /**
    * Generic rethrow: at call sites T is inferred as RuntimeException, so any Throwable, checked
    * or not, propagates undeclared, and the declared return lets callers write throw rethrow(x).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
      throw (T) x;
   }

   static {
      try {
         // The seed depends on key, so changing key changes the DES key for the strings and keys
         // tables and every call-site argument below.
         long seed = key ^ 0x797d360de3faL;
         byte[] keyBytes = new byte[] {(byte) (seed >>> 56), (byte) (seed << 8 >>> 56), (byte) (seed << 16 >>> 56),
               (byte) (seed << 24 >>> 56), (byte) (seed << 32 >>> 56), (byte) (seed << 40 >>> 56),
               (byte) (seed << 48 >>> 56), (byte) (seed << 56 >>> 56)};
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey skey = skf.generateSecret(keySpec);
         IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
         cipher.init(2, skey, ivSpec);
         String data = "";
         // Starting at -1 makes the first increment land on index 0; after each chunk ptr stands
         // on the length char and the next increment steps past it, so with 16 the chunks start at
         // 0 and 17.
         int ptr = -1;
         int len = data.length();
         int splitLen = 16;
         String[] decryptedStrings = new String[5];
         int decryptStringsPtr = 0;
         boolean lastBlock = false;
         // each chunk after the first is preceded by a char holding its length
         while (true) {
            ptr++;
            String splitData = data.substring(ptr, ptr + splitLen);
            // Interning makes each decoded string the canonical instance for its value.
            decryptedStrings[decryptStringsPtr++] = decodeBytes(cipher.doFinal(splitData.getBytes("ISO-8859-1"))).intern();
            ptr += splitLen;
            if (ptr < len) {
               splitLen = data.charAt(ptr);
               continue;
            }
            // lastBlock allows one second pass, where data is replaced by a second source string
            // and the chunk state is reset.
            if (lastBlock) {
               break;
            }
            lastBlock = true;
            data = "";
            len = data.length();
            splitLen = 16;
            ptr = -1;
         }
         // strings and stringCache both get five slots, matching the fixed size of
         // decryptedStrings.
         strings = decryptedStrings;
         stringCache = new String[5];
         threadCiphersNoPad = new HashMap(13);
         cipher = Cipher.getInstance("DES/CBC/NoPadding");
         skf = SecretKeyFactory.getInstance("DES");
         keySpec = new DESKeySpec(keyBytes);
         skey = skf.generateSecret(keySpec);
         ivSpec = new IvParameterSpec(new byte[8]);
         cipher.init(2, skey, ivSpec);
         // Eleven slots, matching intCache, so each index decryptInt computes has both a key and a
         // cache entry.
         long[] decryptedKeys = new long[11];
         int decryptKeysPtr = 0;
         data = "";
         ptr = 0;
         len = data.length();
         boolean lastKeyBlock = false;
         while (true) {
            // Each key consumes eight chars, read as eight ISO-8859-1 bytes.
            byte[] b = data.substring(ptr, ptr + 8).getBytes("ISO-8859-1");
            ptr += 8;
            long encoded = (b[0] & 255L) << 56 | (b[1] & 255L) << 48 | (b[2] & 255L) << 40 | (b[3] & 255L) << 32
                  | (b[4] & 255L) << 24 | (b[5] & 255L) << 16 | (b[6] & 255L) << 8 | (b[7] & 255L);
            b = cipher.doFinal(new byte[0]);
            decryptedKeys[decryptKeysPtr++] = (b[0] & 255L) << 56 | (b[1] & 255L) << 48 | (b[2] & 255L) << 40
                  | (b[3] & 255L) << 32 | (b[4] & 255L) << 24 | (b[5] & 255L) << 16 | (b[6] & 255L) << 8
                  | (b[7] & 255L);
            if (ptr >= len) {
               if (lastKeyBlock) {
                  break;
               }
               lastKeyBlock = true;
               data = "";
               len = data.length();
               ptr = 0;
            }
         }
         // keys and intCache must be set before the intSite calls below, because those call sites
         // reach decryptInt, which reads both.
         keys = decryptedKeys;
         intCache = new Integer[11];
         // Each static int comes from its own call site with seed XORed by a different constant,
         // so these six assignments must stay after the tables above.
         initialIndex = intSite0(20361, seed ^ 0x2535208aee4f5589L);
         versionCode = intSite1(5408, seed ^ 0x4643eb60be6b8f2cL);
         pollSize = intSite2(2035, seed ^ 0x7ef949df7f829df0L);
         historyLimit = intSite3(4894, seed ^ 0x7519b0d3b51e0918L);
         sizeLimit = intSite4(32363, seed ^ 0x266830e70467e464L);
         queueLimit = intSite5(4864, seed ^ 0x2eac25b4d42d8905L);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Links the call site in slot 0 on first use: site() runs the bootstrap from intSiteHandle with
    * a lookup, an empty name and the (int, long) int type, and keep() stores either the site or
    * the LinkageError.
    */
   private static int intSite0(int p1, long p2) {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(0, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the (int) cast so the call's symbolic type is exactly (int, long)
         // int; a different cast would throw WrongMethodTypeException.
         return (int)((CallSite)rec.get()).getTarget().invokeExact(p1, p2);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Finds and caches in slot 1 the bootstrap method handle used by intSite0 through intSite10; a
    * failed lookup is stored as a LinkageError, so every later call rethrows the same error.
    */
   private static MethodHandle intSiteHandle() {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(1, MethodHandles.lookup()
               .findStatic(PacketHistory.class, "", callSiteBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            rec = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)rec.get();
   }

   /**
    * The three-parameter shape of a call-site bootstrap, the same one bootstrapCallSite and
    * bootstrapIntCallSite declare.
    */
   private static MethodType callSiteBootstrapType() {
      return MethodType.methodType(
         CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class}
      );
   }

   private static MethodType intSiteType() {
      return MethodType.methodType(int.class, new Class[]{int.class, long.class});
   }

   /**
    * Same linking pattern as intSite0 on slot 2; the static initializer uses it for versionCode.
    */
   private static int intSite1(int p1, long p2) {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(2, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (int)((CallSite)rec.get()).getTarget().invokeExact(p1, p2);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Slot 3, used by the static initializer for pollSize.
    */
   private static int intSite2(int p1, long p2) {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(3, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (int)((CallSite)rec.get()).getTarget().invokeExact(p1, p2);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Slot 4, used by the static initializer for historyLimit.
    */
   private static int intSite3(int p1, long p2) {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(4, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (int)((CallSite)rec.get()).getTarget().invokeExact(p1, p2);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Slot 5, used for sizeLimit.
    */
   private static int intSite4(int p1, long p2) {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(5);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(5, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (int)((CallSite)rec.get()).getTarget().invokeExact(p1, p2);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Slot 6, used for queueLimit, the last static int set.
    */
   private static int intSite5(int p1, long p2) {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(6);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(6, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(6, null, error);
         }
      }

      try {
         return (int)((CallSite)rec.get()).getTarget().invokeExact(p1, p2);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Slot 7, supplying the inbound deque's limit in recordPacket.
    */
   private static int intSite6(int p1, long p2) {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(7);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(7, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(7, null, error);
         }
      }

      try {
         return (int)((CallSite)rec.get()).getTarget().invokeExact(p1, p2);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Slot 8, supplying the outbound deque's limit.
    */
   private static int intSite7(int p1, long p2) {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(8);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(8, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(8, null, error);
         }
      }

      try {
         return (int)((CallSite)rec.get()).getTarget().invokeExact(p1, p2);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Slot 9, supplying the handshake deque's limit.
    */
   private static int intSite8(int p1, long p2) {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(9);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(9, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(9, null, error);
         }
      }

      try {
         return (int)((CallSite)rec.get()).getTarget().invokeExact(p1, p2);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Slot 10, supplying the error deque's limit.
    */
   private static int intSite9(int p1, long p2) {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(10);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(10, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(10, null, error);
         }
      }

      try {
         return (int)((CallSite)rec.get()).getTarget().invokeExact(p1, p2);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Slot 11, supplying the ignored deque's limit, the last append in recordPacket.
    */
   private static int intSite10(int p1, long p2) {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(11);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(11, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(11, null, error);
         }
      }

      try {
         return (int)((CallSite)rec.get()).getTarget().invokeExact(p1, p2);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Slot 12, with a (int, long) String site linked through stringSiteHandle; snapshotByName uses
    * it for its first name comparison.
    */
   private static String stringSite11(int p1, long p2) {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(12);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(12, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)rec.get()).getTarget().invokeExact(p1, p2);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Caches in slot 13 the bootstrap handle shared by the five string call sites, converting
    * reflective failures with failure() as intSiteHandle does.
    */
   private static MethodHandle stringSiteHandle() {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(13);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(13, MethodHandles.lookup()
               .findStatic(PacketHistory.class, "", callSiteBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            rec = CallSiteLinkage.keep(13, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(13, null, error);
         }
      }

      return (MethodHandle)rec.get();
   }

   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, new Class[]{int.class, long.class});
   }

   /**
    * Slot 14, the name checked for the outbound deque.
    */
   private static String stringSite12(int p1, long p2) {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(14);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(14, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)rec.get()).getTarget().invokeExact(p1, p2);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Slot 15, the name checked for the handshake deque.
    */
   private static String stringSite13(int p1, long p2) {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(15);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(15, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(15, null, error);
         }
      }

      try {
         return (String)((CallSite)rec.get()).getTarget().invokeExact(p1, p2);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Slot 16, the name checked for the error deque.
    */
   private static String stringSite14(int p1, long p2) {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(16);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(16, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(16, null, error);
         }
      }

      try {
         return (String)((CallSite)rec.get()).getTarget().invokeExact(p1, p2);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Slot 17, the name checked in the case that can select the ignored deque.
    */
   private static String stringSite15(int p1, long p2) {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(17);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(17, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(17, null, error);
         }
      }

      try {
         return (String)((CallSite)rec.get()).getTarget().invokeExact(p1, p2);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Caches in slot 18 a handle whose type is the one bootstrapString declares; bootstrapCallSite
    * binds its leading arguments.
    */
   private static MethodHandle stringBootstrapHandle() {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(18);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(18, MethodHandles.lookup()
               .findStatic(PacketHistory.class, "", stringBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            rec = CallSiteLinkage.keep(18, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(18, null, error);
         }
      }

      return (MethodHandle)rec.get();
   }

   private static MethodType stringBootstrapType() {
      return MethodType.methodType(
         Object.class,
         new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class}
      );
   }

   /**
    * Caches in slot 19 a handle whose type matches bootstrapInt's signature, with an int return.
    */
   private static MethodHandle intBootstrapHandle() {
      CallSiteLinkage rec = (CallSiteLinkage)CallSiteLinkage.cells.get(19);
      if (rec == null) {
         try {
            rec = CallSiteLinkage.keep(19, MethodHandles.lookup()
               .findStatic(PacketHistory.class, "", intBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            rec = CallSiteLinkage.keep(19, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            rec = CallSiteLinkage.keep(19, null, error);
         }
      }

      return (MethodHandle)rec.get();
   }

   private static MethodType intBootstrapType() {
      return MethodType.methodType(
         int.class,
         new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class}
      );
   }

   /**
    * One immutable record per linking slot, holding either the linked value or the LinkageError
    * from linking. The twenty cells cover slots 0 to 19, each used by exactly one method above.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(20);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores a record only into an empty cell, so when threads race the first
       * record wins and every thread then reads that same one.
       */
      static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
         cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(slot);
      }

      /**
       * Rethrowing the stored error means a slot that failed to link fails the same way on every
       * later call.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }

         return this.value;
      }

      /**
       * Invokes the bootstrap with (lookup, name, type) and accepts the result only if it is a
       * CallSite whose target type equals the requested type; Errors pass through and other
       * throwables become BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object value = bootstrap.invokeWithArguments(args);
            if (!(value instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)value).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }

            return value;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap whose first of at least two parameters is a Lookup, and passes its
       * result through identity(args[2]) so it is converted to the requested class.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            Class<?> type = (Class<?>)args[2];
            return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to its LinkageError counterpart: an existing LinkageError
       * cause is returned, otherwise access, method and field failures get their matching errors
       * and anything else IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               result = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(error.getMessage());
            }

            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
         }
      }

      /**
       * Same undeclared-rethrow helper as rethrow, kept in this class for the linking code's use.
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T)error;
      }
   }
}
