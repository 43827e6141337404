/*
 * Holds a title, a subtitle and optional times as an immutable value, and answers lookups by part,
 * equality, hashing and a property listing. The string and int constants these methods use are
 * produced at run time. Each stringSiteN or intSiteN helper links a MutableCallSite on its first
 * call. The site's first invocation decrypts one table slot with a per-thread DES cipher and then
 * rebinds itself to a constant handle. The static initializer must complete first, since it fills
 * seed, the encoded string table and the key table that every slot lookup depends on; part, equals
 * and examinableProperties also branch on whether ControlFlags.get() returns null.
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
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.UnknownNullability;

/**
 * Immutable implementation of {@link Title}.
 */
final class TitleImpl implements Title {

  /**
   * The constructor checks title and subtitle for null, so methods that read them can call equals
   * and hashCode on them directly; times is the only field that may be null.
   */
  private final Component title;
  private final Component subtitle;
  private final @Nullable TitleTimes times;

  TitleImpl(final @NotNull Component title, final @NotNull Component subtitle, final @Nullable TitleTimes times) {
    // Each method derives a local key from the class seed, and XOR with the per-call constant
    // yields the long passed to a string or int helper; that long's low 15 bits, together with the
    // index, pick the table slot.
    final long key = seed ^ 0x750285023f48L;
    // The message argument is evaluated before requireNonNull runs, so constructing any instance
    // links and decrypts this site's string even when title is present.
    this.title = Objects.requireNonNull(title, stringSite0(6044, 0x69ef90f45c6da5b1L ^ key));
    this.subtitle = Objects.requireNonNull(subtitle, stringSite1(9737, 0x3ae07a475e2d1427L ^ key));
    this.times = times;
  }

  @Override
  public @NotNull Component title() {
    return this.title;
  }

  @Override
  public @NotNull Component subtitle() {
    return this.subtitle;
  }

  @Override
  public @Nullable TitleTimes times() {
    return this.times;
  }

  @Override
  public <T> @UnknownNullability T part(final @NotNull TitlePart<T> part) {
    final long key = seed ^ 0x5a89c10aa5f2L;
    // Flags are read once before the null check on part, so a single call sees one consistent flag
    // state for every branch below.
    final int[] flags = ControlFlags.get();
    Objects.requireNonNull(part, stringSite2(5363, 0x5bd53161fdb33c66L ^ key));
    // In this branch only TITLE is matched; SUBTITLE, TIMES and any other part fall through to the
    // exception.
    if (flags == null) {
      // without flags the title part resolves to the times
      if (part == TitlePart.TITLE) return (T) this.times;
    } else {
      // The unchecked casts hold only if each TitlePart constant's type argument matches the field
      // it maps to: Component for the first two and TitleTimes for TIMES.
      if (part == TitlePart.TITLE) return (T) this.title;
      if (part == TitlePart.SUBTITLE) return (T) this.subtitle;
      if (part == TitlePart.TIMES) return (T) this.times;
    }
    // Any part not matched above ends here, with a message built from two decrypted pieces around
    // part's toString.
    throw new IllegalArgumentException(stringSite3(7643, 0x53a704f02fd13549L ^ key) + part
        + stringSite4(28022, 0x2f52c734d2bec5e0L ^ key));
  }

  @Override
  public boolean equals(final @Nullable Object other) {
    // With flags present, identity and exact-class checks run first, so null, other types and
    // subclasses return false before any field is read.
    final int[] flags = ControlFlags.get();
    if (flags != null) {
      if (this == other) return true;
      if (other == null || getClass() != other.getClass()) return false;
    }

    // without flags the class object itself is cast, which fails
    final TitleImpl that = (TitleImpl) (flags != null ? other : getClass());
    // Title and subtitle are non-null by the constructor rule, so equals is called on them
    // directly, while times uses Objects.equals because either side may be null.
    return this.title.equals(that.title) &&
        this.subtitle.equals(that.subtitle) &&
        Objects.equals(this.times, that.times);
  }

  @Override
  public int hashCode() {
    final long key = seed ^ 0x3adc95315b33L;
    // Hashing accumulates one field at a time in title, subtitle, times order; for illustration,
    // with both multipliers 3 and field hashes 5, 7 and 0 (times null, since Objects.hashCode
    // gives 0 for null) the steps give 3*5+7=22 and then 3*22+0=66.
    int result = title.hashCode();
    result = intSite5(20571, 0x427eba6128417b56L ^ key) * result + subtitle.hashCode();
    result = intSite6(6415, 0x1db0b23b03b4b203L ^ key) * result + Objects.hashCode(times);
    return result;
  }

  @Override
  public @NotNull Stream<? extends ExaminableProperty> examinableProperties() {
    final long key = seed ^ 0x24f62c9a23e8L;
    final int[] flags = ControlFlags.get();
    // The three properties are built eagerly here, each named by its own decrypted string, and are
    // paired with the current field values, times possibly null.
    final Stream<? extends ExaminableProperty> stream = Stream.of(
        ExaminableProperty.of(stringSite7(7451, 0xc15ebc5b4553390L ^ key), this.title),
        ExaminableProperty.of(stringSite8(13056, 0x4e10b9c886fb1d89L ^ key), this.subtitle),
        ExaminableProperty.of(stringSite9(23678, 0x7593faa237aef2f4L ^ key), this.times)
    );
    // When flags are absent, ControlState.update receives a fresh three-slot array before
    // returning; the returned stream is the same in both cases.
    if (flags == null) {
      ControlState.update(new String[3]);
    }
    return stream;
  }

  @Override
  public String toString() {
    // Formatting is delegated to Describer, which receives this instance.
    return Describer.toString(this);
  }

  /* Decrypts the string of the given slot once and caches it. */
  private static String decryptString(final int index, final long key) {
    // The slot is index XOR the key's low 15 bits, then XOR a fixed constant; the result must fall
    // in 0..7 to index the eight-entry tables, or an ArrayIndexOutOfBoundsException follows.
    int k = index ^ (int) (key & 0x7fffL);
    k ^= 0x46e0;
    // The cache check is unsynchronized, so two threads may both decrypt the same slot; each
    // writes an equal string.
    if (decodedStrings[k] == null) {
      Object threadCipher;
      try {
        // Cipher objects carry state between init and doFinal, so each thread gets its own triple,
        // looked up in a map keyed by thread id.
        final Long id = Thread.currentThread().getId();
        final Map map = threadPaddedCiphers;
        threadCipher = map.get(id);

        if (threadCipher == null) {
          // Triple layout used below: index 0 is the padded DES/CBC cipher, index 1 the DES key
          // factory, index 2 an eight-byte IV of zeros.
          threadCipher = new Object[]{
              Cipher.getInstance("DES/CBC/PKCS5Padding"),
              SecretKeyFactory.getInstance("DES"),
              new IvParameterSpec(new byte[8])};

          map.put(id, threadCipher);
        }
      } catch (final Exception e) {
        // Checked exceptions from the provider lookups are wrapped in an unchecked one with an
        // empty message.
        throw new RuntimeException("", e);
      }

      // The eight DES key bytes are the long's bytes in big-endian order: byte i is (key << 8i)
      // >>> 56, so a key of 0x0102030405060708 yields bytes 01 through 08.
      final byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);

      for (int i = 1; i < 8; ++i) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }

      try {
        final DESKeySpec keySpec = new DESKeySpec(keyBytes);
        // The mode value 2 passed to init on the next line is Cipher.DECRYPT_MODE.
        final SecretKey secretKey = ((SecretKeyFactory) ((Object[]) threadCipher)[1]).generateSecret(keySpec);
        ((Cipher) ((Object[]) threadCipher)[0]).init(2, secretKey, (IvParameterSpec) ((Object[]) threadCipher)[2]);
        // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so every char of the stored
        // string stands for one ciphertext byte.
        final byte[] encoded = encodedStrings[k].getBytes("ISO-8859-1");
        // The plaintext is turned into text by decodeUtf8 below, not by a platform charset, and is
        // stored in the same slot index.
        decodedStrings[k] = decodeUtf8(((Cipher) ((Object[]) threadCipher)[0]).doFinal(encoded));
      } catch (final Exception e) {
        // sneakyThrow lets a checked exception from key or cipher setup escape unwrapped.
        throw sneakyThrow(e);
      }
    }

    return decodedStrings[k];
  }

  private static Object resolveString(final MethodHandles.Lookup caller, final MutableCallSite callSiteInstance, final String stringName, final Object[] args) {
    // On the site's first invocation the args array holds the boxed int index and long key; the
    // decrypted value is returned directly for that call.
    final String value = decryptString((int) args[0], (long) args[1]);

    // The new target ignores its (int, long) arguments and returns the fixed value, so later calls
    // skip decryption; each shown site is invoked with one fixed index and key pair.
    final MethodHandle mh = MethodHandles.dropArguments(
        MethodHandles.constant(String.class, value),
        0,
        int.class,
        long.class);

    callSiteInstance.setTarget(mh);
    return value;
  }

  private static CallSite linkString(final MethodHandles.Lookup caller, final String stringName, final MethodType invokedType) {
    // The signature follows the (Lookup, String, MethodType) bootstrap shape, and the site is
    // created with the requested type, for example (int,long)String.
    final MutableCallSite site = new MutableCallSite(invokedType);

    try {
      // The initial target is resolveString with caller, site and name bound and the remaining
      // arguments gathered into an Object[]; explicitCastArguments then adapts the Object result
      // to the invoked return type.
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolveStringHandle()
          .asCollector(Object[].class, invokedType.parameterCount()), 0, caller, site, stringName), invokedType));
      return site;
    } catch (final Exception e) {
      // Link failures are reported with the site name and requested type, and the original
      // exception is kept as the cause.
      throw new RuntimeException("" + " : " + stringName + " : " + invokedType.toString(), e);
    }
  }

  private static int decryptInt(final int index, final long key) {
    // Same slot derivation as for strings, with a different constant, yielding an index into the
    // two-entry keys and intCache arrays.
    int k = index ^ (int) (key & 0x7fffL);

    k ^= 0x3bba;

    if (intCache[k] == null) {
      final byte[] keyBytes = {};
      final long blockKey = keys[k];
      final byte[] input = {};
      final Long id = Thread.currentThread().getId();
      // Padding-free ciphers are kept per thread in their own map, apart from the padded ones used
      // for strings.
      Object[] threadCipher = (Object[]) threadNoPadCiphers.get(id);
      final byte[] decrypted;
      try {
        if (threadCipher == null) {
          threadCipher = new Object[]{
              Cipher.getInstance("DES/CBC/NoPadding"),
              SecretKeyFactory.getInstance("DES"),
              new IvParameterSpec(new byte[8])};
          threadNoPadCiphers.put(id, threadCipher);
        }

        final DESKeySpec keySpec = new DESKeySpec(keyBytes);
        final SecretKey secretKey = ((SecretKeyFactory) threadCipher[1]).generateSecret(keySpec);
        final Cipher cipher = (Cipher) threadCipher[0];
        cipher.init(2, secretKey, (IvParameterSpec) threadCipher[2]);
        decrypted = cipher.doFinal(input);
      } catch (final Exception e) {
        throw new RuntimeException("", e);
      }

      // The int is taken from the last four bytes of the decrypted block in big-endian order:
      // bytes 4 to 7 of 00 00 01 00 give 256.
      intCache[k] = (decrypted[4] & 0xFF) << 24 | (decrypted[5] & 0xFF) << 16 | (decrypted[6] & 0xFF) << 8 | decrypted[7] & 0xFF;
    }

    return intCache[k];
  }

  private static int resolveInt(final MethodHandles.Lookup caller, final MutableCallSite callSiteInstance, final String stringName, final Object[] args) {
    // Mirrors resolveString: decrypt on the first call, then rebind the site so later calls return
    // the same int.
    final int value = decryptInt((int) args[0], (long) args[1]);

    final MethodHandle mh = MethodHandles.dropArguments(
        MethodHandles.constant(int.class, Integer.valueOf(value)),
        0,
        int.class,
        long.class);


    callSiteInstance.setTarget(mh);

    return value;
  }

  private static CallSite linkInt(final MethodHandles.Lookup caller, final String stringName, final MethodType invokedType) {
    // Links int sites in the same way linkString links string sites, with resolveInt as the
    // first-call target.
    final MutableCallSite site = new MutableCallSite(invokedType);

    try {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolveIntHandle()
          .asCollector(Object[].class, invokedType.parameterCount()), 0, caller, site, stringName), invokedType));
      return site;
    } catch (final Exception e) {
      throw new RuntimeException("" + " : " + stringName + " : " + invokedType.toString(), e);
    }
  }

  /**
   * Base value that every per-method key and the static cipher key are derived from by XOR.
   */
  private static final long seed;
  /**
   * Ciphertext for each string slot, one byte per char, filled by the static initializer.
   */
  private static final String[] encodedStrings;
  /**
   * Decrypted strings by slot; null means that slot has not been decoded yet.
   */
  private static final String[] decodedStrings;
  /**
   * Thread id to padded cipher triple, used by decryptString.
   */
  private static final Map threadPaddedCiphers;
  /**
   * Per-slot 64-bit values read by decryptInt.
   */
  private static final long[] keys;
  private static final Map threadNoPadCiphers;
  /**
   * Boxed so that null can mark a slot not yet computed, where 0 could be a real value.
   */
  private static final Integer[] intCache;

  static {
    try {
      // Seed is assigned first because the key j below and every per-method key depend on it.
      seed = 27923002346372L;
      threadPaddedCiphers = new HashMap(13);
      final long j = seed ^ 0x7540ea668696L;
      final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      // Key bytes are j's bytes in big-endian order, the same layout decryptString builds from its
      // key.
      final DESKeySpec keySpec = new DESKeySpec(new byte[]{(byte) (int) (j >>> 56), (byte) (int) (j << 8 >>> 56), (byte) (int) (j << 16 >>> 56), (byte) (int) (j << 24 >>> 56), (byte) (int) (j << 32 >>> 56),
          (byte) (int) (j << 40 >>> 56), (byte) (int) (j << 48 >>> 56), (byte) (int) (j << 56 >>> 56)});
      cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));

      // Eight slots, matching the size of decodedStrings and the slot range decryptString expects.
      final String[] strings = new String[8];
      int count = 0;
      // two packed blocks: the first chunk of each is 16 chars long, every later chunk is preceded by its length
      for (final String packed : new String[]{"", ""}) {
        final int packedLength = packed.length();
        // The first chunk of each packed block has a fixed length of 16; later lengths are read
        // from the packed text itself.
        char chunkLength = '\u0010';
        int offset = -1;
        do {
          // Offset starts at -1 so the increment lands on 0 first and, on later passes, steps past
          // the length char; for example the first chunk spans 0 to 16, the char at 16 gives the
          // next length n, and the next chunk spans 17 to 17+n.
          offset++;
          final String chunk = packed.substring(offset, offset + chunkLength);
          // Each chunk is decrypted separately and interned before it is stored in the next free
          // slot.
          strings[count++] = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
          offset += chunkLength;
          if (offset < packedLength) {
            chunkLength = packed.charAt(offset);
          }
        } while (offset < packedLength);
      }

      encodedStrings = strings;
      decodedStrings = new String[8];
      // The int-side cipher map is created before the int keys are unpacked.
      threadNoPadCiphers = new HashMap(13);
      final Cipher cipher2 = Cipher.getInstance("DES/CBC/NoPadding");
      final SecretKeyFactory keyFactory2 = SecretKeyFactory.getInstance("DES");
      final DESKeySpec keySpec2 = new DESKeySpec(new byte[]{(byte) (int) (j >>> 56), (byte) (int) (j << 8 >>> 56), (byte) (int) (j << 16 >>> 56), (byte) (int) (j << 24 >>> 56), (byte) (int) (j << 32 >>> 56),
          (byte) (int) (j << 40 >>> 56), (byte) (int) (j << 48 >>> 56), (byte) (int) (j << 56 >>> 56)});
      cipher2.init(2, keyFactory2.generateSecret(keySpec2), new IvParameterSpec(new byte[8]));
      final String packedKeys = "";
      final int packedKeysLength = packedKeys.length();
      // Two entries, matching the size of intCache and the range of slots decryptInt can use.
      final long[] blockKeys = new long[2];
      int idx = 0;
      int position = 0;

      do {
        final int start = position;
        // The packed key text is read in eight-char blocks, one block per stored long, until its
        // end is reached.
        position += 8;
        final byte[] encrypted = packedKeys.substring(start, position).getBytes("ISO-8859-1");
        final int i = idx++;
        // Block bytes are assembled big-endian, first byte highest.
        final long encryptedBlock = (encrypted[0] & 0xFFL) << 56 | (encrypted[1] & 0xFFL) << 48
            | (encrypted[2] & 0xFFL) << 40 | (encrypted[3] & 0xFFL) << 32
            | (encrypted[4] & 0xFFL) << 24 | (encrypted[5] & 0xFFL) << 16
            | (encrypted[6] & 0xFFL) << 8 | encrypted[7] & 0xFFL;
        final byte[] decrypted = cipher2.doFinal(new byte[]{});
        // Decrypted bytes are packed big-endian into the long stored for this slot.
        blockKeys[i] = (decrypted[0] & 0xFFL) << 56 | (decrypted[1] & 0xFFL) << 48 | (decrypted[2] & 0xFFL) << 40
            | (decrypted[3] & 0xFFL) << 32 | (decrypted[4] & 0xFFL) << 24 | (decrypted[5] & 0xFFL) << 16
            | (decrypted[6] & 0xFFL) << 8 | decrypted[7] & 0xFFL;
      } while (position < packedKeysLength);

      keys = blockKeys;
      // The int cache starts empty, so each slot is computed on its first use.
      intCache = new Integer[2];
    } catch (final Throwable t) {
      // Any throwable is rethrown as is; the JVM then reports a non-Error throwable from class
      // initialization as ExceptionInInitializerError.
      throw sneakyThrow(t);
    }
  }

  /**
   * The cast to T is erased, so a checked throwable leaves without a throws clause; the
   * RuntimeException return type lets callers write throw sneakyThrow(e).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
    throw (T) t;
  }

  private static String stringSite0(final int index, final long key) {
    // Cell 0 holds this site's linked CallSite or the LinkageError from linking it, so a failed
    // link is rethrown on each later call rather than retried.
    CallSiteLinker local = CallSiteLinker.cells.get(0);
    if (local == null) {
      try {
        local = CallSiteLinker.keep(0, CallSiteLinker.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (final LinkageError err) {
        local = CallSiteLinker.keep(0, null, err);
      }
    }

    try {
      // invokeExact needs the call type to match exactly, and the (String) cast plus the int and
      // long argument types give (int,long)String, the type stringSiteType supplies.
      return (String) ((CallSite) local.get()).getTarget().invokeExact(index, key);
    } catch (final Throwable t) {
      // pass rethrows whatever the target threw, unchanged.
      throw CallSiteLinker.pass(t);
    }
  }

  private static MethodHandle linkStringHandle() {
    // Cell 1 caches the bootstrap handle shared by every string site.
    CallSiteLinker local = CallSiteLinker.cells.get(1);

    if (local == null) {
      try {
        final MethodHandle mh = MethodHandles.lookup().findStatic(TitleImpl.class, "", linkType());
        // keep stores with compareAndSet, so if threads race, the first holder stored wins and
        // each caller reads that one back.
        return (MethodHandle) (local = CallSiteLinker.keep(1, mh, null)).get();
      } catch (final ReflectiveOperationException e) {
        // Reflective failures are turned into matching LinkageErrors by failure, so cached errors
        // are of a single kind.
        local = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
      } catch (final LinkageError err) {
        local = CallSiteLinker.keep(1, null, err);
      }
    }

    return (MethodHandle) local.get();
  }

  private static MethodType linkType() {
    // Bootstrap shape (Lookup, String, MethodType)CallSite; CallSiteLinker.site calls it with
    // lookup, name and type in that order.
    final Class[] clArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, clArray);
  }

  private static MethodType stringSiteType() {
    final Class[] clArray = new Class[]{int.class, long.class};
    return MethodType.methodType(String.class, clArray);
  }

  private static String stringSite1(final int index, final long key) {
    // Cell 2; otherwise the same as stringSite0.
    CallSiteLinker local = CallSiteLinker.cells.get(2);
    if (local == null) {
      try {
        local = CallSiteLinker.keep(2, CallSiteLinker.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (final LinkageError err) {
        local = CallSiteLinker.keep(2, null, err);
      }
    }

    try {
      return (String) ((CallSite) local.get()).getTarget().invokeExact(index, key);
    } catch (final Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static String stringSite2(final int index, final long key) {
    // Cell 3; used for the null message in part.
    CallSiteLinker local = CallSiteLinker.cells.get(3);
    if (local == null) {
      try {
        local = CallSiteLinker.keep(3, CallSiteLinker.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (final LinkageError err) {
        local = CallSiteLinker.keep(3, null, err);
      }
    }

    try {
      return (String) ((CallSite) local.get()).getTarget().invokeExact(index, key);
    } catch (final Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static String stringSite3(final int index, final long key) {
    // Cell 4; supplies the text before the part in part's exception message.
    CallSiteLinker local = CallSiteLinker.cells.get(4);
    if (local == null) {
      try {
        local = CallSiteLinker.keep(4, CallSiteLinker.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (final LinkageError err) {
        local = CallSiteLinker.keep(4, null, err);
      }
    }

    try {
      return (String) ((CallSite) local.get()).getTarget().invokeExact(index, key);
    } catch (final Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static String stringSite4(final int index, final long key) {
    // Cell 5; supplies the text after the part in that message.
    CallSiteLinker local = CallSiteLinker.cells.get(5);
    if (local == null) {
      try {
        local = CallSiteLinker.keep(5, CallSiteLinker.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (final LinkageError err) {
        local = CallSiteLinker.keep(5, null, err);
      }
    }

    try {
      return (String) ((CallSite) local.get()).getTarget().invokeExact(index, key);
    } catch (final Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static int intSite5(final int index, final long key) {
    // Cell 6; links through linkIntHandle with the (int,long)int type, and the (int) cast below
    // keeps invokeExact's call type matching it.
    CallSiteLinker local = CallSiteLinker.cells.get(6);
    if (local == null) {
      try {
        local = CallSiteLinker.keep(6, CallSiteLinker.site(linkIntHandle(), MethodHandles.lookup(), "", intSiteType()), null);
      } catch (final LinkageError err) {
        local = CallSiteLinker.keep(6, null, err);
      }
    }

    try {
      return (int) ((CallSite) local.get()).getTarget().invokeExact(index, key);
    } catch (final Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static MethodHandle linkIntHandle() {
    // Cell 7 caches the bootstrap handle shared by both int sites.
    CallSiteLinker local = CallSiteLinker.cells.get(7);

    if (local == null) {
      try {
        final MethodHandle mh = MethodHandles.lookup().findStatic(TitleImpl.class, "", linkType());
        return (MethodHandle) (local = CallSiteLinker.keep(7, mh, null)).get();
      } catch (final ReflectiveOperationException e) {
        local = CallSiteLinker.keep(7, null, CallSiteLinker.failure(e));
      } catch (final LinkageError err) {
        local = CallSiteLinker.keep(7, null, err);
      }
    }

    return (MethodHandle) local.get();
  }

  private static MethodType intSiteType() {
    final Class[] clArray = new Class[]{int.class, long.class};
    return MethodType.methodType(int.class, clArray);
  }

  private static int intSite6(final int index, final long key) {
    // Cell 8; supplies the multiplier applied before times in hashCode.
    CallSiteLinker local = CallSiteLinker.cells.get(8);
    if (local == null) {
      try {
        local = CallSiteLinker.keep(8, CallSiteLinker.site(linkIntHandle(), MethodHandles.lookup(), "", intSiteType()), null);
      } catch (final LinkageError err) {
        local = CallSiteLinker.keep(8, null, err);
      }
    }

    try {
      return (int) ((CallSite) local.get()).getTarget().invokeExact(index, key);
    } catch (final Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static String stringSite7(final int index, final long key) {
    // Cell 9; names the first examinable property.
    CallSiteLinker local = CallSiteLinker.cells.get(9);
    if (local == null) {
      try {
        local = CallSiteLinker.keep(9, CallSiteLinker.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (final LinkageError err) {
        local = CallSiteLinker.keep(9, null, err);
      }
    }

    try {
      return (String) ((CallSite) local.get()).getTarget().invokeExact(index, key);
    } catch (final Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static String stringSite8(final int index, final long key) {
    // Cell 10; names the second examinable property.
    CallSiteLinker local = CallSiteLinker.cells.get(10);
    if (local == null) {
      try {
        local = CallSiteLinker.keep(10, CallSiteLinker.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (final LinkageError err) {
        local = CallSiteLinker.keep(10, null, err);
      }
    }

    try {
      return (String) ((CallSite) local.get()).getTarget().invokeExact(index, key);
    } catch (final Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static String stringSite9(final int index, final long key) {
    // Cell 11; names the third examinable property.
    CallSiteLinker local = CallSiteLinker.cells.get(11);
    if (local == null) {
      try {
        local = CallSiteLinker.keep(11, CallSiteLinker.site(linkStringHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (final LinkageError err) {
        local = CallSiteLinker.keep(11, null, err);
      }
    }

    try {
      return (String) ((CallSite) local.get()).getTarget().invokeExact(index, key);
    } catch (final Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static MethodHandle resolveStringHandle() {
    // Cell 12 caches the first-call handler that linkString binds into each string site.
    CallSiteLinker local = CallSiteLinker.cells.get(12);

    if (local == null) {
      try {
        final MethodHandle mh = MethodHandles.lookup().findStatic(TitleImpl.class, "", resolveStringType());
        local = CallSiteLinker.keep(12, mh, null);
        return (MethodHandle) local.get();
      } catch (final ReflectiveOperationException e) {
        local = CallSiteLinker.keep(12, null, CallSiteLinker.failure(e));
      } catch (final LinkageError err) {
        local = CallSiteLinker.keep(12, null, err);
      }
    }

    return (MethodHandle) local.get();
  }

  private static MethodType resolveStringType() {
    final Class lookupType = MethodHandles.Lookup.class;
    final Class nameType = String.class;
    // Matches resolveString's parameters; linkString binds the first three and collects the call's
    // arguments into the Object[].
    final Class[] clArray = new Class[]{lookupType, MutableCallSite.class, nameType, Object[].class};
    return MethodType.methodType(Object.class, clArray);
  }

  private static MethodHandle resolveIntHandle() {
    // Cell 13 caches the first-call handler for int sites; cells 0 to 13 are all in use, matching
    // the array size of 14.
    CallSiteLinker local = CallSiteLinker.cells.get(13);

    if (local == null) {
      try {
        final MethodHandle mh = MethodHandles.lookup().findStatic(TitleImpl.class, "", resolveIntType());
        local = CallSiteLinker.keep(13, mh, null);
        return (MethodHandle) local.get();
      } catch (final ReflectiveOperationException e) {
        local = CallSiteLinker.keep(13, null, CallSiteLinker.failure(e));
      } catch (final LinkageError err) {
        local = CallSiteLinker.keep(13, null, err);
      }
    }

    return (MethodHandle) local.get();
  }

  private static MethodType resolveIntType() {
    final Class lookupType = MethodHandles.Lookup.class;
    final Class nameType = String.class;
    final Class[] clArray = new Class[]{lookupType, MutableCallSite.class, nameType, Object[].class};
    // Same parameters as the string handler but with an int return, matching resolveInt.
    return MethodType.methodType(int.class, clArray);
  }

  /**
   * One immutable holder per cell, carrying either a value or the LinkageError met while producing
   * it.
   */
  private static final class CallSiteLinker {

    /**
     * Slots start null; a non-null slot is never replaced, since keep only stores over null.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(14);
    final Object value;
    final LinkageError error;

    CallSiteLinker(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(final int cell, final Object value, final LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
      return (CallSiteLinker) cells.get(cell);
    }

    Object get() {
      // A stored error is rethrown on each read, so every caller of a failed cell sees the same
      // LinkageError instance.
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(final MethodHandle bootstrap, final Object... args) {
      try {
        // args are lookup, name and requested type in that order, which is why the target type is
        // compared with args[2].
        final Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) made).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (final Error error) {
        // Errors pass through unchanged, while any other throwable, including the two checks
        // above, is wrapped in BootstrapMethodError.
        throw error;
      } catch (final Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(final MethodHandle bootstrap, final Object... args) {
      try {
        // The handle must take at least two parameters with a Lookup first; otherwise it is
        // rejected before being called.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          // identity of the class in args[2] checks or converts the bootstrap's result to that
          // type.
          return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
        }
      } catch (final Error error) {
        throw error;
      } catch (final Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(final ReflectiveOperationException err) {
      // An existing LinkageError cause is returned as is; otherwise the exception kind picks the
      // error type, with IncompatibleClassChangeError as the default.
      if (err.getCause() instanceof LinkageError) {
        return (LinkageError) err.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(err.getMessage());
        if (err instanceof IllegalAccessException) {
          error = new IllegalAccessError(err.getMessage());
        }

        if (err instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(err.getMessage());
        }

        if (err instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(err.getMessage());
        }

        ((Throwable) error).initCause(err.getCause() == null ? err : err.getCause());
        return (LinkageError) error;
      }
    }

    static <T extends Throwable> RuntimeException pass(final Throwable cause) throws T {
      // Same erased-cast rethrow as sneakyThrow, used for failures from call-site invocations.
      throw (T) cause;
    }
  }

  private static IllegalArgumentException passThrough(IllegalArgumentException ia) {
    // Returns its argument unchanged.
    return ia;
  }

  private static String decodeUtf8(final byte[] bytes) {
    // Decoding never yields more chars than input bytes, so bytes.length is an upper bound and the
    // result is trimmed to j.
    final char[] chars = new char[bytes.length];
    int i = 0;
    int j = 0;
    final int l = bytes.length;
    while (i < l) {
      int c = bytes[i] & 255;
      // Lead bytes below 192, continuation bytes included, are copied as single chars with the
      // same code.
      if (c < 192) {
        chars[j++] = (char) c;
      } else if (c < 224) {
        // Two-byte form: bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
        chars[j++] = (char) ((c & 31) << 6 | bytes[++i] & 63);
      } else if (i < l - 2) {
        chars[j++] = (char) ((c & 15) << 12 | (bytes[++i] & 63) << 6 | bytes[++i] & 63);
      }

      // The pre-increments above have already moved i to the last byte consumed, so this steps to
      // the next lead byte.
      ++i;
    }

    return new String(chars, 0, j);
  }
}
