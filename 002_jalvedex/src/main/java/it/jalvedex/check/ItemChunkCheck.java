/*
 * Flags an item event whose NBT names a chunk that is not loaded in the player's current world,
 * and otherwise lets it through. performCheck unpacks its argument array and derives a key for
 * checkItemChunk, which reads a nested compound tag and two number tags, divides them by a
 * constant, asks Bukkit whether that chunk is loaded and, if it is not, hands FlagInfo details to
 * checkPunish. Every string and int constant is fetched through a lazily linked MutableCallSite:
 * the first call decrypts a DES-CBC table entry, then swaps the site to a constant handle. The
 * static block must run first, since it fills the encrypted tables those call sites read.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.World;

/**
 * Check bound to ItemEvent; all keys it uses are derived by XORing keyBits with per-call constants
 * that travel through Object[] argument arrays.
 */
public class ItemChunkCheck extends BaseCheck<ItemEvent> {

  /**
   * Shared by all instances; while it is null, checkItemChunk runs its null guards and may flag,
   * and while it holds an array those steps are skipped.
   */
  private static String[] strings;

  /**
   * Base value that every derived key in this class is XORed from, including the static-block seed
   * and the key checkItemChunk builds from its Long argument.
   */
  private static final long keyBits = 136483240672848L;

  /**
   * Output of the static block's first DES pass; each entry is still ciphertext that decryptString
   * decrypts again with the key passed by its call site.
   */
  private static final String[] encryptedStrings;

  /**
   * Plaintext cache parallel to encryptedStrings, so each index is decrypted at most once unless
   * two threads race on an empty slot.
   */
  private static final String[] stringCache;

  /**
   * Per-thread Cipher, SecretKeyFactory and zero IV for padded DES, keyed by thread id, so one
   * Cipher instance is never re-initialised by two threads in turn.
   */
  private static final Map<Long, Object[]> paddedCipherByThread;

  /**
   * 64-bit blocks assembled in the static block; decryptInt reads one by index.
   */
  private static final long[] longCache;

  /**
   * Lazily filled int constants, indexed like longCache.
   */
  private static final Integer[] intCache;

  /**
   * Per-thread cipher triple for the no-padding DES mode used by decryptInt.
   */
  private static final Map<Long, Object[]> noPadCipherByThread;

  static {
    try {
      paddedCipherByThread = new HashMap<>(13);
      setStrings(null);
      // Key bytes are the seed's bytes, most significant first: byte i is (seed << 8i) >>> 56, so
      // a seed of 0x0102030405060708 gives bytes 01 through 08.
      long seed = keyBits ^ 0x23a2f2f32ed3L;
      Cipher paddedCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory paddedFactory = SecretKeyFactory.getInstance("DES");
      byte[] paddedKey = new byte[8];
      paddedKey[0] = (byte) (seed >>> 56);
      for (int i = 1; i < 8; i++) {
        paddedKey[i] = (byte) (seed << i * 8 >>> 56);
      }
      // CBC needs an IV; an all-zero one is used here and in every later init.
      paddedCipher.init(
          Cipher.DECRYPT_MODE,
          paddedFactory.generateSecret(new DESKeySpec(paddedKey)),
          new IvParameterSpec(new byte[8]));
      String[] decrypted = new String[4];
      int count = 0;
      // both blobs hold length-prefixed chunks, the first chunk being 16 chars long
      for (String data : new String[] {"", ""}) {
        int length = data.length();
        char chunkLength = '\u0010';
        int index = -1;
        do {
          index++;
          String chunk = data.substring(index, index + chunkLength);
          // ISO-8859-1 maps each char 0 to 255 to one byte, so the chars carry the raw ciphertext
          // bytes; the plaintext is then decoded and interned.
          decrypted[count++] =
              decodeModifiedUtf8(paddedCipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
          index += chunkLength;
          if (index < length) {
            chunkLength = data.charAt(index);
          }
        } while (index < length);
      }
      encryptedStrings = decrypted;
      stringCache = new String[4];
      noPadCipherByThread = new HashMap<>(13);
      // Built from the same seed as the padded cipher, so both share the same eight key bytes.
      Cipher noPadCipher = Cipher.getInstance("DES/CBC/NoPadding");
      SecretKeyFactory noPadFactory = SecretKeyFactory.getInstance("DES");
      byte[] noPadKey = new byte[8];
      noPadKey[0] = (byte) (seed >>> 56);
      for (int i = 1; i < 8; i++) {
        noPadKey[i] = (byte) (seed << i * 8 >>> 56);
      }
      noPadCipher.init(
          Cipher.DECRYPT_MODE,
          noPadFactory.generateSecret(new DESKeySpec(noPadKey)),
          new IvParameterSpec(new byte[8]));
      long[] longs = new long[2];
      int longCount = 0;
      String longData = "";
      int longLength = longData.length();
      int offset = 0;
      do {
        int start = offset;
        offset += 8;
        byte[] bytes = longData.substring(start, offset).getBytes("ISO-8859-1");
        int slot = longCount++;
        long packed =
            (bytes[0] & 0xffL) << 56
                | (bytes[1] & 0xffL) << 48
                | (bytes[2] & 0xffL) << 40
                | (bytes[3] & 0xffL) << 32
                | (bytes[4] & 0xffL) << 24
                | (bytes[5] & 0xffL) << 16
                | (bytes[6] & 0xffL) << 8
                | bytes[7] & 0xffL;
        byte[] block = noPadCipher.doFinal(new byte[] {});
        // Packs the first eight decrypted bytes big-endian, block[0] highest, into the slot taken
        // for this round; bytes 00 01 … 07 give 0x0001020304050607.
        longs[slot] =
            (block[0] & 0xffL) << 56
                | (block[1] & 0xffL) << 48
                | (block[2] & 0xffL) << 40
                | (block[3] & 0xffL) << 32
                | (block[4] & 0xffL) << 24
                | (block[5] & 0xffL) << 16
                | (block[6] & 0xffL) << 8
                | block[7] & 0xffL;
      } while (offset < longLength);
      longCache = longs;
      // Left empty here; decryptInt fills each slot on first use.
      intCache = new Integer[2];
    } catch (Throwable t) {
      // Rethrows the original Throwable without wrapping; the JVM still wraps anything that is not
      // an Error in ExceptionInInitializerError when it leaves a static initializer.
      throw sneakyThrow(t);
    }
  }

  public ItemChunkCheck(ProtocolPlayer player, CheckOptions checkOptions) {
    // The third argument is a key derived from keyBits, handed to BaseCheck.
    super(player, checkOptions, keyBits ^ 0x7d2679cfc298L ^ 0x4633f500497dL);
  }

  /**
   * Expects args as {ProtocolPlayer, ItemEvent, Long}; the Long is XORed with keyBits to give the
   * key that each linked constant call needs to hit its table slot.
   */
  public CheckResult checkItemChunk(Object[] args) {
    ProtocolPlayer player = (ProtocolPlayer) args[0];
    ItemEvent itemEvent = (ItemEvent) args[1];
    long obfuscationX = (Long) args[2];
    long key = keyBits ^ obfuscationX;
    long flagKey = key ^ 0x232fe6614c7aL;
    // Read once so that every guard below sees the same value even if setStrings is called
    // meanwhile.
    String[] flowStrings = getStrings();
    CompoundTag root = itemEvent.getItemStack().getNBT();
    // Only replaced inside the guarded branch; with strings set, the root compound is read
    // directly.
    CompoundTag bukkitTag = root;
    // the null checks and the flag only happen while no strings were set through setStrings
    if (flowStrings == null) {
      if (root == null) return CheckResult.ALLOW;
      // The compound's name comes from the encrypted table; a missing root or child ends the check
      // with ALLOW before any chunk lookup.
      bukkitTag = root.getCompoundTagOrNull(linkedString0(23671, 0x101f45a06543a491L ^ key));
      if (bukkitTag == null) return CheckResult.ALLOW;
    }
    NumberTag chunkXTag = bukkitTag.getNumberTagOrNull("");
    // Starts equal to the X tag and is only replaced by the second lookup inside the guarded
    // branch.
    NumberTag chunkZTag = chunkXTag;
    if (flowStrings == null) {
      if (chunkXTag == null) return CheckResult.ALLOW;
      chunkZTag = bukkitTag.getNumberTagOrNull("");
      if (chunkZTag == null) return CheckResult.ALLOW;
    }
    int chunkX, chunkZ;
    // A tag that getAsInt rejects counts as harmless and is allowed rather than flagged.
    try {
      chunkX = chunkXTag.getAsInt();
      chunkZ = chunkZTag.getAsInt();
    } catch (Exception e) {
      return CheckResult.ALLOW;
    }
    // floorDiv rounds toward negative infinity, so with a divisor of 4 a value of -1 gives -1 and
    // 7 gives 1, keeping negative coordinates in the right cell.
    int deltaX = Math.floorDiv(chunkX, linkedInt1(9905, 0x61f89e0a8e2f7a43L ^ key));
    int deltaY = Math.floorDiv(chunkZ, linkedInt2(27423, 0x6e62c1ec55ab7ecL ^ key));
    World world = player.getPlayer().getWorld();
    // World.isChunkLoaded only reports the state and does not load the chunk.
    boolean chunkLoaded = world.isChunkLoaded(deltaX, deltaY);
    if (flowStrings == null && !chunkLoaded) {
      // Records the world name, both raw tag values and both divided values.
      FlagInfo[] infos = {
        FlagInfo.of(linkedString3(21105, 0x5f7424fea1e42a94L ^ key), world.getName()),
        FlagInfo.of("", chunkX),
        FlagInfo.of("", chunkZ),
        FlagInfo.of(linkedString4(14292, 0x3fdc3e6319f54f33L ^ key), deltaX),
        FlagInfo.of(linkedString5(20647, 0x73770742fefca843L ^ key), deltaY)
      };
      // checkPunish takes {flagKey, event, details}; flagKey is derived from the same key as the
      // constants above.
      checkPunish(new Object[] {flagKey, itemEvent, infos});
    }
    // Every return path yields ALLOW; a violation is reported only through checkPunish, never by
    // blocking the event.
    return CheckResult.ALLOW;
  }

  @Override
  public CheckResult performCheck(Object[] args) {
    ProtocolPlayer player = (ProtocolPlayer) args[0];
    long obfuscationX = (Long) args[1];
    Object event = args[2];
    long key = obfuscationX ^ 0x3dcb8841582dL;
    ItemEvent itemEvent = (ItemEvent) event;
    return checkItemChunk(new Object[] {player, itemEvent, key});
  }

  /**
   * Static, so the value switches the guarded flow for every instance at once.
   */
  public static void setStrings(String[] stringsArr) {
    strings = stringsArr;
  }

  public static String[] getStrings() {
    return strings;
  }

  /**
   * Returns its argument unchanged.
   */
  private static Exception passThrough(Exception e) {
    return e;
  }

  /**
   * Decodes one-, two- and three-byte sequences; any byte below 0xC0 is taken as a char directly,
   * so C3 A9 gives ((0x03) << 6) | 0x29 = 0xE9. A three-byte lead without two following bytes is
   * dropped, and count trims the oversized char array.
   */
  private static String decodeModifiedUtf8(byte[] bytes) {
    char[] chars = new char[bytes.length];
    int count = 0;
    for (int i = 0, len = bytes.length; i < len; i++) {
      int byteVal = 0xff & bytes[i];
      if (byteVal < 0xc0) {
        chars[count++] = (char) byteVal;
      } else if (byteVal < 0xe0) {
        chars[count++] = (char) (((byteVal & 0x1f) << 6) | (bytes[++i] & 0x3f));
      } else if (i < len - 2) {
        chars[count++] =
            (char) (((byteVal & 0x0f) << 12) | ((bytes[++i] & 0x3f) << 6) | (bytes[++i] & 0x3f));
      }
    }
    return new String(chars, 0, count);
  }

  /**
   * The table index is encryptedIdx ^ 0x14c7 ^ (key & 0x7fff), so each caller's salt and key must
   * combine to an index from 0 to 3. The result is decrypted once and served from stringCache
   * afterwards.
   */
  private static String decryptString(int encryptedIdx, long key) {
    try {
      encryptedIdx = (encryptedIdx ^ 0x14c7 ^ (int) (key & 0x7fff));
      if (stringCache[encryptedIdx] == null) {
        Object[] result;
        try {
          Long threadId = Thread.currentThread().getId();
          result = paddedCipherByThread.get(threadId);
          if (result == null) {
            result = new Object[3];
            result[0] = Cipher.getInstance("DES/CBC/PKCS5Padding"); // cipher
            result[1] = SecretKeyFactory.getInstance("DES"); // factory
            result[2] = new IvParameterSpec(new byte[8]); // iv

            paddedCipherByThread.put(threadId, result);
          }
        } catch (Exception e) {
          throw new RuntimeException("", e);
        }

        // The DES key is the passed key's eight bytes, most significant first, so a wrong key
        // yields a BadPaddingException or garbage rather than the string.
        byte[] decKey = new byte[8];
        decKey[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
          decKey[i] = (byte) (key << i * 8 >>> 56);
        }
        DESKeySpec keySpec = new DESKeySpec(decKey);
        SecretKey secretKey = ((SecretKeyFactory) result[1]).generateSecret(keySpec);
        Cipher cipher = (Cipher) result[0];
        // The per-thread cipher is re-initialised on every miss because the key can differ between
        // indexes.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) result[2]);
        byte[] encrypted = encryptedStrings[encryptedIdx].getBytes("ISO-8859-1");
        stringCache[encryptedIdx] = decodeModifiedUtf8(cipher.doFinal(encrypted));
      }
      return stringCache[encryptedIdx];
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Runs on the first call through a string call site: it decrypts the value, then retargets the
   * site to a constant that ignores its (int, long) arguments, so later calls skip decryption.
   */
  private static Object linkString(
      MethodHandles.Lookup caller, MutableCallSite indy, String params, Object[] data) {
    String result = decryptString(((int) data[0]), ((long) data[1]));
    MethodHandle target =
        MethodHandles.dropArguments(
            MethodHandles.constant(String.class, result), 0, new Class[] {int.class, long.class});
    indy.setTarget(target);
    return result;
  }

  /**
   * Bootstrap for string sites: binds lookup, site and name to linkString, collects the (int,
   * long) arguments into an Object[], and uses explicitCastArguments to box them and cast the
   * Object result to the site's String type.
   */
  private static CallSite bootStrapString(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite indy = new MutableCallSite(type);
    try {
      MethodHandle indyHandle = linkStringHandle();
      MethodHandle collector = indyHandle.asCollector(Object[].class, type.parameterCount());
      MethodHandle binded = MethodHandles.insertArguments(collector, 0, lookup, indy, name);
      MethodHandle cast = MethodHandles.explicitCastArguments(binded, type);
      indy.setTarget(cast);
    } catch (Exception e) {
      throw new RuntimeException(
          new StringBuilder().append("").append(" : ").toString()
              + name
              + " : "
              + type.toString(),
          e);
    }
    return indy;
  }

  /**
   * Index is encryptedIdx ^ 0x30d0 ^ (key & 0x7fff); the value is computed once per index through
   * the per-thread no-padding cipher and then cached.
   */
  private static int decryptInt(int encryptedIdx, long key) {
    encryptedIdx = (encryptedIdx ^ 0x30d0 ^ (int) (key & 0x7fff));
    if (intCache[encryptedIdx] == null) {
      byte[] keyBytes = new byte[0];
      long encryptedValue = longCache[encryptedIdx];
      byte[] input = new byte[0];
      Long threadId = Thread.currentThread().getId();
      Object[] result = noPadCipherByThread.get(threadId);
      byte[] encrypted;
      try {
        if (result == null) {
          result = new Object[3];
          result[0] = Cipher.getInstance("DES/CBC/NoPadding"); // cipher
          result[1] = SecretKeyFactory.getInstance("DES"); // factory
          result[2] = new IvParameterSpec(new byte[8]); // iv

          noPadCipherByThread.put(threadId, result);
        }

        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        SecretKey shaKey = ((SecretKeyFactory) result[1]).generateSecret(keySpec);
        Cipher cipher = (Cipher) result[0];
        cipher.init(Cipher.DECRYPT_MODE, shaKey, (IvParameterSpec) result[2]);
        encrypted = cipher.doFinal(input);
      } catch (Exception e) {
        throw new RuntimeException("", e);
      }
      // Builds the int from bytes 4 to 7 of the decrypted block, big-endian, so only the low 32
      // bits of the block's value are kept.
      intCache[encryptedIdx] =
          ((encrypted[4] & 0xff) << 24)
              | ((encrypted[5] & 0xff) << 16)
              | ((encrypted[6] & 0xff) << 8)
              | ((encrypted[7] & 0xff));
    }
    return intCache[encryptedIdx];
  }

  /**
   * Int counterpart of linkString: first call decrypts, then the site becomes a constant int that
   * drops its two arguments.
   */
  private static int linkInt(
      MethodHandles.Lookup caller, MutableCallSite indy, String params, Object[] data) {
    int result = decryptInt(((int) data[0]), ((long) data[1]));
    MethodHandle target =
        MethodHandles.dropArguments(
            MethodHandles.constant(int.class, result), 0, new Class[] {int.class, long.class});
    indy.setTarget(target);
    return result;
  }

  /**
   * Same wiring as bootStrapString, with linkInt as the first target and an int return type.
   */
  private static CallSite bootStrapInt(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite indy = new MutableCallSite(type);
    try {
      MethodHandle indyHandle = linkIntHandle();
      MethodHandle collector = indyHandle.asCollector(Object[].class, type.parameterCount());
      MethodHandle binded = MethodHandles.insertArguments(collector, 0, lookup, indy, name);
      MethodHandle cast = MethodHandles.explicitCastArguments(binded, type);
      indy.setTarget(cast);
    } catch (Exception e) {
      throw new RuntimeException(
          new StringBuilder().append("").append(" : ").toString()
              + name
              + " : "
              + type.toString(),
          e);
    }
    return indy;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Cell 0 holds this site's CallSite once made; the first caller runs the string bootstrap, and a
   * LinkageError raised while linking is stored so every later call rethrows it.
   */
  private static String linkedString0(int salt, long flowKey) {
    CallSiteLinkage body = CallSiteLinkage.cells.get(0);
    if (body == null) {
      try {
        body =
            CallSiteLinkage.keep(
                0,
                CallSiteLinkage.site(
                    stringBootstrapHandle(), MethodHandles.lookup(), "",
                    stringSiteType()),
                null);
      } catch (LinkageError e) {
        body = CallSiteLinkage.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the exact (int, long)String type, which the cast to String and the
      // primitive arguments supply.
      return (String) ((java.lang.invoke.CallSite) body.get()).getTarget().invokeExact(salt, flowKey);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  /**
   * Cell 1 caches the bootstrap handle; a reflective failure is turned into a matching
   * LinkageError by failure and stored.
   */
  private static MethodHandle stringBootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            CallSiteLinkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(ItemChunkCheck.class, "", bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
      } catch (LinkageError e) {
        linked = CallSiteLinkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Matches the (Lookup, String, MethodType)CallSite signature of bootStrapString and
   * bootStrapInt.
   */
  private static MethodType bootstrapType() {
    Class[] params = new Class[3];
    params[0] = MethodHandles.Lookup.class;
    params[1] = String.class;
    params[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, params);
  }

  private static MethodType stringSiteType() {
    Class[] params = new Class[2];
    params[0] = int.class;
    params[1] = long.class;
    return MethodType.methodType(String.class, params);
  }

  /**
   * Cell 2 holds this int site; the bootstrap handle itself is shared through cell 3.
   */
  private static int linkedInt1(int salt, long flowKey) {
    CallSiteLinkage body = CallSiteLinkage.cells.get(2);
    if (body == null) {
      try {
        body =
            CallSiteLinkage.keep(
                2,
                CallSiteLinkage.site(
                    intBootstrapHandle(), MethodHandles.lookup(), "",
                    intSiteType()),
                null);
      } catch (LinkageError e) {
        body = CallSiteLinkage.keep(2, null, e);
      }
    }
    try {
      return (int) ((java.lang.invoke.CallSite) body.get()).getTarget().invokeExact(salt, flowKey);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  private static MethodHandle intBootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            CallSiteLinkage.keep(
                3,
                MethodHandles.lookup()
                    .findStatic(ItemChunkCheck.class, "", bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        linked = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(e));
      } catch (LinkageError e) {
        linked = CallSiteLinkage.keep(3, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType intSiteType() {
    Class[] params = new Class[2];
    params[0] = int.class;
    params[1] = long.class;
    return MethodType.methodType(int.class, params);
  }

  /**
   * Its own call site in cell 4, separate from linkedInt1, so each caches the constant for its own
   * salt.
   */
  private static int linkedInt2(int salt, long flowKey) {
    CallSiteLinkage body = CallSiteLinkage.cells.get(4);
    if (body == null) {
      try {
        body =
            CallSiteLinkage.keep(
                4,
                CallSiteLinkage.site(
                    intBootstrapHandle(), MethodHandles.lookup(), "",
                    intSiteType()),
                null);
      } catch (LinkageError e) {
        body = CallSiteLinkage.keep(4, null, e);
      }
    }
    try {
      return (int) ((java.lang.invoke.CallSite) body.get()).getTarget().invokeExact(salt, flowKey);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  /**
   * String site in cell 5, built like linkedString0.
   */
  private static String linkedString3(int salt, long flowKey) {
    CallSiteLinkage body = CallSiteLinkage.cells.get(5);
    if (body == null) {
      try {
        body =
            CallSiteLinkage.keep(
                5,
                CallSiteLinkage.site(
                    stringBootstrapHandle(), MethodHandles.lookup(), "",
                    stringSiteType()),
                null);
      } catch (LinkageError e) {
        body = CallSiteLinkage.keep(5, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) body.get()).getTarget().invokeExact(salt, flowKey);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  /**
   * String site in cell 6.
   */
  private static String linkedString4(int salt, long flowKey) {
    CallSiteLinkage body = CallSiteLinkage.cells.get(6);
    if (body == null) {
      try {
        body =
            CallSiteLinkage.keep(
                6,
                CallSiteLinkage.site(
                    stringBootstrapHandle(), MethodHandles.lookup(), "",
                    stringSiteType()),
                null);
      } catch (LinkageError e) {
        body = CallSiteLinkage.keep(6, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) body.get()).getTarget().invokeExact(salt, flowKey);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  /**
   * String site in cell 7.
   */
  private static String linkedString5(int salt, long flowKey) {
    CallSiteLinkage body = CallSiteLinkage.cells.get(7);
    if (body == null) {
      try {
        body =
            CallSiteLinkage.keep(
                7,
                CallSiteLinkage.site(
                    stringBootstrapHandle(), MethodHandles.lookup(), "",
                    stringSiteType()),
                null);
      } catch (LinkageError e) {
        body = CallSiteLinkage.keep(7, null, e);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) body.get()).getTarget().invokeExact(salt, flowKey);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  /**
   * Cell 8 caches the handle that bootStrapString binds as each string site's first target.
   */
  private static MethodHandle linkStringHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked =
            CallSiteLinkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(ItemChunkCheck.class, "", linkStringType()),
                null);
      } catch (ReflectiveOperationException e) {
        linked = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(e));
      } catch (LinkageError e) {
        linked = CallSiteLinkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Mirrors linkString's parameters; the Object return is cast to String by explicitCastArguments
   * in the bootstrap.
   */
  private static MethodType linkStringType() {
    Class[] paramArr = new Class[4];
    paramArr[0] = MethodHandles.Lookup.class;
    paramArr[1] = MutableCallSite.class;
    paramArr[2] = String.class;
    paramArr[3] = Object[].class;
    return MethodType.methodType(Object.class, paramArr);
  }

  /**
   * Cell 9 caches the handle that bootStrapInt binds as each int site's first target.
   */
  private static MethodHandle linkIntHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
    if (linked == null) {
      try {
        linked =
            CallSiteLinkage.keep(
                9,
                MethodHandles.lookup()
                    .findStatic(ItemChunkCheck.class, "", linkIntType()),
                null);
      } catch (ReflectiveOperationException e) {
        linked = CallSiteLinkage.keep(9, null, CallSiteLinkage.failure(e));
      } catch (LinkageError e) {
        linked = CallSiteLinkage.keep(9, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType linkIntType() {
    Class[] paramArr = new Class[4];
    paramArr[0] = MethodHandles.Lookup.class;
    paramArr[1] = MutableCallSite.class;
    paramArr[2] = String.class;
    paramArr[3] = Object[].class;
    return MethodType.methodType(int.class, paramArr);
  }

  /**
   * Holds either a linked value or the LinkageError from linking it; cells 0 to 9 are assigned to
   * the methods above.
   */
  private static final class CallSiteLinkage {
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object v, LinkageError e) {
      this.value = v;
      this.error = e;
    }

    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>(10);

    /**
     * compareAndSet keeps the first stored entry, so racing threads all end up using the same
     * value or error.
     */
    static CallSiteLinkage keep(int id, Object v, LinkageError e) {
      cells.compareAndSet(id, null, new CallSiteLinkage(v, e));
      return cells.get(id);
    }

    /**
     * Rethrows a stored linking error on every use, as a failed call site keeps failing.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    /**
     * Expects args as {lookup, name, type}; the returned object must be a CallSite whose target
     * type equals the requested type, and non-Error failures become BootstrapMethodError.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        Object r = bootstrap.invokeWithArguments(args);
        if (!(r instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
        if (!((java.lang.invoke.CallSite) r).getTarget().type().equals(args[2]))
          throw new java.lang.invoke.WrongMethodTypeException();
        return r;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap whose first parameter is a Lookup, then converts its result through an
     * identity handle for the type given in args[2].
     */
    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective exception to the LinkageError the JVM would raise, for example
     * NoSuchMethodException to NoSuchMethodError, keeping the cause.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError f = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) f = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) f = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) f = new NoSuchFieldError(e.getMessage());
      f.initCause(e.getCause() == null ? e : e.getCause());
      return f;
    }

    /**
     * Rethrows any Throwable unchanged, the same way sneakyThrow does.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
