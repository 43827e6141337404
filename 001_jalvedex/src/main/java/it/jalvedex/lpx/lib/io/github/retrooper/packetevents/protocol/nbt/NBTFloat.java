/*
 * A float NBT tag that holds one immutable float and converts it to the other number widths. The
 * byte and short conversions mask the value from MathHelper.d with an int from decodeByteMask or
 * decodeShortMask. Each of those links a MutableCallSite once, through CallSiteLinkage. The site's
 * first call runs bootstrapDecode, which gets the int from decodeKey by DES-decrypting an entry of
 * cipherKeys, caches it in decodedKeys, and then retargets the site to a constant. The static
 * initializer must fill cipherKeys and decodedKeys before any of this runs.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt;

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

/**
 * A float NBT tag. See {@link NBTNumber} for details on number NBT tags.
 */
public class NBTFloat extends NBTNumber {
  /**
   * Base value that each method XORs with its own constant to derive the seed it passes on.
   */
  private static final long cipherSeed = 75230509735144L ^ 0L;

/**
 * Longs from the static initializer, indexed by the slot that decodeKey computes.
 */
private static final long[] cipherKeys;
  /**
   * Per-slot cache of decoded ints; null means the slot has not been decoded yet.
   */
  private static final Integer[] decodedKeys;
/**
 * Maps a thread id to a three-element array of Cipher, SecretKeyFactory and IvParameterSpec, so
 * each thread reuses its own objects.
 */
private static final Map threadCiphers = new HashMap(13);

static {
  try {
   {
      long keySeed = cipherSeed ^ 0x388f08267ddL;
      Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      // Builds the key big-endian: index 0 takes the top byte, and each later index shifts left by
      // index*8 first, so index 1 gets bits 48 to 55.
      keyBytes[0] = (byte) (keySeed >>> 56); for (int index = 1; index < 8; index++) keyBytes[index] = (byte)(keySeed << (index * 8) >>> 56);
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      long[] keys = new long[2];
      byte[] block;
      int keyIndex = 0;
      String encoded = "";
      int offset = 0;
      // the input is consumed in blocks of eight bytes
      do {
        // With NoPadding the input must come in whole 8-byte blocks, and ISO-8859-1 maps each char
        // to exactly one byte.
        block = encoded.substring(offset, offset + 8).getBytes("ISO-8859-1");
        offset += 8;
        // Packs the block big-endian, so block[0] becomes the top byte.
        keys[keyIndex] =
          ((long) (block[0] & 0xff) << 56) |
          ((long) (block[1] & 0xff) << 48) |
          ((long) (block[2] & 0xff) << 40) |
          ((long) (block[3] & 0xff) << 32) |
          ((long) (block[4] & 0xff) << 24) |
          ((long) (block[5] & 0xff) << 16) |
          ((long) (block[6] & 0xff) << 8) |
          (long) (block[7] & 0xff);

        byte[] decrypted = cipher.doFinal(new byte[]{});
        // The decrypted block replaces the packed input in the same slot.
        keys[keyIndex] = ((long)(decrypted[0] & 0xFFL) << 56) | ((long)(decrypted[1] & 0xFFL) << 48) | ((long)(decrypted[2] & 0xFFL) << 40) | ((long)(decrypted[3] & 0xFFL) << 32) | ((long)(decrypted[4] & 0xFFL) << 24) | ((long)(decrypted[5] & 0xFFL) << 16) | ((long)(decrypted[6] & 0xFFL) << 8) | (long)(decrypted[7] & 0xFFL);
        keyIndex++;

      } while (offset < encoded.length());
      cipherKeys = keys;

    }
{
      Integer[] cache = new Integer[2];
      decodedKeys = cache;
    }
  } catch (Throwable t) {
  // rethrow throws t unchanged, and its generic cast lets a checked Throwable leave the
  // initializer. The JVM reports anything that is not an Error as an ExceptionInInitializerError.
  throw NBTFloat.rethrow(t); }
}

  /**
   * The value never changes, which is why copy can return this.
   */
  protected final float value;

  public NBTFloat(float value) {
    this.value = value;
}

  @Override
  public NBTType<NBTFloat> getType() {
    return NBTType.FLOAT;
  }

  @Override
  public Number getAsNumber() {
    return value;
  }

  @Override
  public byte getAsByte() {
  long key = cipherSeed ^ 0x6d6f1441a84dL;
    // The int is ANDed with a mask from decodeByteMask, and the byte cast then keeps only the low
    // 8 bits.
    return (byte) (MathHelper.d(value) & NBTFloat.decodeByteMask(4105, 0x484d360f9c1010d9L ^ key));
  }

  @Override
  public short getAsShort() {
  long key = cipherSeed ^ 0x382a6812dfe1L;
    return (short) (MathHelper.d(value) & NBTFloat.decodeShortMask(31150, 0x2d77e2ff7db18ed3L ^ key));
  }

  @Override
  public int getAsInt() {
    return MathHelper.d(value);
  }

  @Override
  public long getAsLong() {
    // Casts the float directly, unlike getAsInt, which goes through MathHelper.d.
    return (long) value;
  }

  @Override
  public float getAsFloat() {
    return value;
  }

  @Override
  public double getAsDouble() {
    return value;
  }

  @Override
  public boolean equals(Object obj) {
    long key = cipherSeed ^ 0x2cf7861b9c74L;
    String check = NBT.nQ();
    try {
      Object target = this;
      if (check != null) {
        if (target == obj) {
          return true;
        }
        target = obj;
      }
      if (target == null) {
        return false;
      }
      Object compared = getClass();
      if (check != null) {
        if (compared != obj.getClass()) {
          return false;
        }
        compared = obj;
      }
      NBTFloat other = (NBTFloat) compared;
      // Comparing with floatToIntBits makes NaN equal NaN, while 0.0f and -0.0f are not equal.
      int bits = Float.floatToIntBits(value);
      if (check != null) {
        bits = bits == Float.floatToIntBits(other.value) ? 1 : 0;
      }
      // After the comparison bits is 1 or 0, so its lowest bit is the result.
      return (bits & 1) != 0;
    } catch (RuntimeException e) {
      throw unwrap(e);
    }
  }

  @Override
  public int hashCode() {
    // Float.hashCode is also based on floatToIntBits, so equal tags hash alike.
    return Float.hashCode(value);
  }

  @Override
  public NBTFloat copy() {
    //Values are immutable so we can return this
    return this;
  }

  @Override
  public String toString() {
    return "Float(" + value + ")";
  }

private static RuntimeException unwrap(RuntimeException exception) { return exception; }

private static final class CallSiteLinkage {
  /**
   * Slot 0 holds the byte-mask call site, 1 the link handle, 2 the short-mask call site and 3 the
   * decode handle.
   */
  static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
  final Object value;

  final LinkageError error;

  CallSiteLinkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  /**
   * compareAndSet stores only into an empty slot, so threads that race all get the first stored
   * linkage. A cached failure is rethrown on every get.
   */
  static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
    cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
    return cells.get(slot);
}

  Object get() {
    if (error != null) throw error;
    return value;
  }

  /**
   * Runs the bootstrap handle and checks that the result is a CallSite whose target type equals
   * arguments[2]. Errors pass through unchanged, and any other Throwable is wrapped in
   * BootstrapMethodError.
   */
  static Object site(MethodHandle handle, Object... arguments) {
    try {
      Object result = handle.invokeWithArguments(arguments);
      if (!(result instanceof CallSite)) throw new ClassCastException();
      if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
      return result;
    } catch (Error error) {
      throw error;
    } catch (Throwable throwable) {
      throw new BootstrapMethodError(throwable);
    }
  }

  static Object constant(MethodHandle handle, Object... arguments) {
  try {
      // The handle needs at least two parameters, and its first must be a Lookup.
      if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
      // Invoking through identity for the class in arguments[2] casts the bootstrap result to that
      // type.
      return MethodHandles.identity((Class) arguments[2]).invoke(handle.invokeWithArguments(arguments));
    } catch (Error error) { throw error; } catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
}

  /**
   * Maps IllegalAccessException to IllegalAccessError, NoSuchMethodException to NoSuchMethodError,
   * NoSuchFieldException to NoSuchFieldError and anything else to IncompatibleClassChangeError. A
   * cause that is already a LinkageError is returned as is.
   */
  static LinkageError failure(ReflectiveOperationException exception) {
    if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
    LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
    if (exception instanceof IllegalAccessException) linkageError = new IllegalAccessError(exception.getMessage());
    if (exception instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(exception.getMessage());
    if (exception instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(exception.getMessage());
    linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
    return linkageError;
  }

  /**
   * Throws the throwable unchanged, so callers can write throw pass(t) from inside a catch of
   * Throwable.
   */
  static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
    throw (T) throwable;
}

}

private static int decodeKey(int type, long seed) {
  // The slot must fall inside decodedKeys, which has length 2. For example, if type ^ (seed &
  // 32767) equals 0x3474, the slot is 0x3474 ^ 0x3475 = 1.
  int slot = type ^ (int) (seed & 32767) ^ 0x3475;
  if (decodedKeys[slot] == null) {
      byte[] keyBytes = {};
      long key = cipherKeys[slot];
      byte[] data = {};
      // Keys by thread id because a Cipher keeps state between init and doFinal.
      Long threadId = Thread.currentThread().getId();
      Object[] ciphers = (Object[]) threadCiphers.get(threadId);
      byte[] decrypted;
    try {
      if (ciphers == null) {
        ciphers = new Object[3];
        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
        ciphers[0] = cipher;
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        ciphers[1] = keyFactory;
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
        ciphers[2] = iv;
        threadCiphers.put(threadId, ciphers);
      }
      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(keySpec);
      Cipher cipher = (Cipher) ciphers[0];
      cipher.init(2, secretKey, (IvParameterSpec) ciphers[2]);
      decrypted = cipher.doFinal(data);

    }
    catch (Exception e) {throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/protocol/nbt/NBTFloat", e);}
    // Only bytes 4 to 7 of the decrypted block are used, packed big-endian into the int.
    int decoded = ((decrypted[4] & 0xFF) << 24) | ((decrypted[5] & 0xFF) << 16) | ((decrypted[6] & 0xFF) << 8) | (decrypted[7] & 0xFF);
      // Caching the int means later calls for this slot skip decryption.
      decodedKeys[slot] = decoded;

  }
  return decodedKeys[slot];
}

private static int bootstrapDecode(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] arguments) {
  // asCollector has gathered the call's int and long into arguments, so they are unboxed here.
  int type = ((Integer) arguments[0]).intValue();
  long seed = ((Long) arguments[1]).longValue();
  int result;
  { int decoded;
    result = (decoded = decodeKey(type, seed));
       // dropArguments gives the constant the (int, long) parameters, so the new target keeps the
       // site's type, as setTarget requires.
       MethodHandle constant = MethodHandles.constant(int.class, Integer.valueOf(decoded));
       // later calls return the decoded value directly
       callSite.setTarget(MethodHandles.dropArguments(constant, 0, int.class, long.class));

    }
  return result;
}

/**
 * Makes a site whose first target is bootstrapDecode, with lookup, the site and name bound in
 * front and the call's arguments collected into an Object[].
 */
private static CallSite bootstrapLink(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite callSite = new MutableCallSite(type);
    try {
    MethodHandle handle = MethodHandles.insertArguments(decodeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name);

       // explicitCastArguments turns the collector's Object-based form into the site's exact type,
       // so the callers' invokeExact matches it.
       callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
       return callSite;

    }
    catch (Exception e) {throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/protocol/nbt/NBTFloat" + " : " + name + " : " + type.toString(), e);}
}

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
throw (T) t; }

/**
 * Links slot 0 once and then calls the site's current target. The first call decodes, and later
 * calls hit the constant.
 */
private static int decodeByteMask(int mask, long seed) {
  CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(0);
  if (linkage == null) {
     try { linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decodeKeyType()), null); }
     catch (LinkageError linkageError) { linkage = CallSiteLinkage.keep(0, null, linkageError); }
  }
  // invokeExact needs the exact (int, long)int signature, which the (int) cast and the argument
  // types give.
  try { return (int) ((CallSite) linkage.get()).getTarget().invokeExact(mask, seed); }
  catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); }
}

private static MethodHandle linkHandle() {
  // Caches the static lookup of the bootstrap method in slot 1, including any failure.
  CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(1);
  if (linkage == null) {
     try { linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(NBTFloat.class, "", linkType()), null); }
     catch (ReflectiveOperationException e) { linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e)); }
     catch (LinkageError linkageError) { linkage = CallSiteLinkage.keep(1, null, linkageError); }
  }
  return (MethodHandle) linkage.get();
}

private static MethodType linkType() {
    Class[] types;
  // The bootstrap signature is (Lookup, String, MethodType) returning CallSite.
  return MethodType.methodType(CallSite.class, types = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
}

private static MethodType decodeKeyType() {
    Class[] types;
  // The signature the call sites expose: (int, long) returning int.
  return MethodType.methodType(int.class, types = new Class[] {int.class, long.class});
}

/**
 * Works the same way as decodeByteMask but caches its site in slot 2, so the two masks link
 * separately.
 */
private static int decodeShortMask(int mask, long seed) {
  CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(2);
  if (linkage == null) {
     try { linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decodeKeyType()), null); }
     catch (LinkageError linkageError) { linkage = CallSiteLinkage.keep(2, null, linkageError); }
  }
  try { return (int) ((CallSite) linkage.get()).getTarget().invokeExact(mask, seed); }
  catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); }
}

private static MethodHandle decodeHandle() {
  // Caches the lookup of the decode method in slot 3; bootstrapLink binds its leading arguments.
  CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(3);
  if (linkage == null) {
     try { linkage = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(NBTFloat.class, "", decodeHandleType()), null); }
     catch (ReflectiveOperationException e) { linkage = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(e)); }
     catch (LinkageError linkageError) { linkage = CallSiteLinkage.keep(3, null, linkageError); }
  }
  return (MethodHandle) linkage.get();
}

private static MethodType decodeHandleType() {
    Class[] types;
  // Matches bootstrapDecode's parameters: Lookup, MutableCallSite, String and the collected
  // Object[].
  return MethodType.methodType(int.class, types = new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
}

}
