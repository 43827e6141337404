/*
 * Implements an immutable selector text component that holds children, a style, a pattern string
 * and an optional separator component. Every copy method funnels through create, which filters the
 * children, checks that style and pattern are non-null and unboxes the separator before calling
 * the constructor. Equality and hashing extend the base class's and change when
 * StyleRegistry.markers() is non-null. The static initializer fills DES-decrypted tables.
 * Constants used by create and hashCode come through lazily linked call sites whose outcomes are
 * cached in Linkage slots, then memoised in per-index caches.
 */
package it.jalvedex.check;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import it.jalvedex.lpx.lib.kyori.adventure.internal.Internals;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;
import it.jalvedex.lpx.lib.kyori.adventure.text.ComponentLike;
import it.jalvedex.lpx.lib.kyori.adventure.text.SelectorComponent;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.Style;

final class SeparatedPattern extends StyleRegistry implements SelectorComponent {
    /**
     * Children go through ComponentLike.asComponents with the IS_NOT_EMPTY filter. The null-check
     * messages for style and pattern come from two separate string call sites, each given its own
     * seed.
     */
    static SelectorComponent create(@NotNull List<? extends ComponentLike> children, @NotNull Style style, final @NotNull String pattern, final @Nullable ComponentLike separator) {
       // The per-method key is key0 XORed with a fixed value. Each call site XORs its own long
       // with it again, so the seed that reaches decryptString or decryptInt differs from site to
       // site.
       long key = key0 ^ 0x731814cdceccL;
       return new SeparatedPattern(ComponentLike.asComponents(children, IS_NOT_EMPTY), Objects.requireNonNull(style, decryptStringSiteA(31561, 0x445641755c487806L ^ key)), Objects.requireNonNull(pattern, decryptStringSiteB(23453, 0x424b1662c198d8d3L ^ key)), ComponentLike.unbox(separator));
    }

    private final String pattern;
    @Nullable
    private final Component separator;

    /**
     * Does no null checks of its own. Callers in this class reach it only through create, which
     * does them.
     */
    SeparatedPattern(@NotNull List<Component> children, @NotNull Style style, final @NotNull String pattern, final @Nullable Component separator) {
        super(children,style);
        this.pattern = pattern;
        this.separator = separator;
    }

    @Override
    public @NotNull String pattern() {
        return this.pattern;
    }

    @Override
    public @NotNull SelectorComponent pattern(@NotNull String value) {
        // When StyleRegistry.markers() is non-null, value is ignored and this instance is returned
        // unchanged.
        if (StyleRegistry.markers() != null) return this;
        // An equal pattern returns the same instance instead of allocating. Any other value builds
        // a new component that shares the children, style and separator.
        return Objects.equals(this.pattern, value) ?  this  : create(this.children, this.style, value, this.separator);
    }

    @Override
    public @Nullable Component separator() {
        return this.separator;
    }

    @Override
    public @NotNull SelectorComponent separator(@Nullable ComponentLike value) {
        // Unlike pattern(String), this always builds a new instance, even when value equals the
        // current separator.
        return create(this.children, this.style, this.pattern, value);
    }

    @Override
    public @NotNull SelectorComponent children(@NotNull List<? extends ComponentLike> value) {
        return create(value, this.style, this.pattern, this.separator);
    }

    @Override
    public @NotNull SelectorComponent style(@NotNull final Style value) {
        return create(this.children, value, this.pattern, this.separator);
    }

    @Override
    public boolean equals(final @Nullable Object other) {
        // The markers array is read once, so both branches below work from the same snapshot.
        final Marker[] markers = StyleRegistry.markers();
        // With markers present only the pattern is compared
        if (markers == null) {
            if (this == other) return true;

            if (!(other instanceof SelectorComponent)) return false;

            if (!super.equals(other)) return false;
        }

        // With markers set, the identity, type and superclass checks above are skipped. In that
        // case other must be a non-null SelectorComponent for this cast and the pattern() call to
        // succeed.
        final var tmp = (SelectorComponent) other;

        if (!Objects.equals(this.pattern, tmp.pattern())) return false;

        // With markers set, the separator is not compared, so two components with equal patterns
        // count as equal.
        if (markers != null) return true;

        if (!Objects.equals(this.separator, tmp.separator()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        long key = key0 ^ 0x681b982d1ea2L;
        // Starts from the base class hash and folds in the pattern, then the separator, each time
        // multiplying by a constant fetched from its own int call site. Objects.hashCode gives 0
        // for a null separator.
        var hash = super.hashCode();
        // pattern is never null for instances built by create, so calling hashCode on it directly
        // does not need a guard.
        hash = decryptIntSiteA(31889, 0x6df9e940f4994bacL ^ key) * hash + this.pattern.hashCode();
        hash = decryptIntSiteB(4983, 0x47230350962aa44bL ^ key) * hash + Objects.hashCode(this.separator);
        return hash;
    }

    @Override
    public String toString() {
        return Internals.toString(this);
    }

    @Override
    public @NotNull SelectorComponent.Builder toBuilder() {
        // Copies every field into a fresh builder, so building it without changes yields a
        // component equal to this one.
        return Component.selector().pattern(this.pattern).separator(this.separator).style(this.style).append(this.children);
    }

    /**
     * strings0 holds the ciphertext entries and stringCache0 holds their decoded forms, indexed
     * the same way.
     */
    private final static String[] strings0, stringCache0;
    /**
     * Maps a thread id to that thread's cipher, key factory and IV triple for string decoding.
     */
    private final static Map threadCiphers0;
    /**
     * seeds0 holds 8-byte blocks and intCache0 holds the ints decoded from them, indexed the same
     * way.
     */
    private final static long[] seeds0;
    private final static Integer[] intCache0;
    /**
     * Maps a thread id to a cipher triple for the unpadded block decoding used by decryptInt.
     */
    private final static Map threadBlockCiphers0;
    private final static long key0 = 51663870553645L;
    static {
        // Table setup must finish before any decryptString or decryptInt call, because both read
        // strings0 or seeds0 by index.
        threadCiphers0 = new HashMap(13);
        try {
	    byte[] bArray = new byte[8];
	    int count = 0;
	    int total = "".length();
	    long key = key0 ^ 0x235fb79995c8L;
	    Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
	    SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
	    // Writes the key into bArray in big-endian order. For key 0x0102030405060708, the loop
	    // yields bytes 1, 2, 3 … 8.
	    bArray[0] = (byte) (key >>> 56);
	    for (int i=1;i < 8;i++) {
	        int shift = i * 8;
	        long bits = key << shift;
	        bArray[i] = (byte) (bits >>> 56);
	    }
	    // Uses DES in CBC mode with a zero-filled 8-byte IV.
	    cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bArray)), new IvParameterSpec(new byte[8]));
	    String[] tempArray = new String[2];
	    String encrypted = "";
	    // The first segment is 16 characters long. Each later segment's length is read from the
	    // single character that follows the previous segment.
	    char keyChar = 16;
	    int first = -1;
	    Charset charset = Charset.forName("ISO-8859-1");
	    byte[] bts = null;
	    // With first starting at -1, the first pass reads characters 0–15. first then becomes 16;
	    // if input remains, the char at 16 gives the next length and reading resumes at 17.
	    while (true) {
	        first++;
	        String sub = encrypted.substring(first, first + keyChar);
	        // ISO-8859-1 maps each char below 256 to one byte of the same value, so the bytes
	        // match the stored ciphertext one for one.
	        bts = sub.getBytes(charset);
	        // Interning makes equal decoded strings share one instance.
	        sub = decodeUtf8(cipher.doFinal(bts)).intern();
	        tempArray[count++] = sub;
	        if ((first += keyChar) >= total) {
		    break;
	        }
	        keyChar = encrypted.charAt(first);
	    }
	    strings0 = tempArray;
        } catch (Throwable e) {
	    // Rethrows any failure unchanged. A failure here leaves the class uninitialized.
	    throw sneakyThrow(e);
        }
        stringCache0 = new String[2];
        threadBlockCiphers0 = new HashMap(13);
        try {
	    byte[] bArray = new byte[8];
	    int count = 0;
	    String encrypted = "";
	    int total = "".length();
	    long key = key0 ^ 0x235fb79995c8L;
	    // This second table is read as raw 8-byte blocks, so it uses DES/CBC/NoPadding. Mode 2 is
	    // Cipher.DECRYPT_MODE.
	    Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
	    SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
	    bArray[0] = (byte) (key >>> 56);
	    for (int i=1;i < 8;i++) {
	        int shift = i * 8;
	        long bits = key << shift;
	        bArray[i] = (byte) (bits >>> 56);
	    }
	    cipher.init(2, factory.generateSecret(new DESKeySpec(bArray)), new IvParameterSpec(new byte[8]));
	    long[] tempArray = new long[2];
	    int first = 0;
	    int last = 0;
	    Charset charset = Charset.forName("ISO-8859-1");
	    byte[] bts = null;
	    // Each pass consumes exactly 8 characters and stores one long at the next index; count
	    // tracks how many have been stored.
	    while (true) {
	        int from = first;
	        first += 8;
	        String sub = encrypted.substring(from, first);
	        bts = sub.getBytes(charset);
	        // Packs 8 bytes into a long in big-endian order, most significant byte first.
	        long l = ((bts[0] & 0xFFL) << 56) | ((bts[1] & 0xFFL) << 48) | ((bts[2] & 0xFFL) << 40) | ((bts[3] & 0xFFL) << 32) | ((bts[4] & 0xFFL) << 24) | ((bts[5] & 0xFFL) << 16) | ((bts[6] & 0xFFL) << 8) | (bts[7] & 0xFFL);
	        last = count++;
	        bts = new byte[0];
	        bts = cipher.doFinal(bts);
	        long l2 = ((bts[0] & 0xFFL) << 56) | ((bts[1] & 0xFFL) << 48) | ((bts[2] & 0xFFL) << 40) | ((bts[3] & 0xFFL) << 32) | ((bts[4] & 0xFFL) << 24) | ((bts[5] & 0xFFL) << 16) | ((bts[6] & 0xFFL) << 8) | (bts[7] & 0xFFL);
	        tempArray[last] = l2;
	        if (first >= total) {
		  break;
	        }
	    }
	    seeds0 = tempArray;
        } catch (Throwable e) {
	    throw sneakyThrow(e);
        }
        intCache0 = new Integer[2];
    }
    /**
     * Returns its argument unchanged.
     */
    private static CheckException2 checked(CheckException2 t) {
        return t;
    }

    // Decodes modified UTF-8 bytes into a string
    private static String decodeUtf8(byte[] bArray) {
        // Each output char consumes at least one input byte, so an array as long as the input is
        // always large enough. result counts the chars actually written.
        char[] temp = new char[bArray.length];
        int result = 0;
        for (int i = 0; i < temp.length; i++) {
	    int first = bArray[i] & 255;
	    // Bytes below 192 are copied as they are, including stray continuation bytes in the range
	    // 0x80–0xBF.
	    if (first < 192) {
	      temp[result++] = (char) first;
	    } else if (first < 224) {
	      // A two-byte form takes 5 bits from the lead byte and 6 from the next. For example, 0xC3
	      // 0xA9 gives (3 << 6) | 0x29 = 0xE9.
	      char char0 = (char) ((first & 31) << 6);
	      char0 |= (char) (bArray[++i] & 63);
	      temp[result++] = char0;
	    } else if (i < temp.length - 2) {
	      char char0 = (char) ((first & 15) << 12);
	      char0 |= (char) ((bArray[++i] & 63) << 6);
	      char0 |= (char) (bArray[++i] & 63);
	      temp[result++] = char0;
	    }
        }
        return new String(temp, 0, result);
    }
    private static String decryptString(int seedPart, long seed) {
        try {
	  // The slot index mixes seedPart, the low 15 bits of seed and a fixed value. Both seedPart
	  // and seed must therefore come from the matching call site for the index to land inside
	  // strings0.
	  int index = seedPart ^ (int) (seed & 0x7FFF) ^ 0x23ae;
	  // Each slot is decoded at most once per cache fill; later calls return the cached string.
	  if (stringCache0[index] == null) {
	      Object[] triplet = null;
	      try {
		// Cipher objects are not shared across threads, so each thread id gets its own triple in
		// threadCiphers0.
		Long tid = Thread.currentThread().getId();
		triplet = (Object[]) threadCiphers0.get(tid);
		if (triplet == null) {
		  triplet = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"),
		     SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
		  threadCiphers0.put(tid, triplet);
		}
	      } catch (Exception e) {
		throw new RuntimeException("", e);
	      }
	      byte[] bArray = new byte[8];
	      // The DES key is built from the seed's eight bytes in big-endian order, the same way as
	      // in the static initializer.
	      bArray[0] = (byte) (seed >>> 56);
	      for (int i=1;i < 8;i++) {
		int shift = i * 8;
		long bits = seed << shift;
		bArray[i] = (byte) (bits >>> 56);
	      }
	      DESKeySpec keySpec = new DESKeySpec(bArray);
	      SecretKey key = ((SecretKeyFactory) triplet[1]).generateSecret(keySpec);
	      ((Cipher) triplet[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec) triplet[2]);
	      Charset charset = Charset.forName("ISO-8859-1");
	      byte[] bts = strings0[index].getBytes(charset);
	      stringCache0[index] = decodeUtf8(((Cipher) triplet[0]).doFinal(bts));
	  }
	  return stringCache0[index];
        } catch (Throwable e) {
	  throw sneakyThrow(e);
        }
    }
    /**
     * After the first call, the site's target is replaced with a constant handle that drops the
     * int and long arguments. Later invocations therefore return the string without decoding
     * again.
     */
    private static Object bootstrapString(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] args) {
        String result = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        MethodHandle handle = MethodHandles.dropArguments(MethodHandles.constant(String.class, result), 0, int.class, long.class);
        callSite.setTarget(handle);
        return result;
    }

    /**
     * The initial target gathers the call's arguments into an Object[] and prepends lookup,
     * callSite and name, so the first call reaches bootstrapString. explicitCastArguments adapts
     * the Object result to the site's String return type.
     */
    private static CallSite bootstrapStringSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
	    MethodHandle handle = MethodHandles.insertArguments(stringBootstrap().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name);
	    handle = MethodHandles.explicitCastArguments(handle, type);
	    callSite.setTarget(handle);
        } catch (Exception e) {
	    // The message pairs the site name with its type, so a linkage failure shows which site
	    // broke.
	    throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return callSite;
    }
    private static int decryptInt(int seedPart, long seed) {
        // Uses a different fixed value from decryptString, so int and string slots are indexed
        // independently.
        int index = seedPart ^ (int) (seed & 0x7FFF) ^ 0x47b2;
        if (intCache0[index] == null) {
            byte[] bArray = new byte[0];
            long l = seeds0[index];
            byte[] bts = new byte[0];
            bts = new byte[0];
            Object[] triplet = null;
            try {
                Long tid = Thread.currentThread().getId();
                triplet = (Object[]) threadBlockCiphers0.get(tid);
                if (triplet == null) {
                    triplet = new Object[]{Cipher.getInstance("DES/CBC/NoPadding"),
                        SecretKeyFactory.getInstance("DES"), new IvParameterSpec((byte[])new byte[8])};
                    threadBlockCiphers0.put(tid, triplet);
                }
                DESKeySpec keySpec = new DESKeySpec(bArray);
                SecretKey key = ((SecretKeyFactory) triplet[1]).generateSecret(keySpec);
                ((Cipher) triplet[0]).init(2, key, (IvParameterSpec) triplet[2]);
                bts = ((Cipher) triplet[0]).doFinal(bts);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
            // Takes the int from the last four bytes of the block, in big-endian order. The first
            // four bytes are unused.
            int result = (bts[4] & 0xFF) << 24 | (bts[5] & 0xFF) << 16 | (bts[6] & 0xFF) << 8 | (bts[7] & 0xFF);
            // Boxed into intCache0, where null marks a slot that has not been computed yet.
            intCache0[index] = result;
        }
        return intCache0[index];
    }
    /**
     * Works like bootstrapString but for int constants. Relinking to a constant handle means later
     * hashCode calls skip decodeInt entirely.
     */
    private static int bootstrapInt(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] args) {
        int result = decryptInt(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        MethodHandle handle = MethodHandles.dropArguments(MethodHandles.constant(int.class, result), 0, int.class, long.class);
        callSite.setTarget(handle);
        return result;
    }

    /**
     * Works like bootstrapStringSite, but its first call is routed to the int bootstrap.
     */
    private static CallSite bootstrapIntSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
	    MethodHandle handle = MethodHandles.insertArguments(intBootstrap().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name);
	    handle = MethodHandles.explicitCastArguments(handle, type);
	    callSite.setTarget(handle);
        } catch (Exception e) {
	    throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return callSite;
    }
    /**
     * The unchecked cast lets a checked Throwable escape without a throws clause. Declaring a
     * RuntimeException return lets callers write throw sneakyThrow(e) so the compiler sees the
     * branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T { throw (T) e; }
    /**
     * Uses slot 0. The first call links a site through stringSiteBootstrap and caches either the
     * site or the LinkageError, so a failed link fails the same way on every later call.
     * invokeExact needs the exact (int, long)String type.
     */
    private static String decryptStringSiteA(int arg0, long arg1) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
          try {
            cell = Linkage.keep(0, Linkage.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringDecryptType()), null);
          } catch (LinkageError err) {
            cell = Linkage.keep(0, null, err);
          }
        }
        try {
          return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
          // Rethrows whatever the target threw, unwrapped.
          throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 1. A ReflectiveOperationException from the lookup becomes a LinkageError and is
     * cached, so every caller sees the same error.
     */
    private static MethodHandle stringSiteBootstrap() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
          try {
            cell = Linkage.keep(1, MethodHandles.lookup().findStatic(SeparatedPattern.class, "", siteBootstrapType()), null);
          } catch (ReflectiveOperationException err) {
            cell = Linkage.keep(1, null, Linkage.failure(err));
          } catch (LinkageError err) {
            cell = Linkage.keep(1, null, err);
          }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Standard bootstrap shape: it receives a lookup, a name and a MethodType, and returns a
     * CallSite.
     */
    private static MethodType siteBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringDecryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }
    /**
     * Uses slot 2. Its call site is separate from decryptStringSiteA's, so each caches its own
     * constant after the first call.
     */
    private static String decryptStringSiteB(int arg0, long arg1) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
          try {
            cell = Linkage.keep(2, Linkage.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringDecryptType()), null);
          } catch (LinkageError err) {
            cell = Linkage.keep(2, null, err);
          }
        }
        try {
          return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
          throw Linkage.pass(t);
        }
    }
    /**
     * Uses slot 3. Linked like the string sites, but through intSiteBootstrap with an (int,
     * long)int type.
     */
    private static int decryptIntSiteA(int arg0, long arg1) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
          try {
            cell = Linkage.keep(3, Linkage.site(intSiteBootstrap(), MethodHandles.lookup(), "", intDecryptType()), null);
          } catch (LinkageError err) {
            cell = Linkage.keep(3, null, err);
          }
        }
        try {
          return (int) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
          throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 4. It resolves the int site bootstrap with the same failure caching as
     * stringSiteBootstrap.
     */
    private static MethodHandle intSiteBootstrap() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
          try {
            cell = Linkage.keep(4, MethodHandles.lookup().findStatic(SeparatedPattern.class, "", siteBootstrapType()), null);
          } catch (ReflectiveOperationException err) {
            cell = Linkage.keep(4, null, Linkage.failure(err));
          } catch (LinkageError err) {
            cell = Linkage.keep(4, null, err);
          }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType intDecryptType() {
        return MethodType.methodType(int.class, new Class<?>[]{int.class, long.class});
    }
    /**
     * Uses slot 5, a second int site, independent of decryptIntSiteA.
     */
    private static int decryptIntSiteB(int arg0, long arg1) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
          try {
            cell = Linkage.keep(5, Linkage.site(intSiteBootstrap(), MethodHandles.lookup(), "", intDecryptType()), null);
          } catch (LinkageError err) {
            cell = Linkage.keep(5, null, err);
          }
        }
        try {
          return (int) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
          throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 6. The requested type matches bootstrapString's parameter list.
     */
    private static MethodHandle stringBootstrap() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
          try {
            cell = Linkage.keep(6, MethodHandles.lookup().findStatic(SeparatedPattern.class, "", stringBootstrapType()), null);
          } catch (ReflectiveOperationException err) {
            cell = Linkage.keep(6, null, Linkage.failure(err));
          } catch (LinkageError err) {
            cell = Linkage.keep(6, null, err);
          }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType stringBootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    /**
     * Uses slot 7. The requested type matches bootstrapInt's parameter list.
     */
    private static MethodHandle intBootstrap() {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
          try {
            cell = Linkage.keep(7, MethodHandles.lookup().findStatic(SeparatedPattern.class, "", intBootstrapType()), null);
          } catch (ReflectiveOperationException err) {
            cell = Linkage.keep(7, null, Linkage.failure(err));
          } catch (LinkageError err) {
            cell = Linkage.keep(7, null, err);
          }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType intBootstrapType() {
        return MethodType.methodType(int.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    // Lazily linked call sites and handles, one per slot
    private static final class Linkage {
        /**
         * Holds eight slots, indexed 0 to 7 by the accessors above. An empty slot means that
         * accessor has not been linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(8);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
        }

        /**
         * compareAndSet installs a cell only into an empty slot. When two threads race, the
         * loser's cell is discarded and both return the winner's, so every caller sees one outcome
         * per slot.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
          cells.compareAndSet(slot, null, new Linkage(value, error));
          return cells.get(slot);
        }

        /**
         * A cached error is rethrown on each call, never retried.
         */
        Object get() {
          if (this.error != null) {
            throw this.error;
          }
          return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type). It rejects a result that is not a
         * CallSite, or whose target type differs from the requested type in args[2]. Errors pass
         * through; anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle supplier, Object... args) {
          try {
            Object result = supplier.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
              throw new ClassCastException();
            }
            if (!((CallSite) result).getTarget().type().equals(args[2])) {
              throw new WrongMethodTypeException();
            }
            return result;
          } catch (Error e) {
            throw e;
          } catch (Throwable t) {
            throw new BootstrapMethodError(t);
          }
        }

        /**
         * Requires a bootstrap that takes at least two parameters, with a Lookup first. Its result
         * is passed through an identity handle of the class in args[2], which casts it to that
         * type.
         */
        static Object constant(MethodHandle supplier, Object... args) {
          try {
            if (supplier.type().parameterCount() < 2 || supplier.type().parameterType(0) != MethodHandles.Lookup.class) {
              throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class) args[2]).invoke(supplier.invokeWithArguments(args));
          } catch (Error e) {
            throw e;
          } catch (Throwable t) {
            throw new BootstrapMethodError(t);
          }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception is
         * mapped to its matching error: IllegalAccessException to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
          if (cause.getCause() instanceof LinkageError) {
            return (LinkageError) cause.getCause();
          }
          LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
          if (cause instanceof IllegalAccessException) {
            e = new IllegalAccessError(cause.getMessage());
          }
          if (cause instanceof NoSuchMethodException) {
            e = new NoSuchMethodError(cause.getMessage());
          }
          if (cause instanceof NoSuchFieldException) {
            e = new NoSuchFieldError(cause.getMessage());
          }
          // Chains the underlying cause when one exists, otherwise the reflective exception
          // itself.
          e.initCause(cause.getCause() == null ? cause : cause.getCause());
          return e;
        }

        /**
         * Rethrows t unchanged without a throws clause, the same way sneakyThrow does.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
          throw (T) t;
        }
      }
}
