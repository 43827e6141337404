/*
 * Reads loose JSON scalars from a Gson JsonReader and tests elements for emptiness. The two
 * readers throw JsonParseException with a message built from a prefix string and a suffix string,
 * each fetched through its own lazily linked call site. Those strings come from an encrypted table
 * that the static initializer fills, so it must finish before any message lookup runs. Each lookup
 * decrypts one entry with DES/CBC under a key derived from the class constant key and the caller's
 * XOR mask, and caches the result by table index. CallSiteLinkage keeps the call sites and method
 * handles in one shared six-slot atomic array, so each slot is linked at most once and a stored
 * linkage failure is rethrown on every later use.
 */
package it.jalvedex.check;

import java.io.IOException;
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

import org.jetbrains.annotations.Nullable;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

/**
 * Static-only holder; the private constructor blocks instances.
 */
final class JsonHelper {
  private JsonHelper() {}

  /**
   * True for Java null, JSON null, an array with no items or an object with no members;
   * primitives, including an empty string, count as non-empty.
   */
  static boolean isNullOrEmpty(@Nullable final JsonElement element) {
    {
      return element == null
          || element.isJsonNull()
          || element.isJsonArray() && element.getAsJsonArray().size() == 0
          || element.isJsonObject() && element.getAsJsonObject().entrySet().isEmpty();
    }
  }

  /**
   * Accepts a native boolean, or a string or number parsed with Boolean.parseBoolean, which is
   * true only for the text "true" in any case. Any other token, for example BEGIN_OBJECT, throws
   * without being consumed.
   */
  static boolean readBoolean(final JsonReader in) throws IOException {
    {
      // Each message lookup XORs its own constant with this per-method mask to form the DES key
      // handed to decryption.
      final long messageKey = key ^ 0x3314112c6492L;
      final JsonToken token = in.peek();
      if (token == JsonToken.BOOLEAN) {
        return in.nextBoolean();
      } else if (token == JsonToken.STRING) {
        return Boolean.parseBoolean(in.nextString());
      } else if (token == JsonToken.NUMBER) {
        // nextString on a NUMBER token gives its literal text, such as "1" or "0.5", and
        // parseBoolean never accepts numeric text, so this branch always returns false.
        return Boolean.parseBoolean(in.nextString());
      }
      // The message is the token name placed between a prefix and a suffix; the int picks the
      // table entry and the long becomes the decryption key.
      throw new JsonParseException(readBooleanPrefix(7874, 0x58abde72bcf8b617L ^ messageKey) + token + readBooleanSuffix(23285, 0x2232bd9a35db7223L ^ messageKey));
    }
  }

  /**
   * Numbers come back as their literal text and booleans as "true" or "false"; null, arrays and
   * objects throw.
   */
  static String readString(final JsonReader in) throws IOException {
    {
      final long messageKey = key ^ 0x4f59a76880fcL;
      final JsonToken token = in.peek();
      if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
        return in.nextString();
      } else if (token == JsonToken.BOOLEAN) {
        return String.valueOf(in.nextBoolean());
      }
      throw new JsonParseException(readStringPrefix(14380, 0x1ced2e8962d97495L ^ messageKey) + token + readStringSuffix(13357, 0x591ad0ed5508f897L ^ messageKey));
    }
  }

  /**
   * Every derived key in this class is this value XOR a constant, so changing it changes all
   * decryption keys.
   */
  private static final long key = 101109460191418L;

  /**
   * Maps a thread id to that thread's Cipher, key factory and IV, because a Cipher holds state
   * between init and doFinal.
   */
  private static final Map cipherByThread = new HashMap(13);

  // Decodes modified UTF-8 bytes into a string.
  private static String decodeBytes(byte[] utf) {
    // a counts the chars written; the result can be shorter than the input because a multi-byte
    // sequence becomes one char.
    int a = 0;
    int length;
    char[] res = new char[length = utf.length];
    for (int i = 0; i < length; i++) {
      int k;
      // Bytes below 0xC0 copy through as one char; 0xC0 to 0xDF start a pair, so 0xC3 0xA9 gives
      // (3<<6)|0x29 = 0xE9.
      if ((k = 0xff & utf[i]) < 192) {
        res[a++] = (char) k;
      } else if (k < 224) {
        char c = (char) ((char) (k & 0x1f) << 6);
        i++;
        res[a++] = (char) (c | (char) (utf[i] & 0x3f));
      } else if (i < length - 2) {
        char c = (char) ((char) (k & 0xf) << 12);
        i++;
        char c1 = (char) (c | (char) (utf[i] & 0x3f) << 6);
        i++;
        res[a++] = (char) (c1 | (char) (utf[i] & 0x3f));
      }
    }
    return new String(res, 0, a);
  }

  /**
   * Encrypted table entries, assigned once by the static initializer and indexed by the unmasked
   * index.
   */
  private static final String[] strings;

  /**
   * Decrypted strings by table index, filled lazily by decryptString.
   */
  private static final String[] cache;

  static {
    try {
      // The eight bytes of derived, most significant first, form the DES key material.
      final long derived = key ^ 0x78e50b67117fL;
      final Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
      final SecretKey keyObj = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(new byte[]{(byte)(int)(derived >>> 56), (byte)(int)(derived << 8 >>> 56),(byte)(int)(derived << 16 >>> 56), (byte)(int)(derived << 24 >>> 56), (byte)(int)(derived << 32 >>> 56), (byte)(int)(derived << 40 >>> 56), (byte)(int)(derived << 48 >>> 56), (byte)(int)(derived << 56 >>> 56)}));
      // Mode 2 is Cipher.DECRYPT_MODE.
      c.init(2, keyObj, new IvParameterSpec(new byte[8]));
      // The encrypted table is read in chunks; each chunk's length is stored in the char before it.
      String[] decrypted = new String[4];
      // index is the next free slot in decrypted, pos points at the current length char, and phase
      // tells the first source string (-1) from the second (0).
      int index = 0;
      String all = "";
      int len = "".length();
      char chunk = '@';
      int pos = -1;
      outer:
      while (true) {
        pos++;
        String cur = all.substring(pos, pos + chunk);
        int phase = -1;
        while (true) {
          // ISO-8859-1 turns each char 0 to 255 into exactly one byte, so the ciphertext survives
          // being stored in a String.
          String plain = decodeBytes(c.doFinal(cur.getBytes("ISO-8859-1"))).intern();
          switch (phase) {
            case 0:
              decrypted[index++] = plain;
              if ((pos += chunk) < len) {
                chunk = all.charAt(pos);
                break;
              }
              // The fields are assigned only here, after the second source string is consumed,
              // with a four-slot cache to match the table.
              strings = decrypted;
              cache = new String[4];
              break outer;
            default:
              decrypted[index++] = plain;
              if ((pos += chunk) < len) {
                chunk = all.charAt(pos);
                continue outer;
              }
              // When the first source string runs out, decoding moves to a second one whose first
              // chunk length is fixed instead of read from the text.
              all = "";
              len = "".length();
              chunk = 'H';
              pos = -1;
              break;
          }
          pos++;
          cur = all.substring(pos, pos + chunk);
          phase = 0;
        }
      }
    } catch (Throwable t) {
      // rethrow lets checked exceptions leave the initializer without being wrapped.
      throw rethrow(t);
    }
  }

  private static String decryptString(int i, long key) {
    try {
      // The caller's index is unmasked with the low 15 bits of key and 1278; for example, i = 1279
      // with those bits zero gives 1279 ^ 1278 = 1.
      i = i ^ (int)(key & 32767L) ^ 1278;
      // Only the first call for an index decrypts; two threads racing here both decrypt and store
      // equal strings.
      if (cache[i] == null) {
        Object[] e;
        try {
          Long l = Thread.currentThread().getId();
          e = (Object[]) cipherByThread.get(l);
          if (e == null) {
            e = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
            cipherByThread.put(l, e);
          }
        } catch (Exception ex) {
          throw new RuntimeException("", ex);
        }
        ((Cipher)e[0]).init(2, ((SecretKeyFactory)e[1]).generateSecret(new DESKeySpec(new byte[]{(byte)(int)(key >>> 56), (byte)(int)(key << 8 >>> 56),(byte)(int)(key << 16 >>> 56), (byte)(int)(key << 24 >>> 56), (byte)(int)(key << 32 >>> 56), (byte)(int)(key << 40 >>> 56), (byte)(int)(key << 48 >>> 56), (byte)(int)(key << 56 >>> 56)})), (IvParameterSpec)e[2]);
        cache[i] = decodeBytes(((Cipher)e[0]).doFinal(strings[i].getBytes("ISO-8859-1")));
      }
      return cache[i];
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Decrypts once, then retargets the call site to a constant handle that ignores its int and long
   * arguments, so later calls skip decryption.
   */
  private static Object constantBootstrap(MethodHandles.Lookup caller,
      MutableCallSite callSite, String name,
      Object[] callSiteArgumentValues) {
    String value = decryptString(((Integer) callSiteArgumentValues[0]).intValue(), ((Long) callSiteArgumentValues[1]).longValue());
    MethodHandle methodHandle = MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class);
    callSite.setTarget(methodHandle);
    return value;
  }

  /**
   * Returns its argument unchanged.
   */
  private static Exception passThrough(Exception t) {
    return t;
  }

  /**
   * The first target collects the call's arguments into an Object[] and passes them, after the
   * lookup, site and name, to the constant bootstrap; explicitCastArguments fits its Object result
   * to the site type. The first invocation therefore runs constantBootstrap, which replaces this
   * target.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup,
      String name, MethodType type) {
    MutableCallSite callSite = new MutableCallSite(type);
    try {
      callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(constantBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite,name), type));
      return callSite;
    } catch (Exception e) {
      throw new RuntimeException(new StringBuilder().append("")
          .append("").append(name).append("").append(type.toString()).toString(), e);
    }
  }

  /**
   * The unchecked cast to T lets any Throwable, checked or not, leave unchanged; callers write
   * throw rethrow(t) so the compiler sees the path end.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
    throw (T)e;
  }

  private static String readBooleanPrefix(int index, long key) {
    // Slot 0 holds this message's call site, built on first use; a LinkageError is stored so later
    // calls rethrow it instead of retrying.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
    if (linkage == null) try {
      linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      linkage = CallSiteLinkage.keep(0, null, error);
    }
    try {
      // invokeExact needs the static types (int, long)String to match the site type exactly, hence
      // the String cast and primitive arguments.
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the handle to the site bootstrap; reflective failures become the matching
    // LinkageError through failure.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
    if (linkage == null) try {
      linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(JsonHelper.class, "", bootstrapType()), null);
    } catch (ReflectiveOperationException failure) {
      linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
    } catch (LinkageError error) {
      linkage = CallSiteLinkage.keep(1, null, error);
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, args);
  }

  /**
   * Type shared by every message site, the same as constantBootstrap's constant handle after
   * dropArguments adds int and long.
   */
  private static MethodType stringSiteType() {
    Class<?>[] args = {int.class, long.class};
    return MethodType.methodType(String.class, args);
  }

  private static String readBooleanSuffix(int index, long key) {
    // Same pattern as readBooleanPrefix, using slot 2.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
    if (linkage == null) try {
      linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      linkage = CallSiteLinkage.keep(2, null, error);
    }
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  private static String readStringPrefix(int index, long key) {
    // Same pattern, using slot 3.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
    if (linkage == null) try {
      linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      linkage = CallSiteLinkage.keep(3, null, error);
    }
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  private static String readStringSuffix(int index, long key) {
    // Same pattern, using slot 4.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
    if (linkage == null) try {
      linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
    } catch (LinkageError error) {
      linkage = CallSiteLinkage.keep(4, null, error);
    }
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  private static MethodHandle constantBootstrapHandle() {
    // Slot 5 caches the handle to constantBootstrap, typed by constantBootstrapType.
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
    if (linkage == null) try {
      linkage = CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(JsonHelper.class, "", constantBootstrapType()), null);
    } catch (ReflectiveOperationException failure) {
      linkage = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(failure));
    } catch (LinkageError error) {
      linkage = CallSiteLinkage.keep(5, null, error);
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType constantBootstrapType() {
    Class<?>[] args = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
    return MethodType.methodType(Object.class, args);
  }

  /**
   * Immutable result of one linkage attempt: a linked value, or the error to rethrow.
   */
  private static final class CallSiteLinkage {
    final Object value;

    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
      // compareAndSet installs only into an empty slot, so when threads race the first stored
      // result wins and every caller reads back that same instance.
      cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
      return cells.get(slot);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle handle, Object... args) {
      try {
        // The result must be a CallSite whose target type equals args[2], the requested type;
        // Errors pass through, other throwables become BootstrapMethodError.
        final Object site = handle.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle handle, Object... args) {
      try {
        // The handle needs at least two parameters with a Lookup first; the identity handle for
        // args[2] then casts the result to that class and fails if it doesn't fit.
        if (handle.type().parameterCount() < 2 || handle.type()
            .parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as is; otherwise, for example, NoSuchMethodException
      // becomes NoSuchMethodError with the same message, caused by the original cause or by the
      // exception itself.
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
      error.initCause(e.getCause() == null ? (Throwable) e : e.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }

    /**
     * Slots 0, 2, 3 and 4 hold message call sites; slots 1 and 5 hold bootstrap handles.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(6);
  }
}
