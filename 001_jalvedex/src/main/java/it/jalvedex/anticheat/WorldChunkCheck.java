/*
 * Decides whether a player's movement packet lands in a chunk the server has loaded, and may flag
 * a move into an unloaded chunk. performCheck reorders its input and XORs the key, then hands off
 * to runCheck. runCheck uses the teleport grace period and the two switches read by loadOptions,
 * computes chunk coordinates from the packet position, and records the last good chunk through
 * updateLastChunk. Integer and string constants come from encrypted tables decoded once in the
 * static initializer and fetched lazily through MutableCallSites cached in Linkage cells. The
 * instance fields lastChunkX, lastChunkZ and lastWorldName are unsynchronized state shared by
 * runCheck and updateLastChunk.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Typed to flying packets, so checks receive player movement packets; getConfig, decayBuffer and
 * flagOnce are called on this but not declared here, so they come from AbstractCheck.
 */
public class WorldChunkCheck extends AbstractCheck<WrapperPlayClientPlayerFlying> {

   /**
    * Compared in runCheck with Timing.elapsed of the last teleport; while elapsed is below it the
    * packet is allowed without a chunk test.
    */
   private int teleportDelay;
   /**
    * When true, a move that raises a flag is also denied, because runCheck sets allowed to the
    * negation of this field.
    */
   private boolean verbose;
   /**
    * On the non-negative key path this replaces the position-changed state: when false the flight
    * test is skipped, and when true a flying player with a positive key is allowed after the last
    * chunk is updated.
    */
   private boolean punishOnFly;
   /**
    * Chunk X stored by the last updateLastChunk call; it starts at 0, and the negative and zero
    * key branches of runCheck test it against 0.
    */
   private int lastChunkX;
   private int lastChunkZ;
   /**
    * World name stored with the last chunk; a current name that differs is treated as a world
    * change and suppresses flagging.
    */
   private String lastWorldName = "";
   /**
    * XORed into each incoming key, and with fixed constants into the keys that derive DES keys and
    * table slots.
    */
   private static final long xorSeed;
   /**
    * Encrypted string blocks produced by the static initializer, each indexed by the slot
    * decryptString computes.
    */
   private static final String[] strings;
   /**
    * Plaintext for each slot of strings, filled on first use by decryptString and then returned
    * directly.
    */
   private static final String[] decryptedCache;
   /**
    * Maps a thread id to a {Cipher, SecretKeyFactory, IvParameterSpec} triple, so each thread
    * reinitializes its own Cipher with per-call keys.
    */
   private static final Map cipherByThread;
   /**
    * Encrypted 64-bit values decoded by the static initializer; decryptInt reads one slot per
    * lookup.
    */
   private static final long[] keyTable;
   /**
    * Integer results of decryptInt, indexed by the same slot as keyTable.
    */
   private static final Integer[] intCache;
   /**
    * Per-thread triples for the NoPadding cipher used by decryptInt.
    */
   private static final Map noPaddingCipherByThread;

   // Decodes the encrypted string table and the encrypted number table.
   static {
      // Any failure is passed to rethrow, so class initialization fails with the original
      // exception type rather than a wrapped one.
      try {
         xorSeed = 31601373902510L;
         cipherByThread = new HashMap<>(13);
         long key = xorSeed ^ 0x594687253d05L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         // Key bytes are big-endian: byte 0 is bits 63..56, and byte i comes from shifting left
         // i*8 then right 56, so i = 1 yields bits 55..48.
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] decoded = new String[8];
         int count = 0;
         String data = "";
         int dataLength = "".length();
         // Char 16 is the length of the first block; each later block length is the char stored
         // right after the previous block.
         char partLength = '\u0010';
         // Starting at -1 lets the increment below land on 0; e.g. the first 16-char block covers
         // 0..15, its successor's length sits at 16 and that block starts at 17.
         int position = -1;
         outer:
         while (true) {
            position++;
            String part = data.substring(position, position + partLength);
            int stage = -1;
            while (true) {
               // Each block is decrypted, turned into chars by bytesToString and interned before
               // the stage switch decides what to do next.
               String plain = bytesToString(cipher.doFinal(part.getBytes("ISO-8859-1"))).intern();
               // stage is -1 only on the first pass and 0 afterwards; running out of data in the
               // default case moves on to a second data segment, while running out in case 0 moves
               // on to the number table.
               switch (stage) {
                  case 0: {
                     decoded[count++] = plain;
                     // position advances past the block to the length char; the increment at the
                     // bottom of the loop then skips that char.
                     if ((position += partLength) < dataLength) {
                        partLength = data.charAt(position);
                        break;
                     }
                     // The string table is published only after the last block of both segments is
                     // stored.
                     strings = decoded;
                     decryptedCache = new String[8];
                     noPaddingCipherByThread = new HashMap<>(13);
                     // Decodes the number table with the same key bytes but no padding, since each
                     // entry is exactly one 8-byte DES block.
                     Cipher longCipher = Cipher.getInstance("DES/CBC/NoPadding");
                     SecretKeyFactory longKeyFactory = SecretKeyFactory.getInstance("DES");
                     byte[] longKeyBytes = new byte[8];
                     longKeyBytes[0] = (byte) (int) (key >>> 56);
                     for (int i = 1; i < 8; i++) {
                        longKeyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
                     }
                     longCipher.init(2, longKeyFactory.generateSecret(new DESKeySpec(longKeyBytes)),
                           new IvParameterSpec(new byte[8]));
                     long[] values = new long[4];
                     int valueCount = 0;
                     String longData = "";
                     int longDataLength = "".length();
                     // Entries are fixed 8-char records, so offset moves by 8 with no length
                     // prefix.
                     int offset = 0;
                     inner:
                     while (true) {
                        int start = offset;
                        offset += 8;
                        byte[] bytes = longData.substring(start, offset).getBytes("ISO-8859-1");
                        long[] target = values;
                        int slot = valueCount;
                        valueCount++;
                        long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                              | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                              | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                              | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                        int longStage = -1;
                        while (true) {
                           byte[] out = longCipher.doFinal(new byte[]{});
                           // The eight decrypted bytes are packed big-endian into value, byte 0 in
                           // bits 63..56.
                           long value = (out[0] & 0xffL) << 56 | (out[1] & 0xffL) << 48
                                 | (out[2] & 0xffL) << 40 | (out[3] & 0xffL) << 32
                                 | (out[4] & 0xffL) << 24 | (out[5] & 0xffL) << 16
                                 | (out[6] & 0xffL) << 8 | out[7] & 0xffL;
                           // Mirrors the string loop: the default case ends the first segment and
                           // resets for a second, and case 0 at the end publishes keyTable and
                           // intCache and leaves the initializer via break outer.
                           switch (longStage) {
                              case 0:
                                 target[slot] = value;
                                 if (offset >= longDataLength) {
                                    keyTable = values;
                                    intCache = new Integer[4];
                                    break outer;
                                 }
                                 break;
                              default:
                                 target[slot] = value;
                                 if (offset >= longDataLength) {
                                    longData = "";
                                    longDataLength = "".length();
                                    offset = 0;
                                    break;
                                 }
                                 continue inner;
                           }
                           // Reads the next 8-byte record before looping with longStage 0.
                           int nextStart = offset;
                           offset += 8;
                           byte[] nextBytes = longData.substring(nextStart, offset).getBytes("ISO-8859-1");
                           target = values;
                           slot = valueCount;
                           valueCount++;
                           packed = (nextBytes[0] & 0xffL) << 56 | (nextBytes[1] & 0xffL) << 48
                                 | (nextBytes[2] & 0xffL) << 40 | (nextBytes[3] & 0xffL) << 32
                                 | (nextBytes[4] & 0xffL) << 24 | (nextBytes[5] & 0xffL) << 16
                                 | (nextBytes[6] & 0xffL) << 8 | nextBytes[7] & 0xffL;
                           longStage = 0;
                        }
                     }
                  }
                  default:
                     decoded[count++] = plain;
                     if ((position += partLength) < dataLength) {
                        partLength = data.charAt(position);
                        continue outer;
                     }
                     // End of the first string segment: the scan restarts on the next segment with
                     // block length 16 and position -1.
                     data = "";
                     dataLength = "".length();
                     partLength = '\u0010';
                     position = -1;
                     break;
               }
               // Skips the length char, or moves from -1 to 0 after a segment reset.
               position++;
               part = data.substring(position, position + partLength);
               stage = 0;
            }
         }
      } catch (Throwable thrown) {
         // rethrow throws itself; the throw keyword only satisfies the compiler's flow analysis.
         throw rethrow(thrown);
      }
   }


   /**
    * Option fields keep their Java defaults until loadOptions runs, so it has to be called before
    * runCheck for the configured values to apply.
    */
   public WorldChunkCheck(ProtocolPlayer p, CheckOptions o) {
      super(p, o);
   }

   @Override
   public void loadOptions() {
      // Each site call gets an index and a key XORed with a constant; the low 15 bits of that key
      // help select the cache slot.
      long key = xorSeed ^ 0x69f8a8525656L;
      long pathKey = key ^ 0x12b60861d41cL;
      String[] marker = FlowMarker.get();
      // Each config path is built by buildPath from pathKey and a string resolved through its own
      // call site; teleportDelay is read outside the try block.
      this.teleportDelay = this.getConfig(new Object[0]).getInt(buildPath(new Object[]{Long.valueOf(pathKey), configPathSite(14538, 0x63081e792b8729dcL ^ key)}));

      try {
         this.verbose = this.getConfig(new Object[0]).getBoolean(buildPath(new Object[]{Long.valueOf(pathKey), verboseKeySite(2109, 0x705af78a8b08192fL ^ key)}));
         this.punishOnFly = this.getConfig(new Object[0]).getBoolean(buildPath(new Object[]{Long.valueOf(pathKey), punishKeySite(27221, 0x535d4fca1b5f7b46L ^ key)}));
         if(marker != null) {
            PacketWrapper.JJ(new String[5]);
         }

      } catch (RuntimeException e) {
         // passThrough returns the exception unchanged, so it propagates with its original type
         // and stack.
         throw passThrough(e);
      }
   }

   /**
    * Input is {ProtocolPlayer, flying packet, Long key}; the key XORed with xorSeed decides by its
    * sign which branches run, and the derived keys are handed to the decay, flag and update
    * helpers.
    */
   public CheckResult runCheck(Object[] input) {
      ProtocolPlayer player = (ProtocolPlayer)input[0];
      WrapperPlayClientPlayerFlying packet = (WrapperPlayClientPlayerFlying)input[1];
      long key = ((Long)input[2]).longValue();
      key = xorSeed ^ key;
      long decayKey = key ^ 0x1d62e419baecL;
      long flagKey = key ^ 0x2d5539665a1eL;
      long updateKey = key ^ 0x1ed04df56e24L;
      String[] marker = FlowMarker.get();
      // A ProtocolPlayer with no Bukkit player yields null here and the packet is allowed.
      Player bukkitPlayer = (Player)player.getPlayer().orElse(null);

      try {
         if(bukkitPlayer == null) {
            return CheckResult.ALLOW;
         }

         // state is reused: first as position-changed 0/1, then flying 0/1, then a -1/0/1
         // comparison, and finally chunk X.
         int state = packet.hasPositionChanged()?1:0;
         // On this path a packet without a position change is allowed at once.
         if(key >= 0L && marker == null) {
            if(state == 0) {
               return CheckResult.ALLOW;
            }

            state = this.punishOnFly?1:0;
         }

         if(marker == null) {
            boolean checkTeleport = true;
            if(state != 0) {
               state = bukkitPlayer.isFlying()?1:0;
               // With key <= 0 the teleport comparison is skipped; state then holds isFlying's 0
               // or 1, which is never negative, so the grace-period return cannot fire.
               if(key <= 0L) {
                  checkTeleport = false;
               } else if(state != 0) {
                  this.updateLastChunk(new Object[]{bukkitPlayer, Long.valueOf(updateKey), packet});
                  return CheckResult.ALLOW;
               }
            }

            if(checkTeleport) {
               // Three-way compare, e.g. delay 40 and elapsed 10 gives -1 (grace, allow), elapsed
               // 40 gives 0 and elapsed 55 gives 1.
               long elapsed = Timing.elapsed(new Object[]{player.getLastTeleport()});
               long delay = this.teleportDelay;
               state = elapsed < delay?-1:(elapsed == delay?0:1);
            }

            // still inside the teleport grace period
            if(state < 0) {
               this.updateLastChunk(new Object[]{bukkitPlayer, Long.valueOf(updateKey), packet});
               return CheckResult.ALLOW;
            }

            // Math.floor keeps negative coordinates in the right chunk: for any positive divisor,
            // x = -0.5 floors to -1, while an int cast would give 0.
            state = (int) Math.floor(packet.getLocation().getX() / chunkSizeXSite(5025, 0x3bd92901eea8e3c6L ^ key));
         }

         int chunkX = state;
         int chunkZ = (int) Math.floor(packet.getLocation().getZ() / chunkSizeZSite(26485, 0x2ccf809c59f11710L ^ key));
         World world = bukkitPlayer.getWorld();
         String worldName = world.getName();
         // Asks the player's current world whether the chunk at these coordinates is loaded,
         // without loading it.
         boolean chunkLoaded = world.isChunkLoaded(chunkX, chunkZ);
         CheckResult result;
         if(marker != null) {
            result = chunkLoaded?CheckResult.ALLOW:CheckResult.DENY;
         } else if(chunkLoaded) {
            this.updateLastChunk(new Object[]{bukkitPlayer, Long.valueOf(updateKey), packet});
            result = CheckResult.ALLOW;
         } else if(key < 0L) {
            // Negative key: nothing is stored, and the result depends only on whether lastChunkX
            // is non-zero.
            result = this.lastChunkX != 0?CheckResult.ALLOW:CheckResult.DENY;
         } else if(key == 0L) {
            // Zero key: a zero lastChunkX is treated as nothing recorded, so the chunk is stored
            // and allowed.
            if(this.lastChunkX == 0) {
               this.updateLastChunk(new Object[]{bukkitPlayer, Long.valueOf(updateKey), packet});
               result = CheckResult.ALLOW;
            } else {
               result = CheckResult.DENY;
            }
         } else {
            boolean allowed = true;
            // same chunk as before, or a world change: nothing to flag
            if(this.lastChunkX == chunkX && this.lastChunkZ == chunkZ || !this.lastWorldName.equals(worldName)) {
               this.decayBuffer(new Object[]{Long.valueOf(decayKey)});
            } else {
               // The array length and the world entry's index are both resolved at run time, so
               // the length has to exceed that index as well as 5.
               FlagInfo[] infos = new FlagInfo[flagInfoCountSite(31394, 0x1620d219b7900ac4L ^ key)];
               // Entries carry the raw x and z, the new chunk coordinates, the stored previous
               // chunk and the world name.
               infos[0] = FlagInfo.of("", packet.getLocation().getX());
               infos[1] = FlagInfo.of("", packet.getLocation().getZ());
               infos[2] = FlagInfo.of(chunkXKeySite(13227, 0x297cd76d43c56f28L ^ key), chunkX);
               infos[3] = FlagInfo.of(chunkZKeySite(4912, 0x452dd2ca4f204fb5L ^ key), chunkZ);
               infos[4] = FlagInfo.of(lastChunkXKeySite(8785, 0x22e2d0e7df117ed6L ^ key), this.lastChunkX);
               infos[5] = FlagInfo.of(lastChunkZKeySite(8648, 0x16416b1066377d4eL ^ key), this.lastChunkZ);
               infos[worldInfoIndexSite(21882, 0x6621711f497ea51eL ^ key)] = FlagInfo.of(worldKeySite(28778, 0x43e8b8d4aea0ace8L ^ key), worldName);
               // flagOnce receives the packet, its derived key and the details.
               this.flagOnce(new Object[]{packet, Long.valueOf(flagKey), infos});
               allowed = !this.verbose;
            }

            // Stored whether or not a flag was raised, so the next packet is compared with this
            // chunk rather than the older one.
            this.updateLastChunk(new Object[]{bukkitPlayer, Long.valueOf(updateKey), packet});
            result = allowed?CheckResult.ALLOW:CheckResult.DENY;
         }

         String[] packetMarker = PacketWrapper.TY();
         // With a non-negative key a non-null value from PacketWrapper.TY returns at once,
         // otherwise a new four-element array is stored; with a negative key that value is stored
         // unchanged.
         if(key >= 0L) {
            if(packetMarker != null) {
               return result;
            }

            packetMarker = new String[4];
         }

         FlowMarker.set(packetMarker);
         return result;
      } catch (RuntimeException e) {
         throw passThrough(e);
      }
   }

   /**
    * Input is {Player, Long key, packet}; records the current world name and the packet's floored
    * chunk coordinates as the reference for the next runCheck.
    */
   private void updateLastChunk(Object[] input) {
      Player bukkitPlayer = (Player)input[0];
      long key = ((Long)input[1]).longValue();
      WrapperPlayClientPlayerFlying packet = (WrapperPlayClientPlayerFlying)input[2];
      key = xorSeed ^ key;
      this.lastWorldName = bukkitPlayer.getWorld().getName();
      // The X and Z sites use cells 14 and 15 but the same index and key, so both resolve the same
      // table slot.
      this.lastChunkX = (int) Math.floor(packet.getLocation().getX() / updateChunkSizeXSite(26485, 0x2ccf82f1d0ae0f9aL ^ key));
      this.lastChunkZ = (int) Math.floor(packet.getLocation().getZ() / updateChunkSizeZSite(26485, 0x2ccf82f1d0ae0f9aL ^ key));
   }

   /**
    * Input is {ProtocolPlayer, Long key, packet}; it is reordered into runCheck's {player, packet,
    * key} layout with the key XORed by a constant.
    */
   @Override
   public CheckResult performCheck(Object[] input) {
      ProtocolPlayer player = (ProtocolPlayer)input[0];
      long key = ((Long)input[1]).longValue();
      Object packetObject = input[2];
      long checkKey = key ^ 0xa1b64edbfa2L;
      WrapperPlayClientPlayerFlying packet = (WrapperPlayClientPlayerFlying)packetObject;
      return this.runCheck(new Object[]{player, packet, Long.valueOf(checkKey)});
   }

   /**
    * Identity helper used in throw passThrough(e) so runtime exceptions leave unchanged.
    */
   private static RuntimeException passThrough(RuntimeException e) {
      return e;
   }

   /**
    * Decodes UTF-8-style byte runs into chars: lead values below 192 map directly, 192 to 223
    * start two-byte runs, and higher leads need two following bytes or are dropped.
    */
   private static String bytesToString(byte[] bytes) {
      char[] chars = new char[bytes.length];
      int count = 0;
      int i = 0;

      for(int length = bytes.length; i < length; ++i) {
         int value = 255 & bytes[i];
         if(value < 192) {
            chars[count++] = (char)value;
         } else if(value < 224) {
            // E.g. 0xC3 0xA9 gives ((195 & 31) << 6) | (169 & 63) = 192 | 41 = 233.
            chars[count++] = (char)((char)(value & 31) << 6 | (char)(bytes[++i] & 63));
         } else if(i < length - 2) {
            // E.g. 0xE2 0x82 0xAC gives (2 << 12) | (2 << 6) | 44 = 8364; the bounds check skips a
            // lead byte lacking two following bytes.
            chars[count++] = (char)((char)(value & 15) << 12 | (char)(bytes[++i] & 63) << 6 | (char)(bytes[++i] & 63));
         }
      }

      // count can be below bytes.length because multi-byte runs yield one char, so only the filled
      // prefix is used.
      return new String(chars, 0, count);
   }

   /**
    * The slot comes from index XOR the low 15 bits of key XOR a constant; a cache miss decrypts
    * strings[slot] with a DES key built from all 64 bits of key.
    */
   private static String decryptString(int index, long key) {
      try {
         // key & 0x7fff keeps bits 0..14, e.g. a key of 0x18003 contributes 0x3.
         int slot = index ^ (int)(key & 0x7fffL) ^ 0x31ee;
         if(decryptedCache[slot] == null) {
            Object[] holder;
            try {
               Long threadId = Long.valueOf(Thread.currentThread().getId());
               holder = (Object[])cipherByThread.get(threadId);
               if(holder == null) {
                  holder = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                  cipherByThread.put(threadId, holder);
               }
            } catch (Exception e) {
               // Cipher lookup failures are wrapped in a RuntimeException with the original as
               // cause.
               throw new RuntimeException("", e);
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
               keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)holder[1]).generateSecret(keySpec);
            ((Cipher)holder[0]).init(2, secretKey, (IvParameterSpec)holder[2]);
            // ISO-8859-1 maps each char 0..255 to one byte, so the stored string gives back the
            // exact ciphertext bytes.
            byte[] encrypted = strings[slot].getBytes("ISO-8859-1");
            decryptedCache[slot] = bytesToString(((Cipher)holder[0]).doFinal(encrypted));
         }

         return decryptedCache[slot];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * First invocation of a string site: decrypts the value, then retargets the site to a constant
    * that drops its (int, long) arguments, so later calls skip decryptString.
    */
   private static Object bootstrapStringTarget(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      String value = decryptString(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
      return value;
   }

   /**
    * The initial target gathers the call's arguments into an Object[], prepends lookup, site and
    * name, and is cast to the site's own type so invokeExact links.
    */
   private static CallSite bootstrapStringSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringTargetHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception e) {
         // The error message carries the site name and type to identify which site failed.
         throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("").append(type.toString()).toString(), e);
      }
   }

   /**
    * Same slot and caching scheme as decryptString with its own constant; the result is the low
    * four bytes of the decrypted block.
    */
   private static int decryptInt(int index, long key) {
      int slot = index ^ (int)(key & 0x7fffL) ^ 0x1d0e;
      if (intCache[slot] == null) {
         byte[] keyBytes = {};
         long encrypted = keyTable[slot];
         byte[] ciphertext = {};
         Long threadId = Long.valueOf(Thread.currentThread().getId());
         Object[] holder = (Object[]) noPaddingCipherByThread.get(threadId);
         byte[] plaintext;
         try {
            if (holder == null) {
               holder = new Object[]{Cipher.getInstance("DES/CBC/NoPadding"), SecretKeyFactory.getInstance("DES"),
                  new IvParameterSpec(new byte[8])};
               noPaddingCipherByThread.put(threadId, holder);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)holder[1]).generateSecret(keySpec);
            Cipher cipher = (Cipher)holder[0];
            cipher.init(2, secretKey, (IvParameterSpec)holder[2]);
            plaintext = cipher.doFinal(ciphertext);
         } catch (Exception e) {
            throw new RuntimeException("", e);
         }

         // Bytes 4..7 are read big-endian, e.g. 00 00 01 02 gives 258.
         int value = (plaintext[4] & 255) << 24 | (plaintext[5] & 255) << 16 | (plaintext[6] & 255) << 8 | plaintext[7] & 255;
         intCache[slot] = Integer.valueOf(value);
      }

      return intCache[slot].intValue();
   }

   /**
    * First invocation of an int site: decrypts the value and retargets the site to a constant
    * returning it for any (int, long) arguments.
    */
   private static int bootstrapIntTarget(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      int value = decryptInt(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(value)), 0, int.class, long.class));
      return value;
   }

   /**
    * Builds int sites exactly as bootstrapStringSite does, but over intTargetHandle.
    */
   private static CallSite bootstrapIntSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(intTargetHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("").append(type.toString()).toString(), e);
      }
   }

   /**
    * Unchecked generic cast lets a checked exception leave without a throws clause; the declared
    * return type allows writing throw rethrow(x).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Links cell 0 on first use via the string bootstrap; a LinkageError is cached too, so later
    * calls rethrow it from get() instead of relinking.
    */
   private static String configPathSite(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringKeyType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the static type (int, long)String to match the site exactly, hence
         // the cast on the result.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Caches the bootstrap handle in cell 1; reflective failures are turned into LinkageErrors by
    * failure so they can be cached.
    */
   private static MethodHandle stringSiteHandle() {
      Linkage linked = Linkage.cells.get(1);
      if(linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(WorldChunkCheck.class, "", siteBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Signature every site bootstrap must have: (Lookup, String, MethodType) returning CallSite.
    */
   private static MethodType siteBootstrapType() {
      return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   /**
    * Type of every string site: (int, long) returning String.
    */
   private static MethodType stringKeyType() {
      return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
   }

   /**
    * Same linking pattern as configPathSite, using cell 2.
    */
   private static String verboseKeySite(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringKeyType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same linking pattern, using cell 3.
    */
   private static String punishKeySite(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if(linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringKeyType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Int version of the pattern, linked through intSiteHandle into cell 4.
    */
   private static int chunkSizeXSite(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if(linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(intSiteHandle(), MethodHandles.lookup(), "", intKeyType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Caches the int bootstrap handle in cell 5, converting reflective failures like
    * stringSiteHandle.
    */
   private static MethodHandle intSiteHandle() {
      Linkage linked = Linkage.cells.get(5);
      if(linked == null) {
         try {
            linked = Linkage.keep(5, MethodHandles.lookup().findStatic(WorldChunkCheck.class, "", siteBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(5, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Type of every int site: (int, long) returning int.
    */
   private static MethodType intKeyType() {
      return MethodType.methodType(int.class, new Class<?>[]{int.class, long.class});
   }

   /**
    * Int site in cell 6.
    */
   private static int chunkSizeZSite(int index, long key) {
      Linkage linked = Linkage.cells.get(6);
      if(linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(intSiteHandle(), MethodHandles.lookup(), "", intKeyType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Int site in cell 7; its value sizes the FlagInfo array.
    */
   private static int flagInfoCountSite(int index, long key) {
      Linkage linked = Linkage.cells.get(7);
      if(linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(intSiteHandle(), MethodHandles.lookup(), "", intKeyType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * String site in cell 8.
    */
   private static String chunkXKeySite(int index, long key) {
      Linkage linked = Linkage.cells.get(8);
      if(linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringKeyType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * String site in cell 9.
    */
   private static String chunkZKeySite(int index, long key) {
      Linkage linked = Linkage.cells.get(9);
      if(linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringKeyType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * String site in cell 10.
    */
   private static String lastChunkXKeySite(int index, long key) {
      Linkage linked = Linkage.cells.get(10);
      if(linked == null) {
         try {
            linked = Linkage.keep(10, Linkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringKeyType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * String site in cell 11.
    */
   private static String lastChunkZKeySite(int index, long key) {
      Linkage linked = Linkage.cells.get(11);
      if(linked == null) {
         try {
            linked = Linkage.keep(11, Linkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringKeyType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Int site in cell 12; its value is used as an array index, so it must stay below the array
    * length.
    */
   private static int worldInfoIndexSite(int index, long key) {
      Linkage linked = Linkage.cells.get(12);
      if(linked == null) {
         try {
            linked = Linkage.keep(12, Linkage.site(intSiteHandle(), MethodHandles.lookup(), "", intKeyType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(12, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * String site in cell 13.
    */
   private static String worldKeySite(int index, long key) {
      Linkage linked = Linkage.cells.get(13);
      if(linked == null) {
         try {
            linked = Linkage.keep(13, Linkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringKeyType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Int site in cell 14, used only by updateLastChunk.
    */
   private static int updateChunkSizeXSite(int index, long key) {
      Linkage linked = Linkage.cells.get(14);
      if(linked == null) {
         try {
            linked = Linkage.keep(14, Linkage.site(intSiteHandle(), MethodHandles.lookup(), "", intKeyType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(14, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Int site in cell 15, used only by updateLastChunk.
    */
   private static int updateChunkSizeZSite(int index, long key) {
      Linkage linked = Linkage.cells.get(15);
      if(linked == null) {
         try {
            linked = Linkage.keep(15, Linkage.site(intSiteHandle(), MethodHandles.lookup(), "", intKeyType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(15, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Caches in cell 16 the handle the string sites first dispatch to.
    */
   private static MethodHandle stringTargetHandle() {
      Linkage linked = Linkage.cells.get(16);
      if(linked == null) {
         try {
            linked = Linkage.keep(16, MethodHandles.lookup().findStatic(WorldChunkCheck.class, "", stringTargetType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(16, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(16, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Type of the first-call string target: (Lookup, MutableCallSite, String, Object[]) returning
    * Object.
    */
   private static MethodType stringTargetType() {
      return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
   }

   /**
    * Caches in cell 17 the handle the int sites first dispatch to.
    */
   private static MethodHandle intTargetHandle() {
      Linkage linked = Linkage.cells.get(17);
      if(linked == null) {
         try {
            linked = Linkage.keep(17, MethodHandles.lookup().findStatic(WorldChunkCheck.class, "", intTargetType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(17, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(17, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Same shape as stringTargetType but returning int.
    */
   private static MethodType intTargetType() {
      return MethodType.methodType(int.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
   }

   // Caches linked call sites and method handles, or the error raised while linking them.
   private static final class Linkage {

      /**
       * Eighteen slots, one for each cell index 0 through 17 used by the site and handle methods.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(18);
      final Object value;
      final LinkageError error;


      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet writes only into an empty cell, so the first linker wins and a racing thread
       * gets the stored winner back.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the cached error instance on every call, so a failed link fails the same way each
       * time.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap with (lookup, name, type) and checks that it returned a CallSite
       * whose target type equals that type; non-Error throwables become BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object made = bootstrap.invokeWithArguments(args);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(args[2])) {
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
       * Requires a bootstrap with at least two parameters whose first is Lookup, and passes its
       * result through an identity handle of the class in args[2].
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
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
       * Maps a reflective exception to the matching LinkageError: a LinkageError cause is returned
       * as is, otherwise access, missing-method and missing-field cases get their own error type,
       * defaulting to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }

         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if(thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }

         if(thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }

         if(thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }

         // The cause becomes the original's cause when present, otherwise the reflective exception
         // itself.
         error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as the outer rethrow, kept local for the site methods.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
