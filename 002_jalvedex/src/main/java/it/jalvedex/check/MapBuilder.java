/*
 * Collects option values into an identity-keyed map and hands them to an ImmutableMap on build,
 * returning the shared ImmutableMap.EMPTY when nothing was added. The null-check and error
 * messages are fetched at run time. Each stringSiteN call links a cached call site through
 * CallLinkage, and that site's first target asks decryptString for a DES-decrypted text cached by
 * index, then rebinds itself to a constant. The static initializer must finish first, since it
 * sets seed, strings and cache, which decryptString reads.
 */
package it.jalvedex.check;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;

final class MapBuilder implements ValueBuilder {

    /**
     * Keyed by identity, so two equal but distinct Option2 instances stay separate entries, while
     * putting the same instance twice keeps only the later value.
     */
    private final IdentityHashMap<Option2<?>, Object> entries = new IdentityHashMap<>();

    @NotNull
    @Override
    public OptionState build() {

        // An empty builder yields the shared EMPTY constant rather than a new instance.
        return entries.isEmpty() ? ImmutableMap.EMPTY : new ImmutableMap(entries);
    }

    @Override
    @NotNull
    public <V> ValueBuilder value(@NotNull final Option2<V> key, @NotNull final V value) {

        // keyBase mixes the class seed with a per-method constant, and each message lookup xors
        // its own constant with it to form the key passed to its string site.
        long keyBase = seed ^ 0x4e6c05e8c297L;
        // Both message texts are computed before requireNonNull runs, on every call and not only
        // when a null is found; the builder is returned for chaining.
        entries.put(Objects.requireNonNull(key, stringSite0(4069, 0x8be96e33a0cc800L ^ keyBase)), Objects.requireNonNull(value, stringSite1(24904, 0x6d9b2bcc8d526afL ^ keyBase)));

        return this;
    }

    @Override
    @NotNull
    @SuppressWarnings("unchecked")
    public ValueBuilder values(@NotNull final OptionState source) {

        long keyBase = seed ^ 0x39ee6b8bc83dL;
        // with a zero flag the direct ImmutableMap path is skipped and no branch returns
        int flag = FlowFlag.get();
        // Only ImmutableMap sources are merged; putAll lets source entries overwrite existing ones
        // held under the same key instance.
        boolean matched = source instanceof ImmutableMap;
        if (flag != 0) {
            if (matched) {
                entries.putAll(((ImmutableMap) source).values);
                return this;
            }
            matched = source instanceof ImmutableMap;
        }
        if (matched) {
            entries.putAll(((ImmutableMap) source).values);
            if (flag != 0)
                return this;
        }
        // Any source that is not an ImmutableMap ends here, with its string form placed between
        // two looked-up message parts.
        throw new IllegalArgumentException(stringSite2(5441, 0x765bbc45c83ad80fL ^ keyBase) + source + stringSite3(15254, 0x7af623d6276676daL ^ keyBase));
    }

    /**
     * Decodes bytes in the modified-UTF-8 style: bytes below 0xC0 map straight to a char, 0xC0 to
     * 0xDF lead a two-byte sequence, and higher bytes lead a three-byte sequence. For example 0xC3
     * 0xA9 gives (0x03<<6)|0x29 = 0xE9. A three-byte lead in the last two positions is dropped,
     * and i can end up shorter than the input length.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {
        int length = bytes.length;
        char[] chars = new char[length];
        int i = 0;
        for (int ix = 0; ix < length; ix++) {
            int b = bytes[ix];
            b = b & 0x0FF;
            if (b < 0xC0)
                chars[i++] = (char)b;
            else if (b < 0xE0)
                chars[i++] = (char)(((b&0x1F)<<6) | (bytes[++ix]&0x3F));
            else if (ix < length - 2)
                chars[i++] = (char)(((b&0x0F)<<12) |
                        ((bytes[++ix]&0x3F)<<6) |
                        (bytes[++ix]&0x3F));
        }
        return new String(chars, 0, i);
    }
    /**
     * Base value xored with per-method constants to derive every DES key in this class; it is
     * assigned first in the static block because the key derivation below uses it.
     */
    private static final long seed;
    /**
     * Encrypted texts, one per index, read by decryptString.
     */
    private static final String[] strings;
    /**
     * Decrypted texts by index, each filled on its first request and returned directly afterwards.
     */
    private static final String[] cache;
    static {
        try {
            seed = 89110495685232L;
            cipherCache = new HashMap<>(13);
            Cipher cipher;
            // The 64-bit key value is split big-endian into eight bytes: byte 0 takes bits 63 to
            // 56, and byte i shifts left by 8i and keeps the top byte, so 0x0102030405060708 gives
            // bytes 01 through 08.
            long keyValue = seed ^ 0x48c3d8f3cd8aL;
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyAsBytes = new byte[8];
            keyAsBytes[0] = (byte)(keyValue >>> 56 & 255L);
            for (int i = 1; i < 8; i ++) {
                keyAsBytes[i] = (byte)(keyValue << i * 8 >>> 56 & 255L);
            }
            javax.crypto.spec.DESKeySpec DESKeySpec = new javax.crypto.spec.DESKeySpec(keyAsBytes);
            javax.crypto.SecretKey key = factory.generateSecret(DESKeySpec);
            // The same IV spec is used here and in decryptString.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));

            // Two packed tables; every chunk after the first is prefixed by its length
            String[] decoded = new String[4];
            int count = 0;
            String packed = "";
            int packedLength = ""
					.length();
            // Only the first chunk's length comes from this initial char; every later length is
            // the char just before its chunk, which the pos++ at the top of the loop steps over.
            char chunkLength = '\u0018';
            int pos = -1;
            boolean secondTable = false;
            while (true) {
                pos++;
                String chunk = packed.substring(pos, pos + chunkLength);
                decoded[count++] = decodeModifiedUtf8(cipher
                        .doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                // While data remains, the next length char is read and the loop continues; at the
                // end of a table it switches to the second table once, then stops.
                if ((pos += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(pos);
                    continue;
                }
                if (secondTable)
                    break;
                packed = "";
                packedLength = ""
					.length();
                chunkLength = '@';
                pos = -1;
                secondTable = true;
            }
            strings = decoded;

            cache = new String[4];
        } catch (Throwable thrown) { throw rethrow(thrown); }
    }

    /**
     * Per-thread Cipher, key factory and IV array, keyed by thread id and filled lazily by
     * decryptString, so a thread does not reuse another thread's Cipher.
     */
    private static final Map cipherCache; 

    /**
     * Derives the table index by xoring i with the low 15 bits of keyValue and a fixed constant,
     * returns the cached text if present, and otherwise decrypts strings[index] with a key split
     * from keyValue exactly as in the static block, caching the result under that index.
     */
    private static String decryptString(int i, long keyValue) {
        try{
        i ^= (int)(keyValue & 0x7fff);
        i ^= 28419;
        if (cache[i] != null) return cache[i];
        Object [] stringCache;
        try {
            java.lang.Long tid = Thread.currentThread().getId();
            stringCache = (Object [])cipherCache.get(tid);
            if (stringCache == null) {
                stringCache = new Object[] {
                        Cipher
                                .getInstance("DES/CBC/PKCS5Padding"),
                        SecretKeyFactory
                                .getInstance("DES"),
                        new IvParameterSpec(
                                new byte[8]),
                };
                cipherCache.put(tid, stringCache);
            }
        } catch (Exception e) {
            // Only failures while setting up the per-thread objects are wrapped here; errors
            // during decryption reach the outer catch and are rethrown unchanged.
            throw new RuntimeException("", e);
        }
        Cipher cipher = (Cipher) stringCache[0];
        SecretKeyFactory factory = (SecretKeyFactory) stringCache[1];
        IvParameterSpec ivParameterSpec = (IvParameterSpec) stringCache[2];
        byte[] keyAsBytes = new byte[8];
        keyAsBytes[0] = (byte)(keyValue >>> 56 & 255L);
        for (int i2 = 1; i2 < 8; i2 ++) {
            keyAsBytes[i2] = (byte)(keyValue << i2 * 8 >>> 56 & 255L);
        }
        javax.crypto.spec.DESKeySpec DESKeySpec = new javax.crypto.spec.DESKeySpec(keyAsBytes);
        javax.crypto.SecretKey key = factory.generateSecret(DESKeySpec);
        cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
        return cache[i] = decodeModifiedUtf8(cipher
                .doFinal(strings[i]
					.getBytes("ISO-8859-1")));
        } catch (Throwable thrown) { throw rethrow(thrown); }
    }

    /**
     * Runs on the first call through a linked site: it decrypts using that call's int and long,
     * then replaces the site's target with a constant that ignores both arguments, so later calls
     * through the same site return the same text without decrypting.
     */
    @SuppressWarnings("unused")
    private static Object bootstrapCall(MethodHandles.Lookup caller, MutableCallSite callSite, String name, Object [] args) {
        String string = decryptString((int)args[0], (long)args[1]);
        MethodHandle target = MethodHandles
                .dropArguments(MethodHandles.constant(String.class, string), 0, int.class, long.class);
        callSite.setTarget(target);
        return string;
    }
    /**
     * Builds a mutable site whose first target gathers the (int, long) arguments into an Object[]
     * and passes them, after the lookup, site and name, to bootstrapCall; explicitCastArguments
     * adapts the Object result to the site's String type.
     */
    @SuppressWarnings("unused")
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles
                    .insertArguments(bootstrapCallHandle()
                                    .asCollector(Object[].class, type.parameterCount()),
                            0, caller, callSite, name), type));
        } catch (Exception e) { throw new RuntimeException("" + "" + name + "" + type.toString(), e); }
        return callSite;
    }
    /**
     * Throws any Throwable, checked ones included, without wrapping, through an unchecked generic
     * cast; the return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T)thrown; }
  /**
   * Links call-site cell 0 on first use, then invokes the site's current target; a LinkageError
   * from linking is stored in the cell and rethrown by get on every later call.
   */
  private static String stringSite0(int p0, long p1) {
    CallLinkage site = CallLinkage.cells.get(0);
    if (site == null)
      try {
        site = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); 
      } catch (LinkageError ex) {
        site = CallLinkage.keep(0, null, ex); 
      }  
    try {
      return (String)((CallSite)site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable ex) {
      throw CallLinkage.pass(ex);
    } 
  }
  
  /**
   * Resolves the bootstrap handle once into cell 1; reflective failures are turned into the
   * matching LinkageError by failure.
   */
  private static MethodHandle bootstrapHandle() {
    CallLinkage site = CallLinkage.cells.get(1);
    if (site == null)
      try {
        site = CallLinkage.keep(1, 
            MethodHandles.lookup().findStatic(
              MapBuilder.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        site = CallLinkage.keep(1, null, CallLinkage.failure(ex));
      } catch (LinkageError ex) {
        site = CallLinkage.keep(1, null, ex);
      }  
    return (MethodHandle)site.get();
  }
  
  private static MethodType bootstrapType() {
    Class<?>[] ptypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, ptypes);
  }
  
  /**
   * The (int, long) to String shape shared by every stringSite call.
   */
  private static MethodType stringSiteType() {
    Class<?>[] ptypes = { int.class, long.class };
    return MethodType.methodType(String.class, ptypes);
  }
  
  /**
   * Same as stringSite0, bound to cell 2.
   */
  private static String stringSite1(int p0, long p1) {
    CallLinkage site = CallLinkage.cells.get(2);
    if (site == null)
      try {
        site = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); 
      } catch (LinkageError ex) {
        site = CallLinkage.keep(2, null, ex); 
      }  
    try {
      return (String)((CallSite)site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable ex) {
      throw CallLinkage.pass(ex);
    } 
  }
  
  /**
   * Same as stringSite0, bound to cell 3.
   */
  private static String stringSite2(int p0, long p1) {
    CallLinkage site = CallLinkage.cells.get(3);
    if (site == null)
      try {
        site = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); 
      } catch (LinkageError ex) {
        site = CallLinkage.keep(3, null, ex); 
      }  
    try {
      return (String)((CallSite)site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable ex) {
      throw CallLinkage.pass(ex);
    } 
  }
  
  /**
   * Same as stringSite0, bound to cell 4.
   */
  private static String stringSite3(int p0, long p1) {
    CallLinkage site = CallLinkage.cells.get(4);
    if (site == null)
      try {
        site = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); 
      } catch (LinkageError ex) {
        site = CallLinkage.keep(4, null, ex); 
      }  
    try {
      return (String)((CallSite)site.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable ex) {
      throw CallLinkage.pass(ex);
    } 
  }
  
  /**
   * Resolved once into cell 5 and used by bootstrap to build each site's first target.
   */
  private static MethodHandle bootstrapCallHandle() {
    CallLinkage site = CallLinkage.cells.get(5);
    if (site == null)
      try {
        site = CallLinkage.keep(5, 
            MethodHandles.lookup().findStatic(
              MapBuilder.class, "", bootstrapCallType()), null);
      } catch (ReflectiveOperationException ex) {
        site = CallLinkage.keep(5, null, CallLinkage.failure(ex));
      } catch (LinkageError ex) {
        site = CallLinkage.keep(5, null, ex);
      }  
    return (MethodHandle)site.get();
  }
  
  private static MethodType bootstrapCallType() {
    Class<?>[] ptypes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class };
    return MethodType.methodType(Object.class, ptypes);
  }
  
  /**
   * Holds, per cell, either a linked value or the LinkageError raised while linking it. Cells 0,
   * 2, 3 and 4 hold call sites, and cells 1 and 5 hold method handles.
   */
  private static final class CallLinkage {
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(6);

    final Object value;
    
    final LinkageError error;
    
    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * compareAndSet makes the first stored holder win; racing threads all get back that same
     * holder, so later results for a filled cell are discarded.
     */
    static CallLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallLinkage(value, error));
      return cells.get(cell);
    }
    
    /**
     * A stored error is thrown again on each access instead of retrying the link.
     */
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * Invokes a bootstrap method and requires a CallSite whose target type equals args[2], the
     * requested MethodType; Errors pass through, and any other throwable becomes a
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)made).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException(); 
        return made;
      } catch (Error ex) {
        throw ex;
      } catch (Throwable th) {
        throw new BootstrapMethodError(th);
      } 
    }
    
    /**
     * Requires at least two bootstrap parameters with Lookup first, then invokes it and passes the
     * result through identity on the class given in args[2].
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2)
          throw new BootstrapMethodError(); 
      } catch (IllegalArgumentException ex) {
        throw new BootstrapMethodError(ex);
      }
      try {
        if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
      } catch (IllegalArgumentException ex) {
        throw new BootstrapMethodError(ex);
      }
      try {
        return MethodHandles
          .identity((Class<?>)args[2])
          .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error ex) {
        throw ex;
      } catch (Throwable th) {
        throw new BootstrapMethodError(th);
      } 
    }
    
    /**
     * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is;
     * access, missing-method and missing-field cases get their Error counterparts; anything else
     * becomes IncompatibleClassChangeError, keeping the original cause.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError)
        return (LinkageError)ex.getCause(); 
      LinkageError inner = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException)
        inner = new IllegalAccessError(ex.getMessage()); 
      if (ex instanceof NoSuchMethodException)
        inner = new NoSuchMethodError(ex.getMessage()); 
      if (ex instanceof NoSuchFieldException)
        inner = new NoSuchFieldError(ex.getMessage()); 
      inner.initCause((ex.getCause() == null) ? (Throwable)ex : ex.getCause());
      return inner;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
      throw (T)th;
    }
  }
}
