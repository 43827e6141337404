/*
 * Holds the label, optional tooltip and width shared by dialog buttons, and converts them to and
 * from NBT with the wrapper's Adventure serializer. decode requires "label", reads "tooltip" if
 * present and falls back to a computed default for "width". encode writes the label, writes the
 * tooltip only while the ActionButton guard is non-null, and writes the width only when it differs
 * from a computed value. Both computed ints come through lazily linked MutableCallSites, whose
 * bootstrap turns a table entry into an int with a DES decrypt, caches it per slot and then binds
 * the site to that constant.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.dialog.button;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTInt;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.adventure.AdventureSerializer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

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

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class CommonButtonData {
  private final Component label;
  
  private final @Nullable Component tooltip;
  
  private final int width;
  
  /**
   * Base value XORed with per-method constants to form the keys passed to the width lookups and,
   * in the static initializer, the DES key.
   */
  private static final long cipherSeed;
  
  /**
   * Table read by deriveKey at the slot computed from a site id and key, and filled by the static
   * initializer.
   */
  private static final long[] keys;
  
  /**
   * Resolved ints by the same slot, where null means not computed yet; once a slot is set, the
   * cipher is not used for it again.
   */
  private static final Integer[] keyCache;
  
  // Per-thread cipher, key factory and IV, keyed by thread id
  private static final Map cipherCache;
  
  public CommonButtonData(Component label, @Nullable Component tooltip, int width) {
    this.label = label;
    this.tooltip = tooltip;
    this.width = width;
  }
  
  public static CommonButtonData decode(NBTCompound compound, PacketWrapper<?> wrapper) {
    long key = cipherSeed ^ 0x6ee28d0b22faL;
    AdventureSerializer serializer = AdventureSerializer.serializer(wrapper);
    int[] guardState = ActionButton.getGuard();
    Component component = compound.getOrThrow("label", serializer, wrapper);
    int[] guardCopy = guardState;
    Component tooltip = compound.getOrNull("tooltip", serializer, wrapper);
    // The default width is not a literal: widthDefault resolves it through call site 0 from an id
    // and a key derived from cipherSeed.
    int width = compound.getNumberTagValueOrDefault("width", widthDefault(8604, 0x47d29af85d24e21fL ^ key)).intValue();
    try {
      CommonButtonData result = new CommonButtonData(component, tooltip, width);
      // A null guard makes decode call PacketWrapper.JJ with a four-element array first, and the
      // button is returned either way.
      if (guardCopy == null)
        PacketWrapper.JJ(new String[4]); 
      return result;
    } catch (RuntimeException e) {
      throw CommonButtonData.passException(e);
    } 
  }
  
  /**
   * Fields are written in the order label, tooltip, width, so if a later write throws, the keys
   * already set stay in the compound.
   */
  public static void encode(NBTCompound compound, PacketWrapper<?> wrapper, CommonButtonData buttonData) {
    long key = cipherSeed ^ 0x6b493d76edcdL;
    int[] guardState = ActionButton.getGuard();
    AdventureSerializer serializer = AdventureSerializer.serializer(wrapper);
    int[] guardCopy = guardState;
    CommonButtonData commonButtonData = buttonData;
    try {
      compound.set("label", commonButtonData.label, serializer, wrapper);
      commonButtonData = buttonData;
      // The tooltip is left out when it is null or when the shared guard is null, and decode then
      // reads it as null.
      if (guardCopy != null && commonButtonData.tooltip != null)
        compound.set("tooltip", commonButtonData.tooltip, serializer, wrapper);
      commonButtonData = buttonData;
      // Width is written only when it differs from the value resolved through call site 2, and an
      // absent width decodes to widthDefault's value.
      if (commonButtonData.width != widthEquals(19187, 0x7c2f8f19c5e6c646L ^ key))
        compound.setTag("width", new NBTInt(buttonData.width)); 
    } catch (RuntimeException runtimeException) {
      try {
        throw CommonButtonData.passException(runtimeException);
      } catch (RuntimeException runtimeException2) {
        RuntimeException err = runtimeException2;
        throw CommonButtonData.passException(err);
      } 
    } 
  }
  
  public Component getLabel() {
    return this.label;
  }
  
  public @Nullable Component getTooltip() {
    return this.tooltip;
  }
  
  public int getWidth() {
    return this.width;
  }
  
  private static RuntimeException passException(RuntimeException runtimeException) {
    return runtimeException;
  }
  
  // Decrypts and caches the int constant for the given site id and key
  private static int deriveKey(int site, long constant) {
    int id = site;
    // The slot is the site id XOR the low 15 bits of the key, XOR a fixed mask, and it must fall
    // inside the two-slot keys and keyCache arrays or the access throws.
    int p = id ^ (int)(constant & 0x7fffL);
    p = p ^ 0x5B5A;
    if (keyCache[p] == null) {
      byte[] data = new byte[0];
      long k = keys[p];
      byte[] stage = new byte[0];
      // Cipher objects are not thread-safe, so each thread id gets its own cipher, key factory and
      // IV, created on first use and kept in cipherCache.
      Long tid = Thread.currentThread().getId();
      Object[] tns = (Object[])cipherCache.get(tid);
      byte[] cipherText;
      try {
        if (tns == null) {
          tns = new Object[3];
          tns[0] = Cipher.getInstance("DES/CBC/NoPadding");
          tns[1] = SecretKeyFactory.getInstance("DES");
          tns[2] = new IvParameterSpec(new byte[8]);
          cipherCache.put(tid, tns);
        } 
        DESKeySpec keySpec = new DESKeySpec(data);
        SecretKey key = ((SecretKeyFactory)tns[1]).generateSecret(keySpec);
        Cipher cipher = (Cipher)tns[0];
        // Mode 2 is Cipher.DECRYPT_MODE.
        cipher.init(2, key, (IvParameterSpec)tns[2]);
        cipherText = cipher.doFinal(stage);
      } catch (Exception e) {
        // A cipher failure is wrapped with the class path, and the slot stays uncached so a later
        // call tries again.
        throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/protocol/dialog/button/CommonButtonData", e);
      } 
      // The int is read big-endian from bytes 4 to 7 of the output, so bytes ?? ?? ?? ?? 12 34 56
      // 78 give 0x12345678.
      int result = (cipherText[4] & 0xFF) << 24 | (cipherText[5] & 0xFF) << 16 | (cipherText[6] & 0xFF) << 8 | cipherText[7] & 0xFF;
      keyCache[p] = Integer.valueOf(result);
    } 
    return keyCache[p].intValue();
  }
  
  // Resolves the constant once, then binds the call site to it
  private static int bootstrapInt(MethodHandles.Lookup ignoredLookup, MutableCallSite callSite, String ignoredName, Object[] args) {
    // args holds the call arguments of the site: an Integer id and a Long key.
    int id = ((Integer)args[0]).intValue();
    long seed = ((Long)args[1]).longValue();
    int value = deriveKey(id, seed);
    // From now on the site's target is a constant that drops its int and long arguments, so later
    // calls skip deriveKey.
    callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(value)), 0, int.class, long.class));
    return value;
  }
  
  /**
   * Creates a site of the requested type whose first target is bootstrapInt, with the lookup, the
   * site itself and the name bound up front and the call arguments gathered into an Object array.
   */
  private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String ignoredName, MethodType type) {
    MutableCallSite mutableCallSite = new MutableCallSite(type);
    try {
      MethodHandle handle = intBootstrap().asCollector(Object[].class, type.parameterCount());
      mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(handle, 0, new Object[] { caller, mutableCallSite, ignoredName }), type));
    } catch (Exception bootError) {
      // The message carries the class path, the name and the type so the failing site can be told
      // apart.
      throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/protocol/dialog/button/CommonButtonData : " + ignoredName + " : " + type.toString(), bootError);
    } 
    return mutableCallSite;
  }
  
  static {
    // Builds the DES key from gateKey, splits the table text into 8-byte ISO-8859-1 chunks and
    // stores one cipher output per chunk as a long in keys, then sizes keyCache to match. Any
    // failure leaves unchanged through rethrow and fails class initialization.
    try {
      cipherSeed = 110872380717602L;
      cipherCache = new HashMap(13);
      long seed = cipherSeed;
      long gateKey = seed ^ 0x6e6ce650a7e0L;
      Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
      SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
      byte[] raw = new byte[8];
      // Key bytes come from gateKey most significant first, so raw[i] holds bits 63-8i down to
      // 56-8i; 0x0102030405060708 gives raw = 01 02 03 04 05 06 07 08.
      raw[0] = (byte)(int)(gateKey >>> 56L);
      int i = 1;
      while (i < 8) {
        raw[i] = (byte)(int)(gateKey << i * 8 >>> 56L);
        i++;
      } 
      DESKeySpec spec = new DESKeySpec(raw);
      SecretKey secret = factory.generateSecret(spec);
      IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
      cipher.init(2, secret, ivSpec);
      long[] decoded = new long[2];
      int index = 0;
      int start = 0;
      String text = "";
      int end = text.length();
      do {
        String chunk = text.substring(start, start += 8);
        byte[] encrypted = chunk.getBytes("ISO-8859-1");
        int slot = index++;
        long plainChunk = (long)(encrypted[0] & 0xFF) << 56L | ((long)(encrypted[1] & 0xFF) << 48L) | ((long)(encrypted[2] & 0xFF) << 40L) | ((long)(encrypted[3] & 0xFF) << 32L) | ((long)(encrypted[4] & 0xFF) << 24L) | ((long)(encrypted[5] & 0xFF) << 16L) | ((long)(encrypted[6] & 0xFF) << 8L) | (long)(encrypted[7] & 0xFF);
        byte[] source = new byte[0];
        byte[] hash = cipher.doFinal(source);
        // token packs the eight output bytes big-endian into one long, stored at the next slot of
        // keys.
        long token = (long)(hash[0] & 0xFF) << 56L | ((long)(hash[1] & 0xFF) << 48L) | ((long)(hash[2] & 0xFF) << 40L) | ((long)(hash[3] & 0xFF) << 32L) | ((long)(hash[4] & 0xFF) << 24L) | ((long)(hash[5] & 0xFF) << 16L) | ((long)(hash[6] & 0xFF) << 8L) | (long)(hash[7] & 0xFF);
        decoded[slot] = token;
      } while (start < end);
      keys = decoded;
      keyCache = new Integer[2];
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  /**
   * The cast to T is erased, so the original Throwable, checked or not, is thrown as is and the
   * declared return is never reached.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T)throwable;
  }
  
  /**
   * Links call site 0 on first use by running the bootstrap handle with a lookup, a name and the
   * (int, long) to int type, then calls its target with id and seed. A link failure is stored in
   * the cell and thrown again on every later call.
   */
  private static int widthDefault(int id, long seed) {
    int siteId = 0;
    CallSiteLinker link = CallSiteLinker.cells.get(siteId);
    if (link == null)
      try {
        Object site = CallSiteLinker.site(callSiteBootstrap(), MethodHandles.lookup(), 
            "", keyedIntType());
        link = CallSiteLinker.keep(siteId, site, null);
      } catch (LinkageError linkError) {
        link = CallSiteLinker.keep(siteId, null, linkError);
      }  
   
    try {
      int body = (int)((CallSite)link.get()).getTarget().invokeExact(id, seed);
      return body;
    } catch (Throwable thr) {
      throw CallSiteLinker.pass(thr);
    } 
  }
  
  /**
   * Finds the static handle with the bootstrap signature and caches it in cell 1. Reflective
   * failures become the matching LinkageError and are kept, so every later call throws that same
   * error.
   */
  private static MethodHandle callSiteBootstrap() {
    int siteId = 1;
    CallSiteLinker link = CallSiteLinker.cells.get(siteId);
    if (link == null)
      try {
        MethodHandle handle = 
          MethodHandles.lookup().findStatic(CommonButtonData.class, 
            "", callSiteBootstrapType());
        link = CallSiteLinker.keep(siteId, handle, null);
      } catch (ReflectiveOperationException ex) {
        link = CallSiteLinker.keep(siteId, null, 
            CallSiteLinker.failure(ex));
      } catch (LinkageError linkError) {
        link = CallSiteLinker.keep(siteId, null, linkError);
      }  
    return (MethodHandle)link.get();
  }
  
  private static MethodType callSiteBootstrapType() {
    Class<?>[] arrayOfClass = new Class[3];
    arrayOfClass[0] = MethodHandles.Lookup.class;
    arrayOfClass[1] = String.class;
    arrayOfClass[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, arrayOfClass);
  }
  
  /**
   * The (int, long) to int type shared by both width sites, and also checked against each linked
   * site's target.
   */
  private static MethodType keyedIntType() {
    Class<?>[] arrayOfClass = new Class[2];
    arrayOfClass[0] = int.class;
    arrayOfClass[1] = long.class;
    return MethodType.methodType(int.class, arrayOfClass);
  }
  
  /**
   * Works like widthDefault but through call site 2, so the two values are linked and cached
   * separately.
   */
  private static int widthEquals(int id, long seed) {
    int siteId = 2;
    CallSiteLinker link = CallSiteLinker.cells.get(siteId);
    if (link == null)
      try {
        Object site = CallSiteLinker.site(callSiteBootstrap(), MethodHandles.lookup(), 
            "", keyedIntType());
        link = CallSiteLinker.keep(siteId, site, null);
      } catch (LinkageError linkError) {
        link = CallSiteLinker.keep(siteId, null, linkError);
      }  
    try {
      int body = (int)((CallSite)link.get()).getTarget().invokeExact(id, seed);
      return body;
    } catch (Throwable thr) {
      throw CallSiteLinker.pass(thr);
    } 
  }
  
  /**
   * Cell 3 caches the handle with bootstrapInt's signature, which bootstrapCallSite uses as the
   * first target of a new site.
   */
  private static MethodHandle intBootstrap() {
    int siteId = 3;
    CallSiteLinker link = CallSiteLinker.cells.get(siteId);
    if (link == null)
      try {
        MethodHandle handle = 
          MethodHandles.lookup().findStatic(CommonButtonData.class, 
            "", intBootstrapType());
        link = CallSiteLinker.keep(siteId, handle, null);
      } catch (ReflectiveOperationException ex) {
        link = CallSiteLinker.keep(siteId, null, 
            CallSiteLinker.failure(ex));
      } catch (LinkageError linkError) {
        link = CallSiteLinker.keep(siteId, null, linkError);
      }  
    return (MethodHandle)link.get();
  }
  
  private static MethodType intBootstrapType() {
    Class<?>[] arrayOfClass = new Class[4];
    arrayOfClass[0] = MethodHandles.Lookup.class;
    arrayOfClass[1] = MutableCallSite.class;
    arrayOfClass[2] = String.class;
    arrayOfClass[3] = Object[].class;
    return MethodType.methodType(int.class, arrayOfClass);
  }
  
  // Lazily linked call sites and method handles, one cell per site
  private static final class CallSiteLinker {
    /**
     * Four cells, one per site id from 0 to 3, and a cell once set is never replaced.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(4);
    
    final Object value;
    
    final LinkageError error;
    
    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * compareAndSet keeps whichever entry landed first, so threads racing to link the same site
     * all get one shared result.
     */
    static CallSiteLinker keep(int site, Object value, LinkageError error) {
      CallSiteLinker created = new CallSiteLinker(value, 
          error);
      cells.compareAndSet(site, null, created);
      return cells.get(site);
    }
    
    /**
     * A stored error is thrown on every call instead of linking again.
     */
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target type
     * equals arguments[2]. Errors pass through and other throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle provider, Object... arguments) {
      try {
        Object object = provider.invokeWithArguments(arguments);
        if (object instanceof CallSite) {
          CallSite callSite = (CallSite)object;
          if (callSite.getTarget().type().equals(arguments[2]))
            return object; 
          throw new WrongMethodTypeException();
        } 
        throw new ClassCastException();
      } catch (Error err) {
        throw err;
      } catch (Throwable exception) {
        throw new BootstrapMethodError(exception);
      } 
    }
    
    /**
     * Accepts only a handle with at least two parameters whose first is a Lookup, and passes its
     * result through an identity of the class in arguments[2], which casts it to that class.
     */
    static Object constant(MethodHandle fold, Object... arguments) {
      try {
        if (fold.type().parameterCount() >= 2 && 
          fold.type().parameterType(0) == MethodHandles.Lookup.class) {
          Object object = fold.invokeWithArguments(arguments);
          return MethodHandles.identity((Class<?>)arguments[2]).invoke(object);
        } 
        throw new BootstrapMethodError();
      } catch (Error err) {
        throw err;
      } catch (Throwable thr) {
        throw new BootstrapMethodError(thr);
      } 
    }
    
    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
     * NoSuchField exceptions become the matching Error and anything else becomes
     * IncompatibleClassChangeError, with the cause set to the original cause or to the exception
     * itself.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError)
        return (LinkageError)e.getCause(); 
      LinkageError err = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        err = new IllegalAccessError(e.getMessage()); 
      if (e instanceof NoSuchMethodException)
        err = new NoSuchMethodError(e.getMessage()); 
      if (e instanceof NoSuchFieldException)
        err = new NoSuchFieldError(e.getMessage()); 
      err.initCause((e.getCause() == null) ? e : e.getCause());
      return err;
    }
    
    /**
     * Throws ex unchanged and unchecked, and the RuntimeException return type only lets callers
     * write throw pass(x).
     */
    static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
      throw (T)ex;
    }
  }
}
