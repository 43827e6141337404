/*
 * Converts block positions to and from JSON strings for Gson, reading with Pos.fromString and
 * writing with asString. Text for parse-error messages is held as DES ciphertext. The static
 * initializer decrypts a table of it when the class loads. Message lookups go through call sites
 * that decrypt one entry on first use, cache it, and then rebind to a constant. LinkCell slots
 * hold lazily built handles and sites shared by all threads, while each thread keeps its own
 * Cipher objects keyed by thread id.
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
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import it.jalvedex.lpx.lib.kyori.adventure.text.BlockNBTComponent;

final class PositionTypeAdapter extends TypeAdapter<BlockNBTComponent.Pos> {
  /**
   * nullSafe wraps the adapter so JSON null reads as a null Pos and a null Pos writes JSON null,
   * so read and write never receive null themselves.
   */
  static final TypeAdapter<BlockNBTComponent.Pos> adapter;
  
  /**
   * Base value that is XORed with per-method constants to form the long seeds passed to
   * decryption.
   */
  private static final long key;
  
  private static final String[] cipherTexts;
  
  /**
   * Filled lazily with plaintext, one entry per cipherTexts slot, so each slot is decrypted on
   * first request and reused afterwards.
   */
  private static final String[] decryptedCache;
  
  /**
   * Maps a thread id to an array of {Cipher, SecretKeyFactory, IV}, so each thread reuses its own
   * Cipher, which holds state between init and doFinal.
   */
  private static final Map threadCiphers;
  
  static {
    try {
      key = 107210529813249L;
      threadCiphers = new HashMap(13);
      long seed = key ^ 0x2FC8AB45091FL;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyArray = new byte[8];
      // The 64-bit seed is split big-endian into the 8-byte DES key: byte i is the seed shifted
      // left by 8*i, keeping the top 8 bits, e.g. seed 0x0102030405060708 gives key bytes
      // 01,02,...,08.
      keyArray[0] = (byte)(int)(seed >>> 56L);
      for (int keyIndex = 1; keyIndex < 8; keyIndex++)
        keyArray[keyIndex] = (byte)(int)(seed << keyIndex * 8 >>> 56L); 
      // Mode 2 is Cipher.DECRYPT_MODE, using CBC with a fixed IV of eight zero bytes.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyArray)), new IvParameterSpec(new byte[8]));
      String[] decrypted = new String[2];
      int count = 0;
      String encodedText = "";
      int textLength = "".length();
      char blockSize = '(';
      int pos = -1;
      // Each block is prefixed by the length of the next one
      while (true) {
        // Steps over the length char, or from -1 to 0 on the first pass, whose block length is
        // preset.
        pos++;
        // ISO-8859-1 turns each char into one byte with the same value, so the ciphertext bytes
        // stored in the string come back exactly.
        String ciphered = decodeModifiedUtf8(cipher.doFinal(encodedText.substring(pos, pos + blockSize).getBytes("ISO-8859-1"))).intern();
        decrypted[count++] = ciphered;
        // Moves past the block just decrypted and stops at the end of the text.
        if ((pos += blockSize) >= textLength)
          break; 
        blockSize = encodedText.charAt(pos);
      } 
      cipherTexts = decrypted;
      decryptedCache = new String[2];
      // Created last, so the adapter only exists once decryption setup has succeeded.
      adapter = new PositionTypeAdapter().nullSafe();
    } catch (Throwable thrown) {
      // Any throwable is rethrown unchanged, and the JVM wraps a non-Error in
      // ExceptionInInitializerError.
      throw rethrow(thrown);
    } 
  }
  
  /**
   * The generic cast lets a checked Throwable be thrown without declaring it. The RuntimeException
   * return type lets callers write "throw rethrow(t)", but the method never returns.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
  
  /**
   * Returns the text for (index, seed) through the call site cached in LinkCell slot 0 and builds
   * it on first use. A LinkageError raised while building it is stored and thrown again by
   * cell.get on every later call.
   */
  private static String messagePrefix(int index, long seed) {
    LinkCell cell = LinkCell.cells.get(0);
    if (cell == null)
      try {
        // keep installs only into an empty slot, so racing threads all end up using whichever cell
        // was stored first.
        cell = LinkCell.keep(0, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        cell = LinkCell.keep(0, null, error);
      }  
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw LinkCell.pass(thrown);
    } 
  }
  
  /**
   * Works like messagePrefix but uses its own call site in slot 2, so that site is rebound to its
   * own constant.
   */
  private static String messageSuffix(int index, long seed) {
    LinkCell cell = LinkCell.cells.get(2);
    if (cell == null)
      try {
        cell = LinkCell.keep(2, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
        cell = LinkCell.keep(2, null, error);
      }  
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable thrown) {
      throw LinkCell.pass(thrown);
    } 
  }
  
  /**
   * Decodes modified UTF-8 according to the leading byte: below 0xC0 it takes one byte, below 0xE0
   * two bytes (5+6 bits), and otherwise three bytes (4+6+6 bits) when two more follow. For
   * example, 0xC3 0xA9 gives (3<<6)|0x29 = 0xE9. chars is sized to the byte count as an upper
   * bound, and count trims it.
   */
  private static String decodeModifiedUtf8(byte[] bytes) {
    int count = 0;
    char[] chars = new char[bytes.length];
    int length = chars.length;
    for (int index = 0; index < length; index++) {
      int value;
      if ((value = 0xFF & bytes[index]) < 192) {
        chars[count++] = (char)value;
      } else if (value < 224) {
        chars[count++] = (char)(((char)(value & 0x1F) << '\006') | bytes[++index] & 0x3F);
      } else if (index < length - 2) {
        chars[count++] = (char)(((char)(value & 0xF) << '\f') | (char)(bytes[++index] & 0x3F) << '\006' | bytes[++index] & 0x3F);
      } 
    } 
    return new String(chars, 0, count);
  }
  
  private static String decryptString(int index, long seed) {
    try {
      // The slot comes from the index, the low 15 bits of the seed and a constant. With two-entry
      // tables, any pair that maps outside 0..1 throws ArrayIndexOutOfBoundsException, which is
      // rethrown.
      int slot = index ^ (int)(seed & 0x7FFFL) ^ 0x43C1;
      if (decryptedCache[slot] == null) {
        Object[] ciphers;
        try {
          Long threadId = Thread.currentThread().getId();
          ciphers = (Object[])threadCiphers.get(threadId);
          if (ciphers == null) {
            ciphers = new Object[3];
            ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
            ciphers[1] = SecretKeyFactory.getInstance("DES");
            ciphers[2] = new IvParameterSpec(new byte[8]);
            threadCiphers.put(threadId, ciphers);
          } 
        } catch (Exception ex) {
          throw new RuntimeException("", ex);
        } 
        // The key is derived from the seed argument in the same big-endian way as in the static
        // initializer.
        byte[] keyArray = new byte[8];
        keyArray[0] = (byte)(int)(seed >>> 56L);
        for (int keyIndex = 1; keyIndex < 8; keyIndex++)
          keyArray[keyIndex] = (byte)(int)(seed << keyIndex * 8 >>> 56L); 
        DESKeySpec keySpec = new DESKeySpec(keyArray);
        SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(keySpec);
        ((Cipher)ciphers[0]).init(2, secretKey, (IvParameterSpec)ciphers[2]);
        byte[] encodedText = cipherTexts[slot].getBytes("ISO-8859-1");
        // The plaintext is cached so later calls for this slot skip DES.
        decryptedCache[slot] = decodeModifiedUtf8(((Cipher)ciphers[0]).doFinal(encodedText));
      } 
      return decryptedCache[slot];
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    } 
  }
  
  /**
   * A lock-free holder, set once, for either a value or a linkage failure. Slots 0 and 2 hold the
   * message call sites, slot 1 the string bootstrap handle and slot 3 the constant resolver
   * handle.
   */
  private static final class LinkCell {
    static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(4);
    
    final Object value;
    
    final LinkageError error;
    
    LinkCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static LinkCell keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps the first cell stored, so a losing writer's cell is discarded and the
      // winner is returned.
      cells.compareAndSet(cell, null, new LinkCell(value, error));
      return cells.get(cell);
    }
    
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
    
    /**
     * Invokes the bootstrap with (lookup, name, type) and requires a CallSite whose target type
     * equals arguments[2]. Errors pass through, and other failures are wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootMethod, Object... arguments) {
      try {
        Object site = bootMethod.invokeWithArguments(arguments);
        if (!(site instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)site).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException(); 
        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      } 
    }
    
    /**
     * Requires a bootstrap with at least two parameters and Lookup first, then casts its result to
     * the class in arguments[2] through an identity handle.
     */
    static Object constant(MethodHandle bootMethod, Object... arguments) {
      try {
        if (bootMethod.type().parameterCount() < 2 || bootMethod.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class)arguments[2]).invoke(bootMethod.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      } 
    }
    
    /**
     * Maps IllegalAccessException to IllegalAccessError, NoSuchMethodException to
     * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
     * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError)thrown.getCause(); 
      LinkageError linkageError = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        linkageError = new IllegalAccessError(thrown.getMessage()); 
      if (thrown instanceof NoSuchMethodException)
        linkageError = new NoSuchMethodError(thrown.getMessage()); 
      if (thrown instanceof NoSuchFieldException)
        linkageError = new NoSuchFieldError(thrown.getMessage()); 
      linkageError.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
      return linkageError;
    }
  }
  
  /**
   * Runs on a site's first call: it decrypts the text for the (int, long) pair in methodCall, then
   * retargets the site to a constant that ignores both arguments, so later calls skip decryption.
   */
  private static Object resolveConstant(MethodHandles.Lookup handle, MutableCallSite mutableCallSite, String str, Object[] methodCall) {
    String decrypted = decryptString(((Integer)methodCall[0]).intValue(), ((Long)methodCall[1]).longValue());
    mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, decrypted), 0, new Class[] { int.class, long.class }));
    return decrypted;
  }
  
  private static CallSite bootstrapCallSite(MethodHandles.Lookup handle, String str, MethodType callSite) {
    MutableCallSite mutableCallSite = new MutableCallSite(callSite);
    try {
      // asCollector gathers the site's arguments into an Object[], and insertArguments binds the
      // lookup, the site and the name in front of them. explicitCastArguments then casts the
      // Object result to the site's String type.
      mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(constantBootstrap().asCollector(Object[].class, callSite.parameterCount()), 0, new Object[] { handle, mutableCallSite, str }), callSite));
      return mutableCallSite;
    } catch (Exception ex) {
      throw new RuntimeException("" + " : " + str + " : " + callSite.toString(), ex);
    } 
  }
  
  private static MethodHandle constantBootstrap() {
    LinkCell cell = LinkCell.cells.get(3);
    if (cell == null)
      try {
        cell = LinkCell.keep(3, MethodHandles.lookup().findStatic(PositionTypeAdapter.class, "", constantType()), null);
      } catch (ReflectiveOperationException error) {
        cell = LinkCell.keep(3, null, LinkCell.failure(error));
      } catch (LinkageError error) {
        cell = LinkCell.keep(3, null, error);
      }  
    return (MethodHandle)cell.get();
  }
  
  private static MethodType constantType() {
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
  }
  
  private static MethodType stringSiteType() {
    return MethodType.methodType(String.class, new Class[] { int.class, long.class });
  }
  
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  private static MethodHandle stringBootstrap() {
    LinkCell cell = LinkCell.cells.get(1);
    if (cell == null)
      try {
        cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(PositionTypeAdapter.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        cell = LinkCell.keep(1, null, LinkCell.failure(error));
      } catch (LinkageError error) {
        cell = LinkCell.keep(1, null, error);
      }  
    return (MethodHandle)cell.get();
  }
  
  private PositionTypeAdapter() {}
  
  @Override
  public BlockNBTComponent.Pos read(JsonReader in) throws IOException {
    // Local key from which the seeds for both message lookups are derived.
    long key = PositionTypeAdapter.key ^ 0x26D762FA0337L;
    String string = in.nextString();
    try {
      return BlockNBTComponent.Pos.fromString(string);
    } catch (IllegalArgumentException ex) {
      // Builds the message from the decrypted prefix, the raw input and the decrypted suffix.
      throw new JsonParseException(messagePrefix(27612, 0x37613F66082982BL ^ key) + string + messageSuffix(9527, 0x4F7B51F6E3BE56C1L ^ key));
    } 
  }
  
  @Override
  public void write(JsonWriter out, BlockNBTComponent.Pos value) throws IOException {
    out.value(value.asString());
  }
}
