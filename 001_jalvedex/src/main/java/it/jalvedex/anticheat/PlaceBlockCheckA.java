/*
 * Decides whether a block placement is allowed by measuring how far the packet's target block lies
 * from the player along X plus Z, and denies it when that sum exceeds a threshold that loadOptions
 * reads from configuration. The text it needs, such as the config path segment and flag labels, is
 * held as DES-encrypted data: the static initializer runs a first decryption pass into
 * encryptedStrings and derives GRACE_TICKS, and each string is then decrypted again on first use
 * through a MutableCallSite that rebinds itself to a constant. LinkageCell slots cache each call
 * site and method handle once per class. performCheck unpacks its arguments and hands a re-keyed
 * value to performCheck6, where the distance test, flagging and buffer decay happen.
 */
package it.jalvedex.anticheat;

import it.jalvedex.check.BlockBreakDistanceCheck;
import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.Vector3i;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;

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

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class PlaceBlockCheckA extends AbstractCheck<WrapperPlayClientPlayerBlockPlacement> {
  /**
   * Limit on |dx| + |dz| between target block and player; loadOptions must set it, and while it
   * stays 0.0 any positive distance exceeds it.
   */
  private double threshold;

  public PlaceBlockCheckA(ProtocolPlayer player, CheckOptions checkOptions) {
    super(player, checkOptions);
  }

  @Override
  public void loadOptions() {
    // key salts the decryption of the path segment, and pathKey is passed to buildPath alongside
    // that segment.
    long key = keySeed ^ 0x4f2644f02c43L;
    long pathKey = key ^ 0x12b60861d41cL;
    FileConfiguration config = getConfig(new Object[0]);
    // Bukkit's getDouble returns 0.0 when the path is absent, leaving threshold at 0.0.
    this.threshold =
        config.getDouble(
            buildPath(new Object[] {pathKey, siteString0(22471, 0x6a73a120838a68a3L ^ key)}));
  }

  /**
   * Root value XORed with fixed constants to derive the keys and salts used in this class;
   * changing it changes all of them.
   */
  private static final long keySeed = 64197547789499L;

  /**
   * Output of the static block's first DES pass, one per slot; decrypt decrypts an entry a second
   * time with a key built from its salt.
   */
  private static final String[] encryptedStrings;

  /**
   * Lazy cache with the same slots as encryptedStrings; a null entry means that slot has not been
   * decrypted yet.
   */
  private static final String[] decryptedStrings;

  /**
   * Per-thread Cipher, SecretKeyFactory and IV, keyed by thread id, so one Cipher instance is
   * never initialized by two threads.
   */
  private static final Map<Long, Object[]> cipherContexts = new HashMap<>(13);

  /**
   * Window compared with the time elapsed since the last teleport; decoded in the static block
   * from the eight bytes of a second decryption.
   */
  private static final long GRACE_TICKS;

  static {
    try {
      long key = keySeed ^ 0x4515df783d3dL;
      Cipher desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      int bitIndex, byteIndex;
      byte[] keyBytes = new byte[8];
      // Splits the 64-bit key into 8 bytes, most significant first: byte i is the key shifted left
      // by 8*i, then unsigned right by 56, so 0x0102030405060708 gives 01, 02, ..., 08.
      keyBytes[0] = (byte) (key >>> 56);
      for (bitIndex = 1, byteIndex = 1 * 8; bitIndex < 8; bitIndex++, byteIndex += 8)
        keyBytes[bitIndex] = (byte) (key << byteIndex >>> 56);
      // The same all-zero IV is used for both passes, so CBC decryption of the first block depends
      // only on the key.
      IvParameterSpec iv = new IvParameterSpec(new byte[8]);
      desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), iv);
      // Two packed blobs of encrypted segments; every following segment is prefixed by its length
      String[] decoded = new String[4];
      int count = 0;
      String packed = "";
      int packedLength = packed.length();
      int segmentLength = 16;
      // offset starts at -1 because each pass increments it past the length prefix, which puts the
      // first segment at 0.
      int offset = -1;
      boolean secondBlob = false;
      while (true) {
        offset++;
        String segment = packed.substring(offset, offset + segmentLength);
        // Each segment is decrypted with PKCS5 padding removed, rebuilt into chars by decodeChars
        // and interned.
        decoded[count++] =
            decodeChars(desCipher.doFinal(segment.getBytes("ISO-8859-1"))).intern();
        // If data remains, the char at offset is the next segment's length, and the next pass
        // skips over that char.
        if ((offset += segmentLength) < packedLength) {
          segmentLength = packed.charAt(offset);
          continue;
        }
        // Both blobs have been consumed, so the loop ends.
        if (secondBlob) {
          break;
        }
        packed = "";
        packedLength = packed.length();
        // The second blob's first segment length is 32, the char value of a space.
        segmentLength = ' ';
        offset = -1;
        secondBlob = true;
      }
      encryptedStrings = decoded;
      decryptedStrings = new String[4];
      // NoPadding keeps every decrypted byte, which the long assembly below needs.
      desCipher = Cipher.getInstance("DES/CBC/NoPadding");
      keyFactory = SecretKeyFactory.getInstance("DES");
      keyBytes[0] = (byte) (key >>> 56);
      for (bitIndex = 1, byteIndex = 1 * 8; bitIndex < 8; bitIndex++, byteIndex += 8)
        keyBytes[bitIndex] = (byte) (key << byteIndex >>> 56);
      desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), iv);
      long packedConstant = 4628464441963575142L;
      byte[] buffer = desCipher.doFinal(new byte[] {});
      // Reassembles the eight bytes big-endian; masking with 255 stops sign extension of the lower
      // bytes, while buffer[0] keeps its sign as the top byte.
      GRACE_TICKS =
          (long) (buffer[0])
              << 56
              | ((long) (buffer[1]) & 255) << 48
              | ((long) (buffer[2]) & 255) << 40
              | ((long) (buffer[3]) & 255) << 32
              | ((long) (buffer[4]) & 255) << 24
              | ((long) (buffer[5]) & 255) << 16
              | ((long) (buffer[6]) & 255) << 8
              | (long) (buffer[7]) & 255;
    } catch (Throwable t) {
      // Anything thrown here fails class initialization, so the check class cannot be used at all.
      throw rethrow(t);
    }
  }

  /**
   * Rebuilds a String from UTF-8-style bytes: values below 192 become one char, 192 to 223 start a
   * two-byte sequence carrying 5 and 6 bits, and higher values a three-byte one with 4, 6 and 6
   * bits; bytes C3 A9 give (3 << 6) | 0x29 = 0xE9.
   */
  private static String decodeChars(byte[] bytes) {
    int count = 0;
    int length = bytes.length;
    // Sized for the worst case of one char per byte; count tracks how many chars were actually
    // produced.
    char[] chars = new char[length];
    for (int index = 0; index < length; index++) {
      int value = 0xff & bytes[index];
      if (value < 192) {
        chars[count++] = (char) value;
      } else if (value < 224) {
        // two-byte sequence
        char high = (char) ((char) (value & 0x1f) << 6);
        index++;
        chars[count++] = (char) (high | (char) (bytes[index] & 0x3f));
      } else if (index < length - 2) {
        // three-byte sequence
        char high = (char) ((char) (value & 0xf) << 12);
        index++;
        char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
        index++;
        chars[count++] = (char) (middle | (char) (bytes[index] & 0x3f));
      }
    }
    return new String(chars, 0, count);
  }

  /**
   * Returns the string for a slot derived from index and salt, decrypting it with a key built from
   * all 64 bits of salt on first request and serving the cached copy afterwards.
   */
  private static String decrypt(int index, long salt) {
    try {
      // The slot is index ^ (salt & 0x7fff) ^ 0x1f9c; a pair mapping outside 0 to 3 throws
      // ArrayIndexOutOfBoundsException, which rethrow passes on unchanged.
      int i = index ^ (int) (salt & 0x7fffL) ^ 0x1f9c;
      if (decryptedStrings[i] == null) {
        Object[] object = null;
        try {
          Long id = Thread.currentThread().getId();
          // Reuses this thread's cipher objects, creating them the first time the thread gets
          // here.
          if ((object = cipherContexts.get(id)) == null) {
            object = new Object[3];
            object[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
            object[1] = SecretKeyFactory.getInstance("DES");
            object[2] = new IvParameterSpec(new byte[8]);
            cipherContexts.put(id, object);
          }
        } catch (Exception e) {
          throw new RuntimeException("", e);
        }
        byte[] keyBytes = new byte[8];
        // Same big-endian byte split as in the static block, taken from salt instead.
        keyBytes[0] = (byte) (salt >>> 56);
        for (int bitIndex = 1; bitIndex < 8; bitIndex++) {
          keyBytes[bitIndex] = (byte) (salt << bitIndex * 8 >>> 56);
        }

        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        SecretKey key = ((SecretKeyFactory) object[1]).generateSecret(keySpec);
        ((Cipher) object[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec) object[2]);
        // ISO-8859-1 maps each char 0 to 255 back to exactly one byte, undoing the String form
        // stored by the first pass.
        byte[] encrypted = encryptedStrings[i].getBytes("ISO-8859-1");
        decryptedStrings[i] = decodeChars(((Cipher) object[0]).doFinal(encrypted));
      }
      return decryptedStrings[i];
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static Object resolveString(
      MethodHandles.Lookup caller, MutableCallSite site, String name, Object[] args) {
    // args holds the call's int index and long salt, gathered into an array by the asCollector in
    // bootstrapStringSite.
    String str = decrypt((int) (args[0]), (long) (args[1]));
    // later calls on this site return the decrypted string directly
    site.setTarget(
        MethodHandles.dropArguments(
            MethodHandles.constant(String.class, str),
            0,
            int.class,
            long.class));
    return str;
  }

  /**
   * Creates a call site of the requested type whose first target collects the call's arguments and
   * prepends the lookup, the site itself and name, so resolveString can rebind the very site it
   * was reached through.
   */
  private static CallSite bootstrapStringSite(
      MethodHandles.Lookup caller, String name, MethodType type) {
    MutableCallSite callsite = new MutableCallSite(type);
    try {
      // explicitCastArguments adapts the collector's Object return and boxed arguments to the
      // exact site type, such as (int, long)String.
      callsite.setTarget(
          MethodHandles.explicitCastArguments(
              MethodHandles.insertArguments(
                  resolveStringHandle().asCollector(Object[].class, type.parameterCount()),
                  0,
                  caller,
                  callsite,
                  name),
              type));
    } catch (Exception e) {
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
    return callsite;
  }

  /**
   * The unchecked cast to T lets checked exceptions escape without wrapping; the RuntimeException
   * return type only exists so callers can write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Resolves (arg0, arg1) through the call site cached in slot 0; a LinkageError raised while
   * linking is cached too and rethrown on every later call.
   */
  private static String siteString0(int arg0, long arg1) {
    LinkageCell hiddenLinkage = LinkageCell.cells.get(0);
    if (hiddenLinkage == null) {
      try {
        hiddenLinkage =
            LinkageCell.keep(
                0,
                LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()),
                null);
      } catch (LinkageError le) {
        hiddenLinkage = LinkageCell.keep(0, null, le);
      }
    }
    try {
      // invokeExact needs the exact (int, long)String type, which LinkageCell.site has already
      // checked against the target.
      return (String) ((CallSite) hiddenLinkage.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  /**
   * Slot 5 caches a handle to a static method with resolveString's type; reflective failures are
   * turned into a LinkageError by failure, so every failure is stored and rethrown the same way.
   */
  private static MethodHandle resolveStringHandle() {
    LinkageCell hiddenLinkage = LinkageCell.cells.get(5);
    if (hiddenLinkage == null) {
      try {
        hiddenLinkage =
            LinkageCell.keep(
                5,
                MethodHandles.lookup()
                    .findStatic(PlaceBlockCheckA.class, "", decryptBootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        hiddenLinkage = LinkageCell.keep(5, null, LinkageCell.failure(e));
      } catch (LinkageError le) {
        hiddenLinkage = LinkageCell.keep(5, null, le);
      }
    }
    return ((MethodHandle) hiddenLinkage.get());
  }

  /**
   * (Lookup, MutableCallSite, String, Object[])Object, the signature of resolveString.
   */
  private static MethodType decryptBootstrapType() {
    return MethodType.methodType(
        Object.class,
        new Class<?>[] {
          MethodHandles.Lookup.class,
          MutableCallSite.class,
          String.class,
          Object[].class
        });
  }

  /**
   * Slot 1 caches a handle to a static method with the bootstrap signature below, used to link
   * each string call site.
   */
  private static MethodHandle siteBootstrapHandle() {
    LinkageCell hiddenLinkage = LinkageCell.cells.get(1);
    if (hiddenLinkage == null) {
      try {
        hiddenLinkage =
            LinkageCell.keep(
                1,
                MethodHandles.lookup().findStatic(PlaceBlockCheckA.class, "", bootstrapSiteType()),
                null);
      } catch (ReflectiveOperationException e) {
        hiddenLinkage = LinkageCell.keep(1, null, LinkageCell.failure(e));
      } catch (LinkageError le) {
        hiddenLinkage = LinkageCell.keep(1, null, le);
      }
    }
    return ((MethodHandle) hiddenLinkage.get());
  }

  /**
   * (Lookup, String, MethodType)CallSite, the signature of bootstrapStringSite.
   */
  private static MethodType bootstrapSiteType() {
    return MethodType.methodType(
        CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  /**
   * (int, long)String, the type of every call site used by the siteString methods.
   */
  private static MethodType decryptStringType() {
    return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
  }

  /**
   * Unpacks (player, key, packet); performCheck6 expects (player, packet, key) in that order, with
   * key XORed by a fixed constant.
   */
  @Override
  protected CheckResult performCheck(Object[] args) {
    ProtocolPlayer player = (ProtocolPlayer) args[0];
    long key = (long) args[1];
    WrapperPlayClientPlayerBlockPlacement packet =
        (WrapperPlayClientPlayerBlockPlacement) args[2];
    return performCheck6(
        new Object[] {
          player, packet, key ^ 0x40eec7285e4L
        });
  }

  protected CheckResult performCheck6(Object[] args) {
    ProtocolPlayer player = (ProtocolPlayer) args[0];
    WrapperPlayClientPlayerBlockPlacement packet =
        (WrapperPlayClientPlayerBlockPlacement) args[1];
    // The sign of key and whether markers is null choose which branches below run.
    long key = keySeed ^ (long) args[2];
    long decayKey = key ^ 0x35a98024fabfL;
    long flagKey = key ^ 0x59e5d5b1a4dL;
    // Shared with BlockBreakDistanceCheck: read here and possibly replaced at the end of this
    // method.
    String[] markers = BlockBreakDistanceCheck.flowMarkers();
    Player bukkitPlayer = (Player) player.getPlayer().orElse(null);
    // Without an online Bukkit player there is no location to compare, so the placement is
    // allowed.
    if (bukkitPlayer == null) return CheckResult.ALLOW;
    // Within GRACE_TICKS of the last teleport every placement is allowed.
    if (TimeUtil.elapsedSince(new Object[] {player.getLastTeleport()}) < GRACE_TICKS) {
      return CheckResult.ALLOW;
    }
    Vector3i blockPos = packet.getBlockPosition();
    double reachX = blockPos.getX();
    double reachZ = blockPos.getZ();
    // With a negative key or no markers, X == -1 alone skips the check; otherwise both X and Z
    // must be -1.
    if (key < 0L || markers == null) {
      if (reachX == -1) return CheckResult.ALLOW;
    } else if (reachX == -1 && reachZ == -1) {
      return CheckResult.ALLOW;
    }
    Location playerLoc = bukkitPlayer.getLocation();
    // X and Z only, from block coordinates to the player's exact position; block (10, 64, 5) and
    // player (7.5, 64, 3.0) give 2.5 + 2.0 = 4.5, denied if threshold is 4.0.
    double dx = Math.abs(reachX - playerLoc.getX());
    double dz = Math.abs(reachZ - playerLoc.getZ());
    double horizontalDistance = dx + dz;
    // flagging and buffer decay only run while the key and markers are valid
    if (key > 0L && markers != null) {
      // Strictly greater, so a distance equal to threshold passes.
      if (horizontalDistance > threshold) {
        // Flag details: block X and Z, player X and Z, and the distance truncated to int.
        FlagInfo[] flagInfoArray =
            new FlagInfo[] {
              FlagInfo.of("", reachX),
              FlagInfo.of("", reachZ),
              FlagInfo.of(siteString1(14863, 0x69c83a72c2c688a8L ^ key), playerLoc.getX()),
              FlagInfo.of(siteString2(8914, 0x22abe83a00a61076L ^ key), playerLoc.getZ()),
              FlagInfo.of(
                  siteString3(24321, 0x41906c5c9a11eda7L ^ key),
                  (int) horizontalDistance)
            };
        // flagOnce receives the packet, a derived key and the details, and the placement is then
        // denied.
        flagOnce(
            new Object[] {
              packet, flagKey, flagInfoArray
            });
        return CheckResult.DENY;
      }
      // Reached only for placements within threshold, so the buffer decays after each one that
      // passes.
      decayBuffer(
          new Object[] {
            decayKey
          });
    }
    CheckResult checkResult = CheckResult.ALLOW;
    String[] currentMarkers = PacketWrapper.TY();
    // With a non-negative key, a non-null TY result ends the check without touching the shared
    // markers, otherwise a fresh two-element array is stored; with a negative key, whatever TY
    // returned, null included, is stored.
    if (key >= 0L) {
      if (currentMarkers != null) return checkResult;
      currentMarkers = new String[2];
    }
    BlockBreakDistanceCheck.setFlowMarkers(currentMarkers);
    return checkResult;
  }

  /**
   * Same as siteString0, using slot 2.
   */
  private static String siteString1(int arg0, long arg1) {
    LinkageCell hiddenLinkage = LinkageCell.cells.get(2);
    if (hiddenLinkage == null) {
      try {
        hiddenLinkage =
            LinkageCell.keep(
                2,
                LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()),
                null);
      } catch (LinkageError le) {
        hiddenLinkage = LinkageCell.keep(2, null, le);
      }
    }
    try {
      return (String) ((CallSite) hiddenLinkage.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  /**
   * Same as siteString0, using slot 3.
   */
  private static String siteString2(int arg0, long arg1) {
    LinkageCell hiddenLinkage = LinkageCell.cells.get(3);
    if (hiddenLinkage == null) {
      try {
        hiddenLinkage =
            LinkageCell.keep(
                3,
                LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()),
                null);
      } catch (LinkageError le) {
        hiddenLinkage = LinkageCell.keep(3, null, le);
      }
    }
    try {
      return (String) ((CallSite) hiddenLinkage.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  /**
   * Same as siteString0, using slot 4.
   */
  private static String siteString3(int arg0, long arg1) {
    LinkageCell hiddenLinkage = LinkageCell.cells.get(4);
    if (hiddenLinkage == null) {
      try {
        hiddenLinkage =
            LinkageCell.keep(
                4,
                LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()),
                null);
      } catch (LinkageError le) {
        hiddenLinkage = LinkageCell.keep(4, null, le);
      }
    }
    try {
      return (String) ((CallSite) hiddenLinkage.get()).getTarget().invokeExact(arg0, arg1);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  /**
   * Write-once holder for a linked value or for the LinkageError from linking it; slots 0 and 2 to
   * 4 hold string call sites, and 1 and 5 hold method handles.
   */
  private static final class LinkageCell {
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);

    final Object value;

    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first cell stored, so threads linking the same slot at once all get
     * the winner's cell.
     */
    static LinkageCell keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new LinkageCell(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A slot that failed to link rethrows the same error on each use and is never retried.
      if (error != null) throw error;
      return value;
    }

    /**
     * Invokes the bootstrap and requires a CallSite whose target type equals args[2]; failures
     * other than Error become BootstrapMethodError.
     */
    static Object site(MethodHandle supplier, Object... args) {
      try {
        Object candidate = supplier.invokeWithArguments(args);
        if (!(candidate instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) candidate).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return candidate;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle supplier, Object... args) {
      try {
        if (supplier.type().parameterCount() < 2
            || supplier.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(supplier.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as is; otherwise the exception maps to IllegalAccessError,
     * NoSuchMethodError, NoSuchFieldError or, failing those, IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError mapped = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) mapped = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) mapped = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) mapped = new NoSuchFieldError(e.getMessage());
      mapped.initCause(e.getCause() == null ? e : e.getCause());
      return mapped;
    }

    /**
     * Same unchecked rethrow as the outer rethrow, used by the siteString methods.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
