/*
 * Screens client tab-completion packets against two configured string lists and denies the ones
 * that match. loadOptions reads a prefix list and a substring list from the plugin configuration,
 * under path names it decrypts at run time. performCheck derives a key and hands the packet to
 * checkCompletion. checkCompletion tests the typed text with anyMatch and, on a match, flags the
 * player with that text. String literals sit DES-encrypted in a static table and are decrypted
 * lazily through method-handle call sites whose linkage is cached in LinkageCell slots, and long
 * keys passed between methods are XORed with constants to pick and decrypt entries.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTabComplete;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang.StringUtils;
import org.bukkit.configuration.file.FileConfiguration;

public class TabCompleteCheck2 extends AbstractCheck<WrapperPlayClientTabComplete> {

  /**
   * Matched case-insensitively against the start of the completion text; null until loadOptions
   * runs, and anyMatch iterates it directly.
   */
  private List<String> prefixes;
  /**
   * Matched case-insensitively anywhere in the completion text, and checked only after no prefix
   * has matched.
   */
  private List<String> substrings;

  public TabCompleteCheck2(ProtocolPlayer player, CheckOptions options) {
    super(player, options);
  }

  @Override
  public void loadOptions() {
    // Both derived keys come from baseKey by XOR, so changing baseKey changes every path and
    // string key in the class.
    long key = baseKey ^ 0x631db95a93dbL;
    long pathKey = key ^ 0x12b60861d41cL;
    FileConfiguration config = getConfig(new Object[0]);
    // The int and long together pick the encrypted slot to decrypt; see decryptString for how the
    // slot is derived.
    String prefixesName = stringSite0(21516, 0x1d5d7fd0ae78987cL ^ key);
    prefixes = config.getStringList(buildPath(new Object[]{pathKey, prefixesName}));
    FileConfiguration config1 = getConfig(new Object[0]);
    String substringsName = stringSite1(26080, 0x52db4af144342992L ^ key);
    substrings = config1.getStringList(buildPath(new Object[]{pathKey, substringsName}));
  }

  /**
   * Expects args as [player, packet, key], a different order from performCheck's own args.
   */
  protected CheckResult checkCompletion(Object[] args) {
    ProtocolPlayer player = (ProtocolPlayer) args[0];
    WrapperPlayClientTabComplete completion = (WrapperPlayClientTabComplete) args[1];
    long key = (Long) args[2];
    key = baseKey ^ key;
    long matchKey = key ^ 0x5df76720ca0L;
    long violationKey = key ^ 0x784b277506f9L;
    boolean enforcing = CheckMode.isEnforcing();
    String text = completion.getText();
    // The lambda captures text, so each list entry is tested against the same completion string.
    boolean blocked = this.anyMatch(new Object[]{this.prefixes,
        (Predicate<String>) value -> StringUtils.startsWithIgnoreCase(text, value), matchKey});

    // the substring list is only consulted when enforcing and no prefix matched
    if (enforcing && !blocked) {
      blocked = this.anyMatch(new Object[]{this.substrings,
          (Predicate<String>) value -> StringUtils.containsIgnoreCase(text, value), matchKey});
    }

    if (!enforcing) {
      return CheckResult.DENY;
    }

    if (blocked) {
      // The flag carries one FlagInfo that pairs a decrypted label with the raw completion text,
      // so the logged violation shows what was typed.
      handleViolation(new Object[]{violationKey, completion,
          new FlagInfo[]{FlagInfo.of(stringSite2(28119, 0x5cc7174e7323e241L ^ key), text)}});
      return CheckResult.DENY;
    }

    CheckResult result = CheckResult.ALLOW;
    if (PacketWrapper.TY() != null) {
      return result;
    }
    CheckMode.setDebugMode(!enforcing);
    return result;
  }

  /**
   * Expects args as [list, predicate, key] and returns true at the first entry the predicate
   * accepts, so order only affects speed; an empty list yields false.
   */
  @SuppressWarnings("unchecked")
  private boolean anyMatch(Object[] args) {
    List<String> list = (List<String>) args[0];
    Predicate<String> predicate = (Predicate<String>) args[1];
    boolean enforcing = CheckMode.isEnforcing();
    for (String s : list) {
      boolean match = predicate.test(s);
      // when not enforcing only the first entry decides
      if (!enforcing) {
        return match;
      }
      if (match) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected CheckResult performCheck(Object[] args) {
    ProtocolPlayer player = (ProtocolPlayer) args[0];
    long key = (Long) args[1];
    Object packet = args[2];
    long completionKey = key ^ 0x2c9cd7dcf458L;
    WrapperPlayClientTabComplete completion = (WrapperPlayClientTabComplete) packet;

    return this.checkCompletion(new Object[]{player, completion, completionKey});
  }

  /**
   * XOR base for every key derived in this class.
   */
  private static final long baseKey;

  /**
   * One cipher, key factory and IV per thread id, because a javax.crypto Cipher instance holds
   * mutable state and must not be shared between threads.
   */
  private static final Map<Long, Object[]> threadCiphers;

  /**
   * Ciphertexts stored as ISO-8859-1 strings, one per slot, decrypted on demand.
   */
  private static final String[] encryptedStrings;

  /**
   * Decryption cache parallel to encryptedStrings; a null entry means the slot has not been
   * decrypted yet.
   */
  private static final String[] decryptedStrings;

  // loads the encrypted string table
  static {
    try {
      baseKey = 24570797142819L;
      threadCiphers = new HashMap<>(13);
      // The table is walked in chunks: the first chunk is 24 chars long, and each later chunk's
      // length is the char just before it, which the offset++ at the top of the loop steps over.
      long key = baseKey ^ 0x2df6b00c8957L;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      // Packs the long big-endian into the DES key, so 0x0102030405060708 becomes bytes 01 through
      // 08.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; ++i) {
        keyBytes[i] = (byte) (key << 8 * i >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero IV for CBC.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      String[] strings = new String[3];
      int count = 0;
      String data = "";
      int length = "".length();
      char chunkLength = '\u0018';
      int offset = -1;
      while (true) {
        offset++;
        String s = decodeModifiedUtf8(cipher.doFinal(data.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
        strings[count++] = s;
        if ((offset += chunkLength) >= length) {
          break;
        }
        chunkLength = data.charAt(offset);
      }
      encryptedStrings = strings;
      decryptedStrings = new String[3];
    } catch (Throwable throwable) {
      // Rethrows the original throwable as is, checked or not, instead of wrapping it.
      throw rethrowUnchecked(throwable);
    }
  }

  /**
   * Decrypts a slot once and caches it, so later calls for the same slot skip the cipher entirely.
   */
  private static String decryptString(int index, long key) {
    try {
      // Example: index 1 with key low 15 bits 0x6C8B gives 1 ^ 0x6C8B ^ 0x6C8A = 0, slot 0.
      int slot = index ^ (int) (key & 32767L) ^ 0x6C8A;
      if (TabCompleteCheck2.decryptedStrings[slot] == null) {
        Object[] objectArray;
        try {
          Long l = Thread.currentThread().getId();
          objectArray = threadCiphers.get(l);
          if (objectArray == null) {
            objectArray = new Object[3];
            objectArray[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
            objectArray[1] = SecretKeyFactory.getInstance("DES");
            objectArray[2] = new IvParameterSpec(new byte[8]);
            threadCiphers.put(l, objectArray);
          }
        } catch (Exception e) {
          throw new RuntimeException("", e);
        }
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; ++i) {
          keyBytes[i] = (byte) (key << 8 * i >>> 56);
        }
        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        SecretKey secret = ((SecretKeyFactory) objectArray[1]).generateSecret(keySpec);
        ((Cipher) objectArray[0]).init(2, secret, (IvParameterSpec) objectArray[2]);
        // ISO-8859-1 maps each char 0 to 255 to exactly one byte, giving back the raw ciphertext
        // bytes.
        byte[] bytes = TabCompleteCheck2.encryptedStrings[slot].getBytes("ISO-8859-1");
        TabCompleteCheck2.decryptedStrings[slot] = decodeModifiedUtf8(((Cipher) objectArray[0]).doFinal(bytes));
      }
      return TabCompleteCheck2.decryptedStrings[slot];
    } catch (Throwable throwable) {
      throw rethrowUnchecked(throwable);
    }
  }

  /**
   * Signature of bootstrapConstant, looked up as a method handle by constantBootstrapHandle.
   */
  private static MethodType constantBootstrapType() {
    return MethodType
        .methodType(
            Object.class, new Class[]
                {
                    MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class
                });
  }

  /**
   * Decrypts from args[0] (Integer index) and args[1] (Long key), then retargets the call site to
   * a constant handle that ignores its int and long arguments, so every later call through that
   * site returns this string without decrypting.
   */
  private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] args) {
    String result = TabCompleteCheck2.decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
    callSite.setTarget(
        MethodHandles.dropArguments(
            MethodHandles.constant(
                String.class, result), 0, new Class[]
                {
                    Integer.TYPE, Long.TYPE
                }));
    return result;
  }

  private static MethodHandle constantBootstrapHandle() {
    // Cell 4 holds either the handle or the linkage error, and a stored error is thrown again on
    // each later call.
    LinkageCell linked = LinkageCell.cells.get(4);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(4, MethodHandles.lookup().findStatic(TabCompleteCheck2.class, "", constantBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = LinkageCell.keep(4, null, LinkageCell.failure(error));
      } catch (LinkageError error) {
        linked = LinkageCell.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Decodes one-byte chars below 0xC0, two-byte 110xxxxx sequences and three-byte 1110xxxx
   * sequences; for example C3 A9 gives (3 << 6) | 0x29 = 0xE9, 'é'. A three-byte lead without two
   * following bytes produces nothing.
   */
  private static String decodeModifiedUtf8(byte[] src) {
    char[] buf = new char[src.length];
    int pos = 0;
    int i = 0;
    while (i < buf.length) {
      int c = 255 & src[i];
      if (c < 192) {
        buf[pos++] = (char) c;
      } else if (c < 224) {
        buf[pos++] = (char) (((char) (c & 31) << 6) | ((char) (src[++i] & 63)));
      } else if (i < buf.length - 2) {
        buf[pos++] = (char) (((char) (c & 15) << 12) | ((char) (src[++i] & 63) << 6) | ((char) (src[++i] & 63)));
      }
      ++i;
    }
    return new String(buf, 0, pos);
  }

  /**
   * Signature of callSiteBootstrap, a standard invokedynamic bootstrap shape.
   */
  private static MethodType callSiteBootstrapType() {
    return MethodType
        .methodType(
            CallSite.class, new Class[]
                {
                    MethodHandles.Lookup.class, String.class, MethodType.class
                });
  }

  /**
   * The site's first target gathers the call's (int, long) into an Object[] and prepends lookup,
   * callSite and name before calling bootstrapConstant; explicitCastArguments turns its Object
   * result into the site's String return.
   */
  private static CallSite callSiteBootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite callSite = new MutableCallSite(type);
    try {
      MethodHandle target = MethodHandles
          .insertArguments(
              TabCompleteCheck2.constantBootstrapHandle().asCollector(
                  Object[].class, type.parameterCount()), 0, lookup, callSite, name);
      target = MethodHandles.explicitCastArguments(target, type);
      callSite.setTarget(target);
    } catch (Exception e) {
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
    return callSite;
  }

  private static MethodHandle callSiteBootstrapHandle() {
    // Cell 1 caches the bootstrap handle shared by all three string sites.
    LinkageCell linked = LinkageCell.cells.get(1);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(TabCompleteCheck2.class, "", callSiteBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
      } catch (LinkageError error) {
        linked = LinkageCell.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Must equal the site target type, because LinkageCell.site rejects a mismatch and invokeExact
   * needs it exactly.
   */
  private static MethodType stringSiteType() {
    return MethodType
        .methodType(
            String.class, new Class[]
                {
                    Integer.TYPE, Long.TYPE
                });
  }

  /**
   * Uses cell 0 for its own call site; after the first call the site returns that first string
   * whatever arguments follow.
   */
  private static String stringSite0(int modValue, long key) {
    LinkageCell linked = LinkageCell.cells.get(0);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(0, LinkageCell.site(TabCompleteCheck2.callSiteBootstrapHandle(), MethodHandles.lookup(), "",
            TabCompleteCheck2.stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(modValue, key);
    } catch (Throwable throwable) {
      throw LinkageCell.pass(throwable);
    }
  }

  /**
   * Same as stringSite0, on cell 2.
   */
  private static String stringSite1(int modValue, long key) {
    LinkageCell linked = LinkageCell.cells.get(2);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(2, LinkageCell.site(TabCompleteCheck2.callSiteBootstrapHandle(), MethodHandles.lookup(), "",
            TabCompleteCheck2.stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(modValue, key);
    } catch (Throwable throwable) {
      throw LinkageCell.pass(throwable);
    }
  }

  /**
   * Same as stringSite0, on cell 3.
   */
  private static String stringSite2(int modValue, long key) {
    LinkageCell linked = LinkageCell.cells.get(3);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(3, LinkageCell.site(TabCompleteCheck2.callSiteBootstrapHandle(), MethodHandles.lookup(), "",
            TabCompleteCheck2.stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(modValue, key);
    } catch (Throwable throwable) {
      throw LinkageCell.pass(throwable);
    }
  }

  /**
   * Holds either a linked value or the LinkageError from linking it, in one of five shared slots
   * numbered 0 to 4.
   */
  private static final class LinkageCell {

    static final AtomicReferenceArray<TabCompleteCheck2.LinkageCell> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static TabCompleteCheck2.LinkageCell keep(
        int key,
        Object value,
        LinkageError error) {
      // compareAndSet lets the first writer win, so a thread that loses a race gets the winner's
      // cell back.
      cells.compareAndSet(key, null, new TabCompleteCheck2.LinkageCell(value, error));
      return cells.get(key);
    }

    Object get() {
      if (this.error != null)
        throw this.error;
      return this.value;
    }

    /**
     * Runs a call-site bootstrap and checks that it returned a CallSite whose target type equals
     * args[2]; Errors pass through, and anything else becomes a BootstrapMethodError.
     */
    static Object site(
        MethodHandle bootstrap,
        Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters and a Lookup first, and casts its result
     * to the class given in args[2].
     */
    static Object constant(
        MethodHandle bootstrap,
        Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError, so a NoSuchMethodException becomes
     * a NoSuchMethodError; a cause that is already a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError)
        return (LinkageError) exception.getCause();
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException)
        error = new IllegalAccessError(exception.getMessage());
      if (exception instanceof NoSuchMethodException)
        error = new NoSuchMethodError(exception.getMessage());
      if (exception instanceof NoSuchFieldException)
        error = new NoSuchFieldError(exception.getMessage());
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    /**
     * The cast to T is erased, so the throwable is thrown unchanged; the return type only lets
     * callers write throw pass(t).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable)
        throws T {
      throw (T) throwable;
    }
  }

  private static RuntimeException unwrap(RuntimeException exception) {
    return exception;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable)
      throws T {
    throw (T) throwable;
  }
}
