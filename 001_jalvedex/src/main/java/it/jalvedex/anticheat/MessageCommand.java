/*
 * A server command that kicks a named online player with either the words typed after the name or
 * a configured default message, and logs the kick; otherwise it replies with a red, prefixed error
 * line. Its text constants sit in a DES-encrypted pool filled by the static initializer. Each
 * stringSiteN links one call site on first use through LinkageCell. The first call on that site
 * decrypts the pool entry with a key built from the seed argument, caches it, and rebinds the site
 * to return that string as a constant. Seeds passed down through execute, dispatchMessage and
 * joinArgs are XORed with the class seed, and their sign picks the branch taken.
 */
package it.jalvedex.anticheat;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MessageCommand extends BaseCommand {

  /**
   * Set to a non-null value in the static initializer; dispatchMessage and joinArgs branch on
   * whether getKey() returns null.
   */
  private static String key;
  /**
   * Class-wide seed; every caller-supplied seed is XORed with it, so derived keys, pool indexes
   * and branch signs depend on both values.
   */
  private static final long seed;
  /**
   * Ciphertext pool of eight entries, one char per byte, indexed by the poolIndex computed in
   * decryptString.
   */
  private static final String[] encryptedStrings;
  /**
   * Parallel to encryptedStrings; an entry stays null until its first lookup decrypts it.
   */
  private static final String[] decryptedCache;
  /**
   * Per-thread cipher material keyed by thread id: a Cipher, a DES key factory and a zero IV.
   */
  private static final Map<Long, Object[]> cipherByThread;

  static {
    try {
      seed = 77102607001327L;
      cipherByThread = new HashMap<>(13);
      setKey("LhorTb");
      // This key only decrypts the pool itself; each pool entry is decrypted later with its own
      // call-site key.
      long key = 77102607001327L ^ 0x15d57ab8385cL;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      // Splits the 64-bit key big-endian into eight bytes: shifting left by i*8 and then unsigned
      // right by 56 keeps byte i, so i = 1 yields bits 55..48.
      keyBytes[0] = (byte)(key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte)(key << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
      cipher.init(
        2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

      // Each chunk is prefixed by its length; the first chunk length is implicit.
      String[] decrypted = new String[8];
      // Running write index into decrypted, carried across both segments.
      int constantSeed = 0;
      String str = "";
      // Each pass skips one length char (offset starts at -1), decrypts chunkSize chars, then
      // reads the next length from the char just after the chunk; for example, a first chunk at
      // 0..39 leaves offset at 40, charAt(40) gives the next size, and the next chunk starts at
      // 41.
      for (int chunkSize = 40, offset = -1, length = str.length(); ; ) {
        offset++;

        String chunk = str.substring(offset, offset + chunkSize);
        // ISO-8859-1 maps each char 0..255 to exactly one byte, so the string carries the raw
        // ciphertext bytes.
        byte[] rawBytes = chunk.getBytes("ISO-8859-1");
        byte[] decryptedBytes = cipher.doFinal(rawBytes);
        String decryptedString = decodeModifiedUtf8(decryptedBytes).intern();
        decrypted[constantSeed++] = decryptedString;

        offset += chunkSize;
        if (offset >= length) { break; }
        chunkSize = str.charAt(offset);

      }

      // The second segment starts with its own implicit chunk size of 32 and keeps appending after
      // the first segment's entries.
      str = "";
      for (int chunkSize = 32, offset = -1, length = str.length(); ; ) {
        offset++;

        String chunk = str.substring(offset, offset + chunkSize);
        byte[] rawBytes = chunk.getBytes("ISO-8859-1");
        byte[] decryptedBytes = cipher.doFinal(rawBytes);
        String decryptedString = decodeModifiedUtf8(decryptedBytes).intern();
        decrypted[constantSeed++] = decryptedString;

        offset += chunkSize;
        if (offset >= length) { break; }
        chunkSize = str.charAt(offset);

      }

      encryptedStrings = decrypted;
      decryptedCache = new String[8];
    } catch (Throwable thrown) {
      // rethrow passes the throwable on unchanged instead of wrapping it.
      throw rethrow(thrown);
    }
  }

  /**
   * Each argument string is decrypted with a key that folds in the caller's seed, so a different
   * seed yields a different key and pool index.
   */
  public MessageCommand(final LpxPluginImpl plugin, final long seed) {
    super(
      plugin, stringSite0(31528, 0x124c8a1b9f858730L ^ (MessageCommand.seed ^ seed)),
      stringSite1(5049, 0x354ff50465496fa3L ^ (MessageCommand.seed ^ seed)),
      stringSite2(3482, 0x67a417c93042f186L ^ (MessageCommand.seed ^ seed)), false,
      stringSite3(6250, 0x517474e92a2d6475L ^ (MessageCommand.seed ^ seed))
    );
  }

  /**
   * Expects params as {Long seed, String[] args}; joins args[2] onward with single spaces and no
   * trailing space, so {"x","Steve","hello","world"} gives "hello world".
   */
  private static String joinArgs(final Object[] params) {
    long seed = (Long) params[0];
    String[] args = (String[]) params[1];
    seed = MessageCommand.seed ^ seed;
    final String prefixKey = getKey();
    StringBuilder message = new StringBuilder();
    if (seed < 0L) {
      // A seed that does not match never finishes.
      for (;;) { }
    }
    // Indexes 0 and 1 are skipped; dispatchMessage treats args[1] as the target name.
    for (int i = 2; i < args.length; i++) {
      // Words are appended only for a positive seed; a zero seed produces separators alone.
      if (seed > 0L) {
        message.append(args[i]);
      }
      // A null key returns right after the first word.
      if (prefixKey == null) {
        return message.toString();
      }
      if (i == args.length - 1) { continue; }
      message.append(" ");
    }
    return message.toString();
  }

  /**
   * Expects params as {LpxPluginImpl, CommandSender, Long seed, String[] args}.
   */
  public static void dispatchMessage(final Object[] params) {
    LpxPluginImpl plugin = (LpxPluginImpl) params[0];
    CommandSender sender = (CommandSender) params[1];
    long seed = (Long) params[2];
    String[] args = (String[]) params[3];
    seed = MessageCommand.seed ^ seed;

    // Passed to joinArgs, which XORs it with the class seed again to recover its own seed.
    long key = seed ^ 0x587d6e927e3fL;
    final String prefixKey = getKey();
    // With fewer than two arguments there is no target name, so the sender gets a red, prefixed
    // error line instead.
    if (prefixKey != null && args.length < 2) {
      sender.sendMessage(
        plugin.getConfigHolder(new Object[0]).getMessages(new Object[0]).getPrefix(new Object[0])
          + ChatColor.RED + stringSite4(16588, 0x768d15af623ac9c3L ^ seed));
      return;
    }

    // Bukkit returns null when no online player has exactly this name.
    Player targetPlayer = Bukkit.getPlayerExact(args[1]);
    // The target receives the reply by default; the sender replaces it when the key is set.
    CommandSender recipient = targetPlayer;
    // When seed is negative, the key string itself is sent as the reply.
    String reply = prefixKey;
    if (seed >= 0L) {
      if (prefixKey != null && targetPlayer != null) {
        // Only a seed of exactly zero reaches here, because the outer branch already requires seed
        // >= 0.
        if (seed <= 0L) {
          joinArgs(args);
          return;
        }

        // More than two arguments means words follow the name; otherwise the configured default
        // message is used.
        String message =
          args.length > 2
          ? joinArgs(new Object[] { key, args })
          : plugin.getConfigHolder(new Object[0]).getMessages(new Object[0]).getDefaultMessage(new Object[0]);

        // The supplier form builds the log text only when INFO is enabled for this logger.
        plugin.getLogger().info(
          () -> {
            // The log strings use a key taken from the class seed alone, so their decryption does
            // not depend on the caller's seed.
            long cipherSeed = MessageCommand.seed ^ 0x128258c50e2aL;
            String targetName = targetPlayer.getName();
            return stringSite5(6100, 0x475fa84c16b1c455L ^ cipherSeed) + targetName + stringSite6(17931, 0x1f409a58c432958dL ^ cipherSeed);
          }
        );
        plugin.kickPlayer(new Object[] { targetPlayer, message });
        return;
      }

      if (prefixKey != null) {
        recipient = sender;
      }
      // Reached when the target is offline; the reply names args[1] as typed.
      reply = plugin.getConfigHolder(new Object[0]).getMessages(new Object[0]).getPrefix(new Object[0])
        + ChatColor.RED + " " + args[1] + stringSite7(15096, 0x5b1af4449a6eb3f1L ^ seed);
    }
    recipient.sendMessage(reply);
  }

  @Override
  public void execute(final Object[] params) {
    // Expects params as {Long seed, CommandSender, String[] args}; the seed is XORed before it
    // reaches dispatchMessage, which XORs it again with the class seed.
    long seed = (Long) params[0];
    CommandSender sender = (CommandSender) params[1];
    String[] args = (String[]) params[2];
    long key = seed ^ 0x18538e9b87d1L;
    LpxPluginImpl plugin = this.context;
    dispatchMessage(new Object[] { plugin, sender, key, args });
  }

  public static void setKey(final String key) { MessageCommand.key = key; }
  public static String getKey() { return key; }

  /**
   * Lead bytes below 0xC0 become one char each; 0xC0..0xDF take 5 bits plus 6 from the next byte,
   * so C3 A9 gives (3<<6)|0x29 = 0xE9; 0xE0 and above take 4+6+6 bits.
   */
  private static String decodeModifiedUtf8(final byte[] bytes) {
    int read = 0, write = 0, length = bytes.length;
    // Each byte yields at most one char, so bytes.length is a safe bound; write counts the chars
    // actually produced.
    char[] out = new char[length];

    while (read < length) {
      int lead = 0xFF & bytes[read++];
      if (lead < 0xC0) { out[write++] = (char)lead; }
      else if (lead < 0xE0) { out[write++] = (char)((char)(lead & 0x1F) << 6 | (char)(bytes[read++] & 0x3F)); }
      else if (read < length - 2) {
        out[write++] = (char)((char)(lead & 0x0F) << 12
          | (char)(bytes[read++] & 0x3F) << 6
          | (char)(bytes[read++] & 0x3F));
      }
    }

    return new String(out, 0, write);
  }

  // Decrypts a pooled string with a key derived from the call site seed and caches the result.
  private static String decryptString(final int index, final long seed) {
    try {
      // Mixes the low 15 bits of the seed into the index; the result must land in 0..7, for
      // example index 0x3b45 with seed low bits 0 gives 7.
      int poolIndex = index ^ (int)(seed & 0x7fff) ^ 0x3b42;
      if (decryptedCache[poolIndex] == null) {
        Object[] material;
        try {
          // Material is kept per thread, since a Cipher carries state between init and doFinal.
          long threadId = Thread.currentThread().getId();
          material = cipherByThread.get(threadId);
          if (material == null) {
            material = new Object[]{
              Cipher.getInstance("DES/CBC/PKCS5Padding"),
              SecretKeyFactory.getInstance("DES"),
              new IvParameterSpec(new byte[8])
            };
            cipherByThread.put(threadId, material);
          }
        } catch (Exception e) {
          throw new RuntimeException("", e);
        }

        // Same big-endian byte split as in the static initializer, applied to the call-site seed.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)(seed >>> 56);
        for (int i = 1; i < 8; i++) { keyBytes[i] = (byte)(seed << i * 8 >>> 56); }
        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        SecretKey key = ((SecretKeyFactory)material[1]).generateSecret(keySpec);
        ((Cipher)material[0]).init(2, key, (IvParameterSpec)material[2]);

        byte[] encryptedBytes = encryptedStrings[poolIndex].getBytes("ISO-8859-1");
        decryptedCache[poolIndex] = decodeModifiedUtf8(((Cipher)material[0]).doFinal(encryptedBytes));
      }

      // Later calls with the same poolIndex return the cached string without decrypting again.
      return decryptedCache[poolIndex];
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Runs as the first target of a string call site, with caller, site and name bound in advance
   * and {Integer index, Long seed} collected into args; it rebinds the site to a constant that
   * ignores its (int, long) arguments, so later calls skip decryption.
   */
  @SuppressWarnings("unused")
  private static Object bootstrapDispatch(
    final Lookup caller, final MutableCallSite cs, final String name, final Object[] args) {

    String value = decryptString(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
    java.lang.invoke.MethodHandle target =
      MethodHandles.dropArguments(
        MethodHandles.constant(String.class, value), 0, new Class[] { int.class, long.class }
      );
    cs.setTarget(target);
    return value;
  }

  /**
   * Creates a (int, long) -> String site whose first target is bootstrapDispatch, adapted so it
   * accepts the site's own arguments.
   */
  private static CallSite bootstrapCallSite(
    final Lookup caller, final String name, final MethodType type) {

    MutableCallSite cs = new MutableCallSite(type);
    try {

      MethodHandle handle = bootstrapDispatchHandle();

      int argumentCount = type.parameterCount();
      // Gathers all of the site's arguments into the single Object[] that bootstrapDispatch
      // expects.
      handle = handle.asCollector(Object[].class, argumentCount);
      handle = MethodHandles.insertArguments(handle, 0, caller, cs, name);
      // Adapts boxing and the Object return type to the site's exact type, so invokeExact in
      // stringSiteN matches.
      handle = MethodHandles.explicitCastArguments(handle, type);
      cs.setTarget(handle);
      return cs;
    } catch (Exception e) {
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
  }

  /**
   * The unchecked cast is erased, so the original throwable escapes as is; the return type lets
   * callers write throw rethrow(e).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    throw (T)thrown;
  }

  /**
   * Links cell 0 once and reuses it; a linkage error is stored and rethrown on every later call.
   */
  private static String stringSite0(final int index, final long seed) {
    LinkageCell linked = LinkageCell.CELLS.get(0);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(0, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(0, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Cell 1 caches the handle of the call-site bootstrap, shared by every stringSiteN.
   */
  private static MethodHandle bootstrapCallSiteHandle() {
    LinkageCell linked = LinkageCell.CELLS.get(1);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(MessageCommand.class, "", bootstrapCallSiteType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflection failures are stored as the matching LinkageError.
        linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
      } catch (LinkageError error) {
        linked = LinkageCell.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapCallSiteType() {
    MethodType mt = MethodType.methodType(CallSite.class, new Class[] { Lookup.class, String.class, MethodType.class });
    return mt;
  }

  /**
   * Must stay (int, long) -> String, since LinkageCell.site compares the built target against this
   * type.
   */
  private static MethodType stringSiteType() {
    MethodType mt = MethodType.methodType(String.class, new Class[] { int.class, long.class });
    return mt;
  }

  /**
   * Same as stringSite0, using cell 2.
   */
  private static String stringSite1(final int index, final long seed) {
    LinkageCell linked = LinkageCell.CELLS.get(2);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(2, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(2, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Same as stringSite0, using cell 3.
   */
  private static String stringSite2(final int index, final long seed) {
    LinkageCell linked = LinkageCell.CELLS.get(3);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(3, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(3, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Same as stringSite0, using cell 4.
   */
  private static String stringSite3(final int index, final long seed) {
    LinkageCell linked = LinkageCell.CELLS.get(4);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(4, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(4, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Same as stringSite0, using cell 5.
   */
  private static String stringSite4(final int index, final long seed) {
    LinkageCell linked = LinkageCell.CELLS.get(5);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(5, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(5, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Same as stringSite0, using cell 6.
   */
  private static String stringSite5(final int index, final long seed) {
    LinkageCell linked = LinkageCell.CELLS.get(6);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(6, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(6, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Same as stringSite0, using cell 7.
   */
  private static String stringSite6(final int index, final long seed) {
    LinkageCell linked = LinkageCell.CELLS.get(7);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(7, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(7, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Same as stringSite0, using cell 8.
   */
  private static String stringSite7(final int index, final long seed) {
    LinkageCell linked = LinkageCell.CELLS.get(8);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(8, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = LinkageCell.keep(8, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }

  /**
   * Cell 9 caches the bootstrapDispatch handle used by bootstrapCallSite.
   */
  private static MethodHandle bootstrapDispatchHandle() {
    LinkageCell linked = LinkageCell.CELLS.get(9);
    if (linked == null) {
      try {
        linked = LinkageCell.keep(9, MethodHandles.lookup().findStatic(MessageCommand.class, "", bootstrapDispatchType()), null);
      } catch (ReflectiveOperationException error) {
        linked = LinkageCell.keep(9, null, LinkageCell.failure(error));
      } catch (LinkageError error) {
        linked = LinkageCell.keep(9, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  /**
   * Must match bootstrapDispatch's parameters, including the leading Lookup and MutableCallSite
   * that bootstrapCallSite binds.
   */
  private static MethodType bootstrapDispatchType() {
    MethodType mt =
      MethodType.methodType(Object.class, new Class[] {
        Lookup.class, MutableCallSite.class, String.class, Object[].class });
    return mt;
  }

  // Holds each lazily linked handle or call site, or the error raised while linking it.
  private static final class LinkageCell {
    /**
     * Ten slots: 0 and 2..8 hold call sites, 1 and 9 hold method handles.
     */
    static final AtomicReferenceArray<LinkageCell> CELLS = new AtomicReferenceArray<>(10);
    final Object value;
    final LinkageError error;

    LinkageCell(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static LinkageCell keep(
      final int index, final Object value, final LinkageError error) {

      // The first thread to store wins; others get the stored cell back, so every thread uses the
      // same value or error.
      CELLS.compareAndSet(index, null, new LinkageCell(value, error));
      return CELLS.get(index);
    }

    Object get() {
      // A stored error is thrown again on every access rather than retrying the link.
      if (error != null) { throw error; }
      return value;
    }

    /**
     * args are {lookup, name, type}; the result must be a CallSite whose target type equals the
     * requested type.
     */
    static Object site(final MethodHandle bootstrap, final Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) { throw new ClassCastException(); }
        MethodType expected = (MethodType)args[2];
        if (!((CallSite)result).getTarget().type().equals(expected)) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static Object constant(
      final MethodHandle bootstrap, final Object... args) {

      try {
        // Accepts only a bootstrap taking at least two parameters with a Lookup first; the result
        // is converted to the class in args[2].
        if (
          bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != Lookup.class
        ) { throw new BootstrapMethodError(); }
        return
          MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * A LinkageError cause is returned as is; otherwise the exception becomes the matching
     * LinkageError subtype.
     */
    static LinkageError failure(final ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError)error.getCause();
      }
      // The default when none of the following checks match.
      LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        linkage = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        linkage = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        linkage = new NoSuchFieldError(error.getMessage());
      }
      // Keeps the underlying cause, or the exception itself when it has none.
      linkage.initCause(error.getCause() == null ? error : error.getCause());
      return linkage;
    }

    /**
     * Same unchecked rethrow trick as MessageCommand.rethrow.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
      throw (T)error;
    }
  }

}
