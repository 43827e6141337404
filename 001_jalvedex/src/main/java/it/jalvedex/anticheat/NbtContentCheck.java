/*
 * Inspects each decoded NBT tree and, when its string content passes several pattern thresholds,
 * flags the player and denies the packet, optionally blanking the offending string first. runCheck
 * builds a visitor over shared atomic counters and latches, then walkTags recurses through lists
 * and compounds and hands every string tag, with its nearest key, to that visitor. The literals
 * used for the config path, the search patterns and the flag labels come from an encrypted table
 * that is DES-decrypted on first use per index and cached. Each stringSiteN method reaches that
 * decryption through a lazily linked call site held in SiteLinker.SITES. The static initializer
 * must fill the table before any lookup, and loadOptions must run before checks for enabled to
 * reflect the configuration.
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
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTString;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang.StringUtils;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Check bound to NBTDecodeEvent; enabled is the only per-instance state, and everything else is
 * static and shared across all players.
 */
public class NbtContentCheck extends AbstractCheck<NBTDecodeEvent> {
   /**
    * Read by loadOptions from configuration and false until then; when true, a matching string tag
    * has its value replaced before the packet is denied.
    */
   private boolean enabled;
   /**
    * Base constant that every seed and key in the class is XORed with, so changing it invalidates
    * every derived key and index.
    */
   private static final long decryptKey;
   /**
    * Ciphertext table filled once by the static initializer; decryptString reads it only after
    * unmasking the index.
    */
   private static final String[] encodedStrings;
   /**
    * Plaintext cache parallel to encodedStrings with 10 slots; a slot stays null until its first
    * lookup and is then reused.
    */
   private static final String[] decodedStrings;
   /**
    * Maps a thread id to that thread's cipher, key factory and IV, so threads do not share one
    * Cipher instance.
    */
   private static final Map cipherCache;

   // Decrypts the encoded string table; entries are decoded lazily by decryptString
   static {
      try {
         decryptKey = 15954003195249L;
         cipherCache = new HashMap<>(13);
         // The DES key is derived from decryptKey rather than stored directly.
         long key = decryptKey ^ 0x230d07f9a364L;
         Cipher decryptor = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory.getInstance("DES");
         // Splits the 64-bit key big-endian: byte i is the i-th most significant byte, so
         // 0x0102030405060708 gives bytes 01 through 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (key >>> 56);

         for (int i = 1; i < 8; ++i) {
            // Shifting left by i*8 drops the higher bytes, and the unsigned shift by 56 keeps only
            // the top 8 bits that remain.
            keyBytes[i] = (byte) (key << i * 8 >>> 56);
         }

         // CBC decryption with a fixed IV; PKCS5 padding is stripped by doFinal, which throws if
         // the padding is malformed.
         decryptor.init(
            javax.crypto.Cipher.DECRYPT_MODE,
            keyFactory.generateSecret(new DESKeySpec(keyBytes)),
            new IvParameterSpec(new byte[8])
         );
         // Holds 10 entries, matching the size of decodedStrings.
         String[] decoded = new String[10];
         int count = 0;
         String data = "";
         int dataLength = "".length();
         // pos starts at -1 because each chunk read pre-increments it past the length character in
         // front of the record.
         int length = 24;
         int pos = -1;

         // Each record is a length character followed by that many ISO-8859-1 characters; every
         // record is decrypted and stored in order.
         label68:
         while (true) {
            ++pos;
            String chunk = data.substring(pos, pos + length);
            int stage = -1;

            while (true) {
               // ISO-8859-1 maps each char to exactly one byte, so the ciphertext bytes survive
               // being held in a String.
               String value = decodeUtf8(decryptor.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
               // stage -1 handles records of the first data block and stage 0 those of the second
               // block, which is read after the switch below.
               switch (stage) {
                  case 0:
                     decoded[count++] = value;
                     if ((pos += length) < dataLength) {
                        length = data.charAt(pos);
                        break;
                     }

                     // Once the second block is exhausted the table is published and the outer
                     // loop exits; this is the only normal way out.
                     encodedStrings = decoded;
                     decodedStrings = new String[10];
                     break label68;
                  default:
                     decoded[count++] = value;
                     if ((pos += length) < dataLength) {
                        length = data.charAt(pos);
                        continue label68;
                     }

                     // The first block is exhausted: switch to the second one, resetting pos to -1
                     // and the first chunk length to 16.
                     data = "";
                     dataLength = "".length();
                     length = 16;
                     pos = -1;
                     break;
               }

               ++pos;
               chunk = data.substring(pos, pos + length);
               stage = 0;
            }
         }
      } catch (Throwable ex) {
         // Any failure, checked or not, escapes class initialization; the JVM wraps non-Error
         // throwables in ExceptionInInitializerError, after which the class cannot be used.
         throw rethrowUnchecked(ex);
      }
   }

   /**
    * Hands player and options to AbstractCheck; enabled stays false until loadOptions runs.
    */
   public NbtContentCheck(ProtocolPlayer player, CheckOptions options) {
      super(player, options);
   }

   @Override
   public void loadOptions() {
      // pathSeed is passed to buildPath alongside the decrypted option name; the seed chain must
      // stay in step with that method.
      long seed = decryptKey ^ 0x7bc7f8495589L;
      long pathSeed = seed ^ 0x12b60861d41cL;
      FileConfiguration configuration = this.getConfig(new Object[0]);
      // Decrypts the option key through call-site slot 0; the int index is unmasked inside
      // decryptString.
      String option = stringSite0(3846, 0x5654d339c13b2628L ^ seed);
      this.enabled = configuration.getBoolean(this.buildPath(new Object[]{pathSeed, option}));
   }

   @Override
   public boolean isPreVia() {
      return true;
   }

   @Override
   public CheckResult performCheck(Object[] args) {
      ProtocolPlayer player = (ProtocolPlayer) args[0];
      long seed = (Long) args[1];
      Object value = args[2];
      long checkSeed = seed ^ 0x589d0af4d9e7L;
      NBTDecodeEvent event = (NBTDecodeEvent) value;
      return this.runCheck(new Object[]{player, checkSeed, event});
   }

   /**
    * Returns ALLOW unless the visitor flags a string, in which case it returns DENY; CHANGE is
    * only an intermediate value that DENY then overwrites.
    */
   public CheckResult runCheck(Object[] args) {
      ProtocolPlayer player = (ProtocolPlayer) args[0];
      long seed = (Long) args[1];
      NBTDecodeEvent event = (NBTDecodeEvent) args[2];
      seed = decryptKey ^ seed;
      long walkSeed = seed ^ 0x68e69c1f7a7dL;
      // Snapshot taken before the walk and tested again after it.
      PacketWrapper[] wrappers = WrapperHolder.wrappers();
      // Atomic holders are used because the lambda can only capture effectively final locals but
      // must update shared totals.
      AtomicReference<CheckResult> resultRef = new AtomicReference<>(CheckResult.ALLOW);
      AtomicInteger primaryCount = new AtomicInteger(0);
      AtomicInteger valueCount = new AtomicInteger(0);
      AtomicInteger secondaryCount = new AtomicInteger(0);
      AtomicBoolean hasFirstMarker = new AtomicBoolean(false);
      AtomicBoolean hasSecondMarker = new AtomicBoolean(false);
      AtomicBoolean hasThirdMarker = new AtomicBoolean(false);
      try {
         NBT nbt = event.getNbt();
         // Markers and counters accumulate over every string of the decoded tree
         BiConsumer<String, NBTString> visitor = (name, tag) -> {
            long lambdaSeed = decryptKey ^ 0x7718ba8592abL;
            long violationSeed = lambdaSeed ^ 0x2619efc6823eL;
            PacketWrapper[] currentWrappers = WrapperHolder.wrappers();
            // Visits are ignored while the wrapper registry is null at visit time.
            if (currentWrappers == null) {
               return;
            }

            // After the first denial later strings are skipped, so one packet yields at most one
            // violation.
            if (resultRef.get() == CheckResult.DENY) {
               return;
            }

            // Pattern occurrences are counted in both the tag value and its key name and added to
            // the same counter.
            primaryCount.addAndGet(StringUtils.countMatches(tag.getValue(), stringSite1(18268, 0x4de365cc1304a956L ^ lambdaSeed)));
            primaryCount.addAndGet(StringUtils.countMatches(name, stringSite2(6459, 0x4931652d9a7c7730L ^ lambdaSeed)));
            secondaryCount.addAndGet(StringUtils.countMatches(tag.getValue(), stringSite3(30228, 0x62f0d5fd1c929813L ^ lambdaSeed)));
            secondaryCount.addAndGet(StringUtils.countMatches(name, stringSite4(22904, 0x564f7952c01d377eL ^ lambdaSeed)));
            // valueCount looks only at tag values, never at key names.
            valueCount.addAndGet(StringUtils.countMatches(tag.getValue(), stringSite5(19815, 0x6638f0d730cca369L ^ lambdaSeed)));

            // Each marker latches: once true it is not re-evaluated, so the three markers may come
            // from different strings.
            if (!hasFirstMarker.get()) {
               hasFirstMarker.set(tag.getValue().contains(""));
            }

            if (!hasSecondMarker.get()) {
               hasSecondMarker.set(tag.getValue().contains(""));
            }

            if (!hasThirdMarker.get()) {
               hasThirdMarker.set(tag.getValue().contains(""));
            }

            // All three markers must be set before any counter matters.
            if (!hasSecondMarker.get() || !hasFirstMarker.get() || !hasThirdMarker.get()) {
               return;
            }

            // Flags when both primary and secondary exceed 1, or valueCount exceeds 1; for example
            // primary 2, secondary 2, value 0 flags, while primary 5, secondary 1, value 1
            // returns.
            if ((primaryCount.get() <= 1 || secondaryCount.get() <= 1) && valueCount.get() <= 1) {
               return;
            }

            // Blanking the value changes the decoded tree in place, so the change is visible to
            // anything that later reads this NBT.
            if (this.enabled) {
               resultRef.set(CheckResult.CHANGE);
               tag.setValue("");
            }

            // The counters are passed as the AtomicInteger objects themselves, not as copied ints.
            FlagInfo[] infos = new FlagInfo[]{
               FlagInfo.of(stringSite6(10835, 0x3e3ce31e8b74c45cL ^ lambdaSeed), name),
               FlagInfo.of(stringSite7(28817, 0x41a205c80b9d1e9cL ^ lambdaSeed), primaryCount),
               FlagInfo.of(stringSite8(27043, 0x57f515afa81507aaL ^ lambdaSeed), secondaryCount),
               FlagInfo.of(stringSite9(27304, 0x130c480016a404a0L ^ lambdaSeed), valueCount)
            };
            // violationSeed comes from a fixed constant rather than from the caller's seed.
            this.handleViolation(new Object[]{violationSeed, event, infos});
            // Set even when enabled is false, so a match always ends in denial.
            resultRef.set(CheckResult.DENY);
         };
         // walkSeed travels inside the argument array, and walkTags XORs it with decryptKey again.
         Object[] walkArgs = new Object[]{"", nbt, visitor, walkSeed};
         this.walkTags(walkArgs);
         // Read only after the whole recursive walk has returned.
         CheckResult result = resultRef.get();
         if (wrappers == null) {
            PacketWrapper.JJ(new String[5]);
         }

         return result;
      } catch (RuntimeException e) {
         // handleException returns its argument unchanged, so the original runtime exception is
         // rethrown as is.
         throw handleException(e);
      }
   }

   /**
    * Depth-first recursion: a string leaf goes to the visitor, list children inherit the list's
    * own key because lists have no keys, and compound entries pass their own keys.
    */
   private void walkTags(Object[] args) {
      String name = (String) args[0];
      NBT tag = (NBT) args[1];
      BiConsumer<String, NBTString> visitor = (BiConsumer<String, NBTString>) args[2];
      long seed = (Long) args[3];
      seed = decryptKey ^ seed;
      // Each level derives childSeed from its own seed, so the seed differs at each depth.
      long childSeed = seed ^ 0xe8294b17571L;
      PacketWrapper[] wrappers = WrapperHolder.wrappers();
      boolean matches = tag instanceof NBTString;
      if (wrappers != null) {
         if (matches) {
            NBTString string = (NBTString) tag;
            visitor.accept(name, string);
            return;
         }

         // After iterating a list, control falls through to the compound test, which fails for a
         // list, so the method returns.
         if (tag instanceof NBTList) {
            NBTList<?> list = (NBTList) tag;

            for (NBT child : list.getTags()) {
               this.walkTags(new Object[]{name, child, visitor, childSeed});
            }
         }

         matches = tag instanceof NBTCompound;
      }

      if (!matches) {
         return;
      }

      NBTCompound compound = (NBTCompound) tag;

      // Recursion depth equals the nesting depth of the tree, so very deep NBT uses a matching
      // amount of stack.
      for (Map.Entry<String, NBT> entry : compound.getTags().entrySet()) {
         String key = entry.getKey();
         NBT value = entry.getValue();
         this.walkTags(new Object[]{key, value, visitor, childSeed});
         if (wrappers == null) {
            break;
         }
      }
   }

   /**
    * Identity helper used as the single rethrow point in runCheck.
    */
   private static RuntimeException handleException(RuntimeException exception) {
      return exception;
   }

   /**
    * Decodes one-, two- and three-byte UTF-8 forms into UTF-16 chars; the output is never longer
    * than the input.
    */
   private static String decodeUtf8(byte[] bytes) {
      char[] chars = new char[bytes.length];
      int pos = 0;
      int i = 0;

      for (int limit = bytes.length; i < limit; i++) {
         int b1 = bytes[i] & 0xFF;
         // Bytes below 192, including stray continuation bytes, become the char of the same value.
         if (b1 < 192) {
            chars[pos++] = (char) b1;
         } else if (b1 < 224) {
            // Two-byte form: five bits from the lead byte and six from the next, so C3 A9 gives
            // (3<<6)|0x29 = 233.
            chars[pos++] = (char) (((char) (b1 & 31) << 6) | (char) (bytes[++i] & 63));
         } else if (i < limit - 2) {
            chars[pos++] = (char) (((char) (b1 & 15) << 12)
               | ((char) (bytes[++i] & 63) << 6)
               | (char) (bytes[++i] & 63));
         }
      }

      return new String(chars, 0, pos);
   }

   /**
    * Returns the plaintext for a masked index, decrypting it only on the first request and serving
    * later requests from decodedStrings.
    */
   private static String decryptString(int idx, long key) {
      try {
         // The real index is recovered by XORing the low 15 bits of the key with a fixed constant;
         // a mismatched key gives a wrong or out-of-range index.
         idx ^= (int) (key & 32767L) ^ 0x9d5;
         if (decodedStrings[idx] == null) {
            Object[] engine;
            try {
               // Thread id is the cache key, so each thread builds its cipher objects once.
               Long threadId = Thread.currentThread().getId();
               engine = (Object[])cipherCache.get(threadId);
               if (engine == null) {
                  engine = new Object[]{
                     Cipher.getInstance("DES/CBC/PKCS5Padding"),
                     SecretKeyFactory.getInstance("DES"),
                     new IvParameterSpec(new byte[8])
                  };
                  cipherCache.put(threadId, engine);
               }
            } catch (Exception ex) {
               throw new RuntimeException("", ex);
            }

            // Splits the key big-endian in the same way as the static initializer.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
               keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)engine[1]).generateSecret(keySpec);
            ((Cipher)engine[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)engine[2]);
            // Encoded as ISO-8859-1 so every char becomes exactly one byte, as in the static
            // initializer.
            byte[] decodedBytes = encodedStrings[idx].getBytes("ISO-8859-1");
            decodedStrings[idx] = decodeUtf8(((Cipher)engine[0]).doFinal(decodedBytes));
         }

         return decodedStrings[idx];
      } catch (Throwable ex) {
         throw rethrowUnchecked(ex);
      }
   }

   /**
    * Runs on the first call through a site: it decrypts once, then retargets the site to a
    * constant that ignores its (int, long) arguments, so later calls skip decryption.
    */
   private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] base) {
      String value = decryptString((Integer)base[0], (Long)base[1]);
      site.setTarget(
         MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, new Class[]{int.class, long.class})
      );
      return value;
   }

   /**
    * Builds a MutableCallSite whose first target gathers the call's arguments into an Object[] and
    * forwards them to bootstrapConstant, with lookup, site and name already bound.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      String nameString = "";
      String typeString = "";

      try {
         MethodHandle target = MethodHandles.insertArguments(bootstrapConstantHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name);
         // explicitCastArguments adapts the collector's Object-typed signature to the exact (int,
         // long)String type the sites invoke with.
         site.setTarget(MethodHandles.explicitCastArguments(target, type));
      } catch (Exception ex) {
         throw new RuntimeException(nameString + typeString + name + "" + type.toString(), ex);
      }

      return site;
   }

   /**
    * The cast to T is erased, so checked exceptions are thrown without wrapping; the return type
    * only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable ex) throws T {
      throw (T)ex;
   }

   /**
    * Uses slot 0; the first call links and caches a call site, or caches the LinkageError so every
    * later call rethrows it.
    */
   private static String stringSite0(int index, long key) {
      SiteLinker linker = SiteLinker.SITES.get(0);
      if (linker == null) {
         try {
            linker = SiteLinker.remember(0, SiteLinker.resolve(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptorType()), null);
         } catch (LinkageError error) {
            linker = SiteLinker.remember(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String type, which decryptorType supplies and
         // resolve verifies.
         return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw SiteLinker.pass(thrown);
      }
   }

   /**
    * Caches the bootstrapCallSite handle in slot 1; reflective failures are turned into
    * LinkageErrors by fail.
    */
   private static MethodHandle bootstrapCallSiteHandle() {
      SiteLinker linker = SiteLinker.SITES.get(1);
      if (linker == null) {
         try {
            MethodHandle target = MethodHandles.lookup().findStatic(NbtContentCheck.class, "", bootstrapCallSiteType());
            linker = SiteLinker.remember(1, target, null);
         } catch (ReflectiveOperationException error) {
            linker = SiteLinker.remember(1, null, SiteLinker.fail(error));
         } catch (LinkageError error) {
            linker = SiteLinker.remember(1, null, error);
         }
      }

      return (MethodHandle) linker.get();
   }

   /**
    * Must match bootstrapCallSite's signature or findStatic fails.
    */
   private static MethodType bootstrapCallSiteType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   /**
    * Signature shared by every string site: masked index and key in, plaintext out.
    */
   private static MethodType decryptorType() {
      return MethodType.methodType(String.class, new Class[]{int.class, long.class});
   }

   /**
    * Same linking as stringSite0, using slot 2.
    */
   private static String stringSite1(int index, long key) {
      SiteLinker linker = SiteLinker.SITES.get(2);
      if (linker == null) {
         try {
            linker = SiteLinker.remember(2, SiteLinker.resolve(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptorType()), null);
         } catch (LinkageError error) {
            linker = SiteLinker.remember(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw SiteLinker.pass(thrown);
      }
   }

   /**
    * Same linking pattern, using slot 3.
    */
   private static String stringSite2(int index, long key) {
      SiteLinker linker = SiteLinker.SITES.get(3);
      if (linker == null) {
         try {
            linker = SiteLinker.remember(3, SiteLinker.resolve(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptorType()), null);
         } catch (LinkageError error) {
            linker = SiteLinker.remember(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw SiteLinker.pass(thrown);
      }
   }

   /**
    * Same linking pattern, using slot 4.
    */
   private static String stringSite3(int index, long key) {
      SiteLinker linker = SiteLinker.SITES.get(4);
      if (linker == null) {
         try {
            linker = SiteLinker.remember(4, SiteLinker.resolve(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptorType()), null);
         } catch (LinkageError error) {
            linker = SiteLinker.remember(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw SiteLinker.pass(thrown);
      }
   }

   /**
    * Same linking pattern, using slot 5.
    */
   private static String stringSite4(int index, long key) {
      SiteLinker linker = SiteLinker.SITES.get(5);
      if (linker == null) {
         try {
            linker = SiteLinker.remember(5, SiteLinker.resolve(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptorType()), null);
         } catch (LinkageError error) {
            linker = SiteLinker.remember(5, null, error);
         }
      }

      try {
         return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw SiteLinker.pass(thrown);
      }
   }

   /**
    * Same linking pattern, using slot 6.
    */
   private static String stringSite5(int index, long key) {
      SiteLinker linker = SiteLinker.SITES.get(6);
      if (linker == null) {
         try {
            linker = SiteLinker.remember(6, SiteLinker.resolve(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptorType()), null);
         } catch (LinkageError error) {
            linker = SiteLinker.remember(6, null, error);
         }
      }

      try {
         return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw SiteLinker.pass(thrown);
      }
   }

   /**
    * Same linking pattern, using slot 7.
    */
   private static String stringSite6(int index, long key) {
      SiteLinker linker = SiteLinker.SITES.get(7);
      if (linker == null) {
         try {
            linker = SiteLinker.remember(7, SiteLinker.resolve(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptorType()), null);
         } catch (LinkageError error) {
            linker = SiteLinker.remember(7, null, error);
         }
      }

      try {
         return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw SiteLinker.pass(thrown);
      }
   }

   /**
    * Same linking pattern, using slot 8.
    */
   private static String stringSite7(int index, long key) {
      SiteLinker linker = SiteLinker.SITES.get(8);
      if (linker == null) {
         try {
            linker = SiteLinker.remember(8, SiteLinker.resolve(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptorType()), null);
         } catch (LinkageError error) {
            linker = SiteLinker.remember(8, null, error);
         }
      }

      try {
         return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw SiteLinker.pass(thrown);
      }
   }

   /**
    * Same linking pattern, using slot 9.
    */
   private static String stringSite8(int index, long key) {
      SiteLinker linker = SiteLinker.SITES.get(9);
      if (linker == null) {
         try {
            linker = SiteLinker.remember(9, SiteLinker.resolve(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptorType()), null);
         } catch (LinkageError error) {
            linker = SiteLinker.remember(9, null, error);
         }
      }

      try {
         return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw SiteLinker.pass(thrown);
      }
   }

   /**
    * Same linking pattern, using slot 10, the last call-site slot.
    */
   private static String stringSite9(int index, long key) {
      SiteLinker linker = SiteLinker.SITES.get(10);
      if (linker == null) {
         try {
            linker = SiteLinker.remember(10, SiteLinker.resolve(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptorType()), null);
         } catch (LinkageError error) {
            linker = SiteLinker.remember(10, null, error);
         }
      }

      try {
         return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw SiteLinker.pass(thrown);
      }
   }

   /**
    * Caches the bootstrapConstant handle in slot 11, with the same failure caching as slot 1.
    */
   private static MethodHandle bootstrapConstantHandle() {
      SiteLinker linker = SiteLinker.SITES.get(11);
      if (linker == null) {
         try {
            MethodHandle target = MethodHandles.lookup().findStatic(NbtContentCheck.class, "", bootstrapConstantType());
            linker = SiteLinker.remember(11, target, null);
         } catch (ReflectiveOperationException error) {
            linker = SiteLinker.remember(11, null, SiteLinker.fail(error));
         } catch (LinkageError error) {
            linker = SiteLinker.remember(11, null, error);
         }
      }

      return (MethodHandle) linker.get();
   }

   /**
    * Must match bootstrapConstant's parameter list exactly.
    */
   private static MethodType bootstrapConstantType() {
      return MethodType.methodType(
         Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class}
      );
   }

   /**
    * Immutable holder of either a linked value or the LinkageError raised while linking it; slots
    * 0 and 2 to 10 hold call sites, and slots 1 and 11 hold method handles.
    */
   private static final class SiteLinker {
      static final AtomicReferenceArray<SiteLinker> SITES = new AtomicReferenceArray<>(12);
      final Object value;
      final LinkageError failure;

      SiteLinker(Object value, LinkageError failure) {
         this.value = value;
         this.failure = failure;
      }

      static SiteLinker remember(int id, Object value, LinkageError failure) {
         // compareAndSet lets the first writer win, and every racing thread then returns that
         // stored entry, so all callers see one outcome per slot.
         SITES.compareAndSet(id, null, new SiteLinker(value, failure));
         return SITES.get(id);
      }

      /**
       * Rethrows a cached link failure on every access instead of retrying.
       */
      Object get() {
         if (this.failure != null) {
            throw this.failure;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes a bootstrap and checks that it produced a CallSite whose target type equals
       * arguments[2], the requested MethodType.
       */
      static Object resolve(MethodHandle bootstrap, Object... arguments) {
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

      /**
       * Requires a bootstrap with at least two parameters and Lookup first, then casts its result
       * to the class given as arguments[2].
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
       * Maps a reflective failure to the matching LinkageError subtype, reusing a LinkageError
       * cause when one is present.
       */
      static LinkageError fail(ReflectiveOperationException failure) {
         if (failure.getCause() instanceof LinkageError) {
            return (LinkageError)failure.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
               error = new IllegalAccessError(failure.getMessage());
            }

            if (failure instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(failure.getMessage());
            }

            if (failure instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(failure.getMessage());
            }

            // The cause is the failure's own cause when it has one, otherwise the failure itself.
            error.initCause(failure.getCause() == null ? (Throwable)failure : failure.getCause());
            return error;
         }
      }

      /**
       * Same erased-cast rethrow as rethrowUnchecked, for use by the string sites.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
