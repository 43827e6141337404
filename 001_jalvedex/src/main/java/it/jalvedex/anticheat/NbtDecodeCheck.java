/*
 * Rejects decoded NBT payloads whose nesting depth or total entry count goes past two configured
 * limits. loadOptions reads both limits from the check's configuration. performCheck unpacks its
 * argument array and hands the event to scanNbt, which starts the recursive scanTag walk at depth
 * 0 and count 0, then either allows the event or reports both measured values as flags and denies
 * it. Configuration paths, flag labels and default limits come from decodeString and decodeLong,
 * which decrypt static tables once per slot and cache the result; they are reached through lazily
 * linked call sites held in Linkage cells. Keys are chained by XOR from call to call, so each
 * caller must pass the key value its callee expects.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.NBTDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTList;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NbtDecodeCheck extends AbstractCheck<NBTDecodeEvent> {
   /**
    * Largest total of list and compound entries allowed across one tree; set by loadOptions, so it
    * must run before any scan, because while it is 0 any non-empty container is rejected.
    */
   private long countLimit;
   /**
    * Largest nesting level allowed, counting the root as depth 0; with a limit of 0, the first
    * child of any container is rejected at depth 1.
    */
   private long depthLimit;
   /**
    * Base value that loadOptions, scanNbt and scanTag XOR into their keys, and from which the
    * static initializer derives the table key.
    */
   private static final long KEY;
   /**
    * Ciphertext strings indexed by slot; decodeString reads them and never changes them.
    */
   private static final String[] encodedStrings;
   /**
    * Plaintext cache parallel to encodedStrings; a null slot means it has not been decrypted yet.
    */
   private static final String[] decodedStrings;
   /**
    * Per-thread cipher, key factory and IV for decodeString, keyed by thread id, so one Cipher
    * instance is never shared between threads.
    */
   private static final Map cipherByThread;
   /**
    * Encrypted long values indexed by slot, read by decodeLong.
    */
   private static final long[] encodedLongs;
   /**
    * Boxed cache of decrypted longs; a null slot means it has not been decoded yet.
    */
   private static final Long[] decodedLongs;
   /**
    * Per-thread cipher parts for decodeLong, kept separate because that cipher uses NoPadding.
    */
   private static final Map longCipherByThread;

   // Decrypts the tables read by decodeString and decodeLong.
   static {
      try {
         KEY = 49960519093256L;
         cipherByThread = new HashMap<>(13);
         // Both table ciphers below are keyed from this value rather than from KEY itself.
         long tableKey = KEY ^ 0x7da7d87fe7b7L;
         Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory stringKeyFactory = SecretKeyFactory.getInstance("DES");
         byte[] stringKeyBytes = new byte[8];
         // The key's most significant byte comes first; the loop fills the rest, so
         // 0x0102030405060708 becomes bytes 01 through 08.
         stringKeyBytes[0] = (byte)((int)(tableKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            // Shifting left by 8*i and then right by 56 leaves byte i, counted from the top.
            stringKeyBytes[i] = (byte)((int)(tableKey << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, matching the IV decodeString
         // builds.
         stringCipher.init(2, stringKeyFactory.generateSecret(new DESKeySpec(stringKeyBytes)), new IvParameterSpec(new byte[8]));
         String[] strings = new String[4];
         int stringCount = 0;
         String data = "";
         int dataLength = "".length();
         // The length is held as a char because the data string stores each chunk length as a
         // single character.
         char chunkLength = ' ';
         // Starts at -1 because the loop increments first, which steps past the length character
         // before each chunk.
         int offset = -1;
         boolean lastPart = false;

         // Each chunk is followed by the length of the next one.
         while(true) {
            ++offset;
            String chunk = data.substring(offset, offset + chunkLength);
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the string turns
            // back into the raw ciphertext bytes.
            strings[stringCount++] = decodeUtf8(stringCipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
            // If data remains, the character at the new offset gives the next chunk length, and
            // the increment at the top of the loop skips past it.
            if ((offset += chunkLength) < dataLength) {
               chunkLength = data.charAt(offset);
               continue;
            }

            if (lastPart) {
               break;
            }

            // A second data segment is read with a fixed first chunk length; lastPart ends the
            // loop once that segment is used up.
            data = "";
            dataLength = "".length();
            chunkLength = '\u0010';
            offset = -1;
            lastPart = true;
         }

         encodedStrings = strings;
         decodedStrings = new String[4];
         longCipherByThread = new HashMap<>(13);
         Cipher longCipher = Cipher.getInstance("DES/CBC/NoPadding");
         SecretKeyFactory longKeyFactory = SecretKeyFactory.getInstance("DES");
         byte[] longKeyBytes = new byte[8];
         longKeyBytes[0] = (byte)((int)(tableKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            longKeyBytes[i] = (byte)((int)(tableKey << i * 8 >>> 56));
         }

         longCipher.init(2, longKeyFactory.generateSecret(new DESKeySpec(longKeyBytes)), new IvParameterSpec(new byte[8]));
         // Holds the two encrypted longs that decodeLong can serve.
         long[] longs = new long[2];
         int longCount = 0;
         String longData = "";
         int longDataLength = "".length();
         int longOffset = 0;

         // Reads the data in 8-byte blocks, the DES block size, so NoPadding fits only if the data
         // length is a multiple of 8.
         do {
            int start = longOffset;
            longOffset += 8;
            byte[] bytes = longData.substring(start, longOffset).getBytes("ISO-8859-1");
            int slot = longCount++;
            long packed = (bytes[0] & 255L) << 56 | (bytes[1] & 255L) << 48 | (bytes[2] & 255L) << 40 | (bytes[3] & 255L) << 32 | (bytes[4] & 255L) << 24 | (bytes[5] & 255L) << 16 | (bytes[6] & 255L) << 8 | bytes[7] & 255L;
            byte[] decrypted = longCipher.doFinal(new byte[0]);
            // Packs the first eight output bytes big-endian into one long.
            longs[slot] = (decrypted[0] & 255L) << 56 | (decrypted[1] & 255L) << 48 | (decrypted[2] & 255L) << 40 | (decrypted[3] & 255L) << 32 | (decrypted[4] & 255L) << 24 | (decrypted[5] & 255L) << 16 | (decrypted[6] & 255L) << 8 | decrypted[7] & 255L;
         } while(longOffset < longDataLength);

         encodedLongs = longs;
         decodedLongs = new Long[2];
      } catch (Throwable thrown) {
         // Rethrows the original throwable unchanged, checked exceptions included, so class
         // initialization fails with the real cause.
         throw rethrowUnchecked(thrown);
      }
   }

   public NbtDecodeCheck(ProtocolPlayer player, CheckOptions options) {
      super(player, options);
   }

   /**
    * Builds each configuration path from pathKey and a decoded segment name, and reads each limit
    * with a decoded default; the key passed to each site must match the slot arithmetic in
    * decodeString and decodeLong.
    */
   @Override
   public void loadOptions() {
      long key = KEY ^ 0x58353a066cf0L;
      long pathKey = key ^ 0x12b60861d41cL;
      countLimit = this.getConfig(new Object[0]).getLong(this.buildPath(new Object[]{pathKey, siteString0(13973, 0x2b85567bfde291bdL ^ key)}), siteLong1(21120, 0x357f9c12b1b150e4L ^ key));
      depthLimit = this.getConfig(new Object[0]).getLong(this.buildPath(new Object[]{pathKey, siteString2(22905, 0x632d37c0e7337e50L ^ key)}), siteLong3(23767, 0x873f7863f50deb2L ^ key));
   }

   /**
    * Expects args as [player, Long key, event]; the casts throw ClassCastException if that order
    * or those types differ.
    */
   @Override
   public CheckResult performCheck(Object[] args) {
      ProtocolPlayer player = (ProtocolPlayer)args[0];
      long key = (Long)args[1];
      Object eventObject = args[2];
      long scanKey = key ^ 0x6f2ab05f9922L;
      NBTDecodeEvent event = (NBTDecodeEvent)eventObject;
      return this.scanNbt(new Object[]{player, scanKey, event});
   }

   @Override
   public boolean isPreVia() {
      return true;
   }

   /**
    * Scans from an empty path at depth 0 with count 0. On rejection the flags carry the depth and
    * count that were reached, and the violation is handled before DENY is returned.
    */
   public CheckResult scanNbt(Object[] args) {
      ProtocolPlayer player = (ProtocolPlayer)args[0];
      long key = (Long)args[1];
      NBTDecodeEvent event = (NBTDecodeEvent)args[2];
      key = KEY ^ key;
      long scanKey = key ^ 0x5d63fe36750bL;
      long flagKey = key ^ 0xd5c3aa94a8L;
      CheckResult2 result = this.scanTag("", event.getNbt(), 0, 0, scanKey);
      if (result.isAllowed(new Object[0])) {
         return CheckResult.ALLOW;
      } else {
         FlagInfo[] flags = new FlagInfo[]{
            FlagInfo.of(siteString4(22280, 0x7af633dc1ccb2197L ^ key), result.getDepth(new Object[0])),
            FlagInfo.of(siteString5(14751, 0xf907f40af0bcf01L ^ key), result.getCount(new Object[0]))
         };
         this.handleViolation(new Object[]{flagKey, event, flags});
         return CheckResult.DENY;
      }
   }

   // Walks the tag tree, counting entries and tracking the deepest nesting level.
   private CheckResult2 scanTag(String path, NBT tag, int objectCount, int depth, long key) {
      key = KEY ^ key;
      long childKey = key ^ 0x2d7056fe4c08L;
      // Limits are checked on entry, depth before count, so depth is the reason given when both
      // are exceeded.
      if (depth > depthLimit) {
         return CheckResult2.rejectDepth(new Object[]{objectCount, depth});
      } else if (objectCount > countLimit) {
         return CheckResult2.rejectCount(new Object[]{objectCount, depth});
      } else {
         int updatedCount = objectCount;
         int maxDepth = depth;
         if (tag instanceof NBTList) {
            NBTList<?> listTag = (NBTList<?>)tag;
            // Adds every child of the container before descending, so an oversized container is
            // rejected without visiting any child: with countLimit 10, an incoming count of 4 and
            // a list of 7 give 11 and reject at once.
            updatedCount += listTag.size();
            if (updatedCount > countLimit) {
               return CheckResult2.rejectCount(new Object[]{updatedCount, depth});
            }

            Iterator<?> tagIterator = listTag.getTags().iterator();

            while(true) {
               if (!tagIterator.hasNext()) {
                  break;
               }

               NBT child = (NBT)tagIterator.next();
               // A list passes its own path on unchanged. The running count goes down and the
               // child's returned count comes back up, so totals build up across siblings and
               // whole subtrees.
               CheckResult2 childResult = this.scanTag(path, child, updatedCount, depth + 1, childKey);
               if (!childResult.isAllowed(new Object[0])) {
                  return childResult;
               }

               updatedCount = childResult.getCount(new Object[0]);
               // For example, a root compound with two entries, one being a list of three ints,
               // reaches count 5 and depth 2 once the ints are visited.
               maxDepth = Math.max(maxDepth, childResult.getDepth(new Object[0]));
            }
         } else if (tag instanceof NBTCompound) {
            NBTCompound compoundTag = (NBTCompound)tag;
            Set<Map.Entry<String, NBT>> entries = compoundTag.getTags().entrySet();
            updatedCount += entries.size();
            if (updatedCount > countLimit) {
               return CheckResult2.rejectCount(new Object[]{updatedCount, depth});
            }

            Iterator<Map.Entry<String, NBT>> entryIterator = entries.iterator();

            while(entryIterator.hasNext()) {
               Map.Entry<String, NBT> entry = entryIterator.next();
               String childPath = entry.getKey();
               NBT child = entry.getValue();
               // Compound entries pass their key as the child's path, unlike list elements.
               CheckResult2 childResult = this.scanTag(childPath, child, updatedCount, depth + 1, childKey);
               if (!childResult.isAllowed(new Object[0])) {
                  return childResult;
               }

               updatedCount = childResult.getCount(new Object[0]);
               maxDepth = Math.max(maxDepth, childResult.getDepth(new Object[0]));
            }
         }

         // Tags that are neither lists nor compounds return the incoming count unchanged, with
         // their own depth.
         return CheckResult2.allow(new Object[]{updatedCount, maxDepth});
      }
   }

   private static RuntimeException unwrap(RuntimeException e) {
      return e;
   }

   /**
    * Bytes below 192 become chars directly, so 128 to 191 also map to themselves. Leads 192 to 223
    * combine with one following byte, and leads of 224 and up combine with two only if two bytes
    * remain, otherwise they are dropped. Bytes C3 A9 give (3 << 6) | 0x29 = 0xE9.
    */
   private static String decodeUtf8(byte[] bytes) {
      int length = bytes.length;
      char[] chars = new char[length];
      int charCount = 0;

      for(int i = 0; i < length; ++i) {
         int lead;
         if ((lead = 255 & bytes[i]) < 192) {
            chars[charCount++] = (char)lead;
         } else {
            char high;
            char partial;
            if (lead < 224) {
               high = (char)(lead & 31);
               ++i;
               chars[charCount++] = (char)(high << 6 | (char)(bytes[i] & 63));
            } else if (i < length - 2) {
               high = (char)(lead & 15);
               ++i;
               partial = (char)(high << 12 | (char)(bytes[i] & 63) << 6);
               ++i;
               chars[charCount++] = (char)(partial | (char)(bytes[i] & 63));
            }
         }
      }

      // The char array is sized to the byte count, an upper bound since each char uses at least
      // one byte; only the filled part is kept.
      return new String(chars, 0, charCount);
   }

   /**
    * The slot is index XOR the low 15 bits of key XOR a constant, so an index only reaches its
    * intended slot when paired with the matching key. The first call for a slot decrypts with a
    * DES key taken from all 64 bits of key; later calls return the cached string.
    */
   private static String decodeString(int index, long key) {
      try {
         int slot = index ^ (int)(key & 32767L) ^ 2000;
         if (decodedStrings[slot] == null) {
            Object[] cipherParts;
            try {
               Long threadId = Thread.currentThread().getId();
               cipherParts = (Object[])cipherByThread.get(threadId);
               if (cipherParts == null) {
                  cipherParts = new Object[3];
                  cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  cipherParts[1] = SecretKeyFactory.getInstance("DES");
                  cipherParts[2] = new IvParameterSpec(new byte[8]);
                  cipherByThread.put(threadId, cipherParts);
               }
            } catch (Exception e) {
               // Any failure while building the cipher parts is wrapped, and the outer handler
               // passes it on.
               throw new RuntimeException("", e);
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
               keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cipherParts[1]).generateSecret(keySpec);
            ((Cipher)cipherParts[0]).init(2, secretKey, (IvParameterSpec)cipherParts[2]);
            byte[] encrypted = encodedStrings[slot].getBytes("ISO-8859-1");
            decodedStrings[slot] = decodeUtf8(((Cipher)cipherParts[0]).doFinal(encrypted));
         }

         return decodedStrings[slot];
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Decodes once, then retargets the call site to a constant that ignores its (int, long)
    * arguments, so later calls through this site skip both the decryption and the cache lookup.
    */
   private static Object linkString(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      String value = decodeString(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
      return value;
   }

   /**
    * The first target collects the call's arguments into an Object[] and prepends lookup, site and
    * name, so the first invocation runs linkString. explicitCastArguments adapts the Object return
    * to the site's declared type.
    */
   private static CallSite createStringSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkStringHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name}), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * Uses the same slot arithmetic as decodeString with a different constant, and caches the boxed
    * result so each slot is decoded at most once.
    */
   private static long decodeLong(int index, long key) {
      int slot = index ^ (int)(key & 32767L) ^ 8861;
      if (decodedLongs[slot] == null) {
         byte[] keyBytes = new byte[0];
         long encoded = encodedLongs[slot];
         byte[] input = new byte[0];
         Long threadId = Thread.currentThread().getId();
         Object[] cipherParts = (Object[])longCipherByThread.get(threadId);
         byte[] output;

         try {
            if (cipherParts == null) {
               cipherParts = new Object[3];
               cipherParts[0] = Cipher.getInstance("DES/CBC/NoPadding");
               cipherParts[1] = SecretKeyFactory.getInstance("DES");
               cipherParts[2] = new IvParameterSpec(new byte[8]);
               longCipherByThread.put(threadId, cipherParts);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cipherParts[1]).generateSecret(keySpec);
            Cipher cipher = (Cipher)cipherParts[0];
            cipher.init(2, secretKey, (IvParameterSpec)cipherParts[2]);
            output = cipher.doFinal(input);
         } catch (Exception e) {
            throw new RuntimeException("", e);
         }

         // Packs the first eight decrypted bytes big-endian into the returned long.
         long value = (output[0] & 255L) << 56 | (output[1] & 255L) << 48 | (output[2] & 255L) << 40 | (output[3] & 255L) << 32 | (output[4] & 255L) << 24 | (output[5] & 255L) << 16 | (output[6] & 255L) << 8 | output[7] & 255L;
         decodedLongs[slot] = value;
      }

      return decodedLongs[slot];
   }

   /**
    * Same one-shot retargeting as linkString, but with a constant of type long.
    */
   private static long linkLong(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      long value = decodeLong(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(long.class, value), 0, int.class, long.class));
      return value;
   }

   private static CallSite createLongSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkLongHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name}), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * T is inferred as RuntimeException at each caller, so no throws clause is needed; the cast is
    * erased and the original throwable is what propagates. Callers write "throw" only to satisfy
    * flow analysis.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Cell 0 holds this site. The first call links it through the handle from createStringHandle
    * and the type (int, long)String, and a linkage failure is stored too, so later calls rethrow
    * the same error. invokeExact needs the exact (int, long)String types.
    */
   private static String siteString0(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keepCell(0, Linkage.linkSite(createStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keepCell(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrow(thrown);
      }
   }

   /**
    * Cell 1 caches the bootstrap handle of type (Lookup, String, MethodType)CallSite; reflective
    * failures are turned into a LinkageError before they are stored.
    */
   private static MethodHandle createStringHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keepCell(1, MethodHandles.lookup().findStatic(NbtDecodeCheck.class, "", createStringSiteType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keepCell(1, null, Linkage.toLinkageError(error));
         } catch (LinkageError error) {
            linked = Linkage.keepCell(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType createStringSiteType() {
      return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
   }

   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, int.class, long.class);
   }

   /**
    * Same scheme as siteString0 but in cell 2, returning long through the long bootstrap.
    */
   private static long siteLong1(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keepCell(2, Linkage.linkSite(createLongHandle(), MethodHandles.lookup(), "", longSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keepCell(2, null, error);
         }
      }

      try {
         return (long)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrow(thrown);
      }
   }

   /**
    * Cell 3 caches the long bootstrap, which has the same (Lookup, String, MethodType)CallSite
    * shape as the string bootstrap.
    */
   private static MethodHandle createLongHandle() {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keepCell(3, MethodHandles.lookup().findStatic(NbtDecodeCheck.class, "", createStringSiteType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keepCell(3, null, Linkage.toLinkageError(error));
         } catch (LinkageError error) {
            linked = Linkage.keepCell(3, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType longSiteType() {
      return MethodType.methodType(long.class, int.class, long.class);
   }

   /**
    * Cell 4, a separate string site, so each call site is retargeted on its own to its own
    * constant.
    */
   private static String siteString2(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keepCell(4, Linkage.linkSite(createStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keepCell(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrow(thrown);
      }
   }

   /**
    * Cell 5, a separate long site.
    */
   private static long siteLong3(int index, long key) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keepCell(5, Linkage.linkSite(createLongHandle(), MethodHandles.lookup(), "", longSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keepCell(5, null, error);
         }
      }

      try {
         return (long)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrow(thrown);
      }
   }

   /**
    * Cell 6, a separate string site.
    */
   private static String siteString4(int index, long key) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keepCell(6, Linkage.linkSite(createStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keepCell(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrow(thrown);
      }
   }

   /**
    * Cell 7, a separate string site.
    */
   private static String siteString5(int index, long key) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keepCell(7, Linkage.linkSite(createStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keepCell(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.rethrow(thrown);
      }
   }

   /**
    * Cell 8 caches the handle that createStringSite binds into each new site's first target.
    */
   private static MethodHandle linkStringHandle() {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keepCell(8, MethodHandles.lookup().findStatic(NbtDecodeCheck.class, "", linkStringType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keepCell(8, null, Linkage.toLinkageError(error));
         } catch (LinkageError error) {
            linked = Linkage.keepCell(8, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches linkString's parameters: lookup, site and name are bound first, and the call's own
    * arguments arrive as Object[].
    */
   private static MethodType linkStringType() {
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class);
   }

   /**
    * Cell 9 caches the handle that createLongSite binds into each new site's first target.
    */
   private static MethodHandle linkLongHandle() {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keepCell(9, MethodHandles.lookup().findStatic(NbtDecodeCheck.class, "", linkLongType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keepCell(9, null, Linkage.toLinkageError(error));
         } catch (LinkageError error) {
            linked = Linkage.keepCell(9, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType linkLongType() {
      return MethodType.methodType(long.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class);
   }

   /**
    * Immutable holder for either a linked value or the error from linking it. Cells 0, 2 and 4 to
    * 7 hold call sites, 1 and 3 bootstrap handles, and 8 and 9 linker handles.
    */
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps only the first holder stored in a cell; returning the cell's contents
       * means a thread that loses the race uses the winner's result.
       */
      static Linkage keepCell(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] is the expected MethodType, so a site whose target type differs is refused.
       * Errors pass through unchanged and any other throwable is wrapped in BootstrapMethodError.
       */
      static Object linkSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made;
            if (!((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a bootstrap with at least two parameters whose first is a Lookup; the result
       * is cast through an identity handle to the class given in arguments[2].
       */
      static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Later type checks override earlier ones, so the most specific matching error is kept; its
       * cause is the exception's own cause when present, or else the exception itself.
       */
      static LinkageError toLinkageError(ReflectiveOperationException thrown) {
         LinkageError error;
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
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
         }

         return error;
      }

      /**
       * Same erased-cast rethrow as rethrowUnchecked, used by the site methods.
       */
      static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
