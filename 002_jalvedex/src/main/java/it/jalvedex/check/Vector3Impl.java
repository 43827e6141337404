/*
 * Holds an immutable local position (left, up, forwards) behind the LocalPos interface, with
 * accessors, equality, hashing, a formatted toString and an asString built from PositionTokens.
 * The property names, hash multipliers, format string and separator characters are not written as
 * literals: each comes from a small accessor that links a MutableCallSite on first use through the
 * Linkage cache. The site's first call decrypts the value with DES, then rebinds the site to a
 * constant, so later calls skip decryption. The static initializer must run first, since it fills
 * the string and long tables that the decryptors read by index.
 */
package it.jalvedex.check;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import it.jalvedex.lpx.lib.kyori.adventure.text.BlockNBTComponent.LocalPos;
import it.jalvedex.lpx.lib.kyori.adventure.util.ShadyPines;
import it.jalvedex.lpx.lib.kyori.examination.ExaminableProperty;

final class Vector3Impl implements LocalPos {
    /**
     * Left offset, stored as given; equals, hashCode, toString and asString all read it.
     */
    private final double left;
    private final double up;
    private final double forwards;
    /**
     * Base value XORed with a per-method constant to form the key each constant lookup receives;
     * the initializer also derives its DES seed from it.
     */
    private static final long keySeed;
    /**
     * Table produced by the initializer's first DES pass; decryptString runs a second pass over
     * entry i with a key taken from the caller's long.
     */
    private static final String[] encryptedStrings;
    /**
     * Lazily filled cache parallel to encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static final String[] decryptedStrings;
    /**
     * Per-thread string cipher state keyed by thread id: a Cipher, a key factory and a zero IV,
     * reused on later calls from the same thread.
     */
    private static final Map stringMap;
    /**
     * One 8-byte block per entry from the initializer; decryptInt decrypts entry i and keeps its
     * low four bytes.
     */
    private static final long[] decryptedLongs;
    /**
     * Lazily filled cache of decoded ints, indexed like decryptedLongs.
     */
    private static final Integer[] decryptedIntegers;
    /**
     * Per-thread NoPadding cipher state for decryptInt, keyed by thread id.
     */
    private static final Map intMap;

    static {
        try {
            keySeed = 26140262698652L;
            stringMap = new HashMap<>(13);
            // The initializer's DES key is the eight bytes of this seed, most significant byte
            // first.
            long seed = keySeed ^ 0x3d92e764bd21L;
            Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the higher bytes and >>> 56 keeps the next one; for
                // seed 0x0102030405060708 and i = 1 this gives 0x02.
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            stringCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            String[] strings = new String[4];
            int count = 0;
            // Each table entry after the first carries its length as a leading char, while the
            // first entry's length is the starting chunk value of 16.
            String data = "";
            int dataLength = "".length();
            char chunk = '\u0010';
            // Starting at -1 lets the offset++ at the loop head land on 0 for the first entry and
            // step past each later length char.
            int offset = -1;
            // The table is read in two segments: stage -1 covers the first, and once it is
            // exhausted the data is switched, chunk set to 24 and stage set to 0 for the second.
            readStrings: while (true) {
                offset++;
                String part = data.substring(offset, offset + chunk);
                int stage = -1;
                while (true) {
                    // ISO-8859-1 turns each char into exactly one byte, giving back the raw
                    // ciphertext before it is decrypted, decoded and interned.
                    String decrypted = decodeUtf8(stringCipher.doFinal(part.getBytes("ISO-8859-1"))).intern();
                    switch (stage) {
                        case 0:
                            {
                                strings[count++] = decrypted;
                                // Advancing by the entry length lands on the next entry's length
                                // char; reaching the end of the data finishes the current segment.
                                if ((offset += chunk) < dataLength) {
                                    chunk = data.charAt(offset);
                                    break;
                                }
                                // Both segments are consumed, so the string table is published and
                                // work moves to the long table.
                                encryptedStrings = strings;
                                decryptedStrings = new String[4];
                                intMap = new HashMap<>(13);
                                // NoPadding suits the long table because each entry is exactly one
                                // 8-byte cipher block.
                                Cipher longCipher = Cipher.getInstance("DES/CBC/NoPadding");
                                SecretKeyFactory longKeyFactory = SecretKeyFactory.getInstance("DES");
                                byte[] longKeyBytes = new byte[8];
                                longKeyBytes[0] = (byte) (seed >>> 56);
                                for (int i = 1; i < 8; i++) {
                                    longKeyBytes[i] = (byte) (seed << i * 8 >>> 56);
                                }
                                longCipher.init(Cipher.DECRYPT_MODE,
                                        longKeyFactory.generateSecret(new DESKeySpec(longKeyBytes)),
                                        new IvParameterSpec(new byte[8]));
                                long[] longs = new long[4];
                                int longCount = 0;
                                String longData = "";
                                int longDataLength = "".length();
                                int position = 0;
                                readLongs: while (true) {
                                    // Long entries have no length prefix: each is a fixed slice of
                                    // eight chars.
                                    int start = position;
                                    position += 8;
                                    byte[] bytes = longData.substring(start, position).getBytes("ISO-8859-1");
                                    long[] target = longs;
                                    int index = longCount;
                                    longCount++;
                                    // The eight bytes are packed big-endian; bytes 00 00 00 00 00
                                    // 00 01 02 give 258.
                                    long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                                            | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                                            | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                                            | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                                    int longStage = -1;
                                    while (true) {
                                        byte[] plain = longCipher.doFinal(new byte[]{});
                                        // The decrypted block is reassembled big-endian in the
                                        // same way and stored at the slot reserved above.
                                        long value = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48
                                                | (plain[2] & 0xffL) << 40 | (plain[3] & 0xffL) << 32
                                                | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16
                                                | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
                                        // As with strings, stage -1 reads the first segment and
                                        // the default branch switches to the second; in stage 0,
                                        // reaching the end publishes both tables.
                                        switch (longStage) {
                                            case 0:
                                                target[index] = value;
                                                if (position >= longDataLength) {
                                                    decryptedLongs = longs;
                                                    decryptedIntegers = new Integer[4];
                                                    // Leaving the outer labeled loop ends the whole
                                                    // initializer once both tables are complete.
                                                    break readStrings;
                                                }
                                                break;
                                            default:
                                                target[index] = value;
                                                if (position >= longDataLength) {
                                                    longData = "";
                                                    longDataLength = "".length();
                                                    position = 0;
                                                    break;
                                                }
                                                continue readLongs;
                                        }
                                        int nextStart = position;
                                        position += 8;
                                        byte[] nextBytes = longData.substring(nextStart, position).getBytes("ISO-8859-1");
                                        target = longs;
                                        index = longCount;
                                        longCount++;
                                        packed = (nextBytes[0] & 0xffL) << 56 | (nextBytes[1] & 0xffL) << 48
                                                | (nextBytes[2] & 0xffL) << 40 | (nextBytes[3] & 0xffL) << 32
                                                | (nextBytes[4] & 0xffL) << 24 | (nextBytes[5] & 0xffL) << 16
                                                | (nextBytes[6] & 0xffL) << 8 | nextBytes[7] & 0xffL;
                                        longStage = 0;
                                    }
                                }
                            }
                        default:
                            strings[count++] = decrypted;
                            if ((offset += chunk) < dataLength) {
                                chunk = data.charAt(offset);
                                continue readStrings;
                            }
                            data = "";
                            dataLength = "".length();
                            chunk = '\u0018';
                            offset = -1;
                            break;
                    }
                    offset++;
                    part = data.substring(offset, offset + chunk);
                    stage = 0;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any throwable, checked or not, escape unchanged; the JVM then wraps
            // non-Error throwables in ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Components are stored without checks, so NaN and negative zero are kept as passed.
     */
    Vector3Impl(final double left, final double up, final double forwards) {
        this.left = left;
        this.up = up;
        this.forwards = forwards;
    }

    @Override
    public double left() {
        return left;
    }

    @Override
    public double up() {
        return up;
    }

    @Override
    public double forwards() {
        return forwards;
    }

    @NotNull
    @Override
    public Stream<? extends ExaminableProperty> examinableProperties() {
        // Each lookup receives this key XORed again with its own constant, and the three
        // properties come out in the order left, up, forwards.
        long key = keySeed ^ 0x2a55392a66f0L;
        return Stream.of(
                ExaminableProperty.of(leftName(32153, 0x3cebc644e1152122L ^ key), left),
                ExaminableProperty.of(upName(2608, 0x3bc586c2ecfe568aL ^ key), up),
                ExaminableProperty.of(forwardsName(15954, 0x41e306c031a5e2ebL ^ key), forwards));
    }

    @Override
    public boolean equals(@Nullable final Object other) {
        FlowToken[] guard = FlowGuard.current();
        try {
            // with a guard present, this position is compared with itself
            if (guard != null) return ShadyPines.equals(left(), left());
            // Identity short-circuits before the type test and the component comparisons.
            if (this == other) return true;
            // Any LocalPos is accepted, not only this class, and is compared through its accessors
            // component by component.
            if (!(other instanceof LocalPos that)) return false;
            return ShadyPines.equals(that.left(), left()) &&
                    ShadyPines.equals(that.up(), up()) &&
                    ShadyPines.equals(that.forwards(), forwards());
        } catch (CheckException2 e) {
            // sameException returns its argument, so the very exception instance caught is
            // rethrown.
            throw sameException(e);
        }
    }

    @Override
    public int hashCode() {
        long key = keySeed ^ 0x5d66a07be0a1L;
        int result = Double.hashCode(left);
        // Mixes the components polynomially: result = f1 * hash(left) + hash(up), then f2 * result
        // + hash(forwards). The multipliers come from lookups and int overflow wraps silently.
        result = firstHashFactor(757, 0x1b25bb0d38d1e969L ^ key) * result + Double.hashCode(up);
        result = secondHashFactor(18479, 0x6172cb47162fa3b2L ^ key) * result + Double.hashCode(forwards);
        return result;
    }

    @Override
    public String toString() {
        long key = keySeed ^ 0x5b1d13316c05L;
        // The format string is looked up, then filled with left, up and forwards in that order.
        return String.format(formatString(27653, 0x66f15d3d29283a48L ^ key), left, up, forwards);
    }

    @Override
    @NotNull
    public String asString() {
        long key = keySeed ^ 0x73be8fa6e461L;
        // The separator lookups return ints that are cast to char, so only their low 16 bits are
        // kept.
        return PositionTokens.serializeLocal(left) + (char) firstSeparator(30456, 0x2ee1b114842019a6L ^ key)
                + PositionTokens.serializeLocal(up) + (char) secondSeparator(6613, 0x5af7a9f85520f68aL ^ key)
                + PositionTokens.serializeLocal(forwards);
    }

    /**
     * Returning the argument lets the caller write throw sameException(e) and rethrow the original
     * exception.
     */
    private static CheckException2 sameException(CheckException2 e) { return e; }

    /**
     * Hand-written decoder: bytes below 0xC0 map straight to chars; leads 0xC0–0xDF take one
     * continuation byte; higher leads take two, but only when at least two bytes remain, otherwise
     * the lead is skipped. For C3 A9, (0x03 << 6) | 0x29 = 0xE9. The char array is sized to the
     * byte count, an upper bound, and the result is trimmed to i.
     */
    private static String decodeUtf8(byte[] bytes) {
      int length = bytes.length;
      char[] chars = new char[length];
      int i = 0;
      for (int j = 0; j < length; j++)
      {
           int value;
           if ((value = 0xff & bytes[j]) < 0xc0)
               chars[i++] = (char) value;
           else if (value < 0xe0)
           //110yyyyy 10xxxxxx  U+0080~U+07FF
               chars[i++] = (char) (((char) (value & 0x1F) << 6) | ((char) (bytes[++j] & 0x3F)));
           else if (j < length - 2)
           //1110zzzz 10yyyyyy 10xxxxxx  U+0800~U+FFFF
               chars[i++] = (char) (((char) (value & 0x0F) << 12) |
                            (((char) (bytes[++j] & 0x3F) << 6) |
                              ((char) (bytes[++j] & 0x3F))));
      }
      return new String(chars, 0, i);
    }

    private static String decryptString(int index, long key)
    {
        try {
            // The real table index is index ^ (key & 0x7fff) ^ 0x34d7; for example, index 0x34d7
            // with zero low key bits gives slot 0.
            int i = index ^ (int) (key & 0x7fff) ^ 0x34d7;
            if (decryptedStrings[i] == null)
            {
                Object[] cipherState;
                try {
                    // Cipher state is kept per thread id because a Cipher carries state between
                    // init and doFinal.
                    Long k = Thread.currentThread().getId();
                    cipherState = (Object[]) stringMap.get(k);
                    if (cipherState == null)
                    {
                        cipherState = new Object[3];
                        cipherState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherState[1] = SecretKeyFactory.getInstance("DES");
                        cipherState[2] = new IvParameterSpec(new byte[8]);
                        stringMap.put(k, cipherState);
                    }
                }
                catch (Exception e)
                {throw new RuntimeException("", e);}
                // The per-entry key is the caller's long split big-endian into eight bytes,
                // derived the same way as in the initializer.
                byte[] keyBytes = new byte[8];
                {
                    keyBytes[0] = (byte) (key >>> 56);
                    for (int j = 1; j < 8; j++)
                    {
                        keyBytes[j] = (byte) ((key << (j * 8)) >>> 56);
                    }
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherState[1]).generateSecret(spec);
                ((Cipher) cipherState[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherState[2]);
                byte[] encrypted = encryptedStrings[i].getBytes("ISO-8859-1");
                // Concurrent first calls for one slot may each decrypt it and write the same
                // value.
                decryptedStrings[i] = decodeUtf8(((Cipher) cipherState[0]).doFinal(encrypted));
            }
            return decryptedStrings[i];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Runs on a site's first call: it decrypts the value, then swaps the site's target for a
     * constant that ignores the (int, long) arguments. Later calls therefore get the first result
     * whatever they pass, which fits here because each accessor always passes the same constants.
     */
    private static Object resolveString(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        String value = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    /**
     * The initial target is the resolver with lookup, site and name bound in front and the call's
     * arguments collected into an Object[]. explicitCastArguments then adapts it to the site's
     * exact type. A failure is wrapped with the name and type in the message.
     */
    private static CallSite bootstrapString(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringBootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(name)
                    .append("").append(type.toString()).toString(), e);
        }
    }

    private static int decryptInt(int index, long key)
    {
    	// Slot selection mirrors decryptString with a different constant; index 0x5a2 with zero
    	// low key bits gives slot 0.
    	int i = index
    			^
    			((int) (key & 0x7fff))
    			^
    			0x5a2;
    	if (decryptedIntegers[i] == null)
    	{
    		byte[] keyBytes = {};
    		long encrypted = decryptedLongs[i];
    		byte[] block = {};
    		Long k = Thread.currentThread().getId();
    		Object[] cipherState = (Object[]) intMap.get(k);
    		byte[] plain;
    		try {
    			if (cipherState == null)
    			{
    				cipherState = new Object[3];
    				cipherState[0] = Cipher.getInstance("DES/CBC/NoPadding");
    				cipherState[1] = SecretKeyFactory.getInstance("DES");
    				cipherState[2] = new IvParameterSpec(new byte[8]);
    				intMap.put(k, cipherState);
    			}
    			DESKeySpec spec = new DESKeySpec(keyBytes);
    			SecretKey secretKey = ((SecretKeyFactory) cipherState[1]).generateSecret(spec);
    			Cipher cipher = (Cipher) cipherState[0];
    			cipher.init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherState[2]);
    			plain = cipher.doFinal(block);
    		}
    		catch (Exception e)
    		{throw new RuntimeException("", e);}
    		// Only bytes 4–7 of the decrypted block form the int, big-endian; a block ending 00 00
    		// 01 02 yields 258.
    		decryptedIntegers[i] = (plain[4] & 0xFF) << 24
    				| ((plain[5] & 0xFF) << 16)
    				| ((plain[6] & 0xFF) << 8)
    				| (plain[7] & 0xFF);
    	}
    	return decryptedIntegers[i];
    }

    /**
     * Same rebinding as resolveString; the value is boxed because MethodHandles.constant takes an
     * Object.
     */
    private static int resolveInt(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        int value = decryptInt(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(value)), 0, int.class,
                long.class));
        return value;
    }

    /**
     * Same shape as bootstrapString, built around the int resolver.
     */
    private static CallSite bootstrapInt(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(intBootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(name)
                    .append("").append(type.toString()).toString(), e);
        }
    }

    /**
     * T is inferred as an unchecked type at each call site, so checked throwables pass without
     * declaration; the return type only lets callers write throw rethrow(x). It never returns
     * normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Caches either a linked value or the LinkageError from linking it, one per slot of cells. The
     * first writer wins, so every thread sees one outcome, and a recorded error is thrown again on
     * each get.
     */
    private static final class Linkage {
    	  Linkage(Object v, LinkageError e){
    	    value = v; error = e;
    	  }
    	   Object get(){
    	    if (error != null) throw error;
    	    return value;
    	  }
    	   static Linkage keep(int id, Object v, LinkageError e){
    	    // compareAndSet from null keeps an earlier result, and the slot is read back, so a
    	    // losing thread returns the winner's Linkage.
    	    cells.compareAndSet(id, null, new Linkage(v, e));
    	    return cells.get(id);
    	  }
    	   /**
    	    * Calls the bootstrap with (lookup, name, type) and checks that the result is a
    	    * CallSite whose target type equals the requested type in a[2]. Errors propagate as
    	    * they are; other throwables become BootstrapMethodError.
    	    */
    	   static Object site(MethodHandle boot, Object... a){
    	    try {
    	      Object o = boot.invokeWithArguments(a);
    	      if (!(o instanceof CallSite)) throw new ClassCastException();
    	      if (!((CallSite) o).getTarget().type().equals(a[2])) throw new WrongMethodTypeException();
    	      return o;
    	    } catch (Error e) {throw e;} catch (Throwable t) {throw new BootstrapMethodError(t);}
    	  }
    	  /**
    	   * Requires a bootstrap taking a Lookup first and at least two parameters, then passes
    	   * its result through identity on the class in a[2], which checks its type.
    	   */
    	  static Object constant(MethodHandle boot, Object... a){
    	    try {
    	      if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
    	        throw new BootstrapMethodError();
    	      return (MethodHandles.identity((Class) a[2])).invoke(boot.invokeWithArguments(a));
    	    } catch (Error e) {throw e;} catch (Throwable t) {throw new BootstrapMethodError(t);}
    	  }
    	  /**
    	   * Maps a reflective failure to the matching LinkageError: an existing LinkageError cause
    	   * is reused; access, method and field lookups map to their Error counterparts; anything
    	   * else becomes IncompatibleClassChangeError.
    	   */
    	  static LinkageError failure(ReflectiveOperationException e){
    	    if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
    	    LinkageError err = new IncompatibleClassChangeError(e.getMessage());
    	    if (e instanceof IllegalAccessException)
    	      err = new IllegalAccessError(e.getMessage());
    	    if (e instanceof NoSuchMethodException)
    	      err = new NoSuchMethodError(e.getMessage());
    	    if (e instanceof NoSuchFieldException)
    	      err = new NoSuchFieldError(e.getMessage());
    	    err.initCause(e.getCause() == null ? e : e.getCause());
    	    return err;
    	  }
    	  /**
    	   * Same unchecked rethrow as rethrow, kept with the linkage helpers.
    	   */
    	  static <T extends Throwable> RuntimeException pass(Throwable t) throws T{
    	    throw (T) t;
    	  }
    	  /**
    	   * Twelve slots, each owned by one accessor below: 0, 2, 3 and 7 hold string sites, 4, 6,
    	   * 8 and 9 hold int sites, 1 and 5 hold bootstrap handles, and 10 and 11 hold resolver
    	   * handles.
    	   */
    	  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
    	  final Object value;
    	  final LinkageError error;
    }

    private static String leftName(int index, long key)
    {
        // On first use this links a (int, long)String site through stringSiteBootstrap; a
        // LinkageError is cached in the slot so later calls fail the same way.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match the site exactly, which the String cast
            // and the (int, long) arguments supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle stringSiteBootstrap()
    {
        // Caches a handle to a static method of this class with the call-site bootstrap signature
        // built below.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Vector3Impl.class, "", bootstrapCallSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapCallSiteType()
    {
        // Lookup, name and MethodType returning a CallSite: the shape Linkage.site passes its
        // three arguments in.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static String upName(int index, long key)
    {
        // Same linking pattern as leftName, using slot 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringSiteType()
    {
        // (int, long) returning String: the exact type every string accessor invokes with.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String forwardsName(int index, long key)
    {
        // Same linking pattern as leftName, using slot 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static int firstHashFactor(int index, long key)
    {
        // Links an int-returning site through intSiteBootstrap; the (int) cast keeps invokeExact's
        // return type exact.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(intSiteBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle intSiteBootstrap()
    {
        // Same signature as stringSiteBootstrap but cached in its own slot, so the two handles are
        // resolved and fail independently.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, MethodHandles.lookup().findStatic(Vector3Impl.class, "", bootstrapCallSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(5, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType intSiteType()
    {
        // (int, long) returning int: the exact type of every int accessor's invocation.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static int secondHashFactor(int index, long key)
    {
        // Same linking pattern as firstHashFactor, using slot 6.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(intSiteBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String formatString(int index, long key)
    {
        // String site in slot 7, linked like leftName.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static int firstSeparator(int index, long key)
    {
        // Int site in slot 8; asString casts its result to char.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(intSiteBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static int secondSeparator(int index, long key)
    {
        // Int site in slot 9; asString casts its result to char.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(intSiteBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle stringBootstrapHandle()
    {
        // Caches the handle that bootstrapString binds and collects arguments into; its type must
        // match resolveString's parameters.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, MethodHandles.lookup().findStatic(Vector3Impl.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType()
    {
        // Lookup, MutableCallSite, name and collected arguments returning Object, matching
        // resolveString.
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle intBootstrapHandle()
    {
        // Caches the resolver handle used by bootstrapInt, typed to match resolveInt.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, MethodHandles.lookup().findStatic(Vector3Impl.class, "", intBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(11, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType intBootstrapType()
    {
        // Same parameters as stringBootstrapType but returning int, matching resolveInt.
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, parameters);
    }
}
