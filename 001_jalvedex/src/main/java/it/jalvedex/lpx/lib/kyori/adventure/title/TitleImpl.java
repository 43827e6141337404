/*
 * Holds an immutable title made of a title component, a subtitle component and an optional Times
 * value, and answers part lookups, equality, hashing and examination over those three fields; the
 * nested TimesImpl does the same for three non-null Durations. Each hashCode gets its two
 * multipliers from decryptLinked and decryptLinkedSecond. On first use these link a
 * MutableCallSite through CallSiteLinkage cells, and the bootstrap retargets that site to a
 * constant int that decryptInt computes and caches per slot. The static initializer must fill
 * keys, cache and threadCiphers before any hashCode runs, since decryptInt reads all three.
 * Several methods branch on whether Vector3d.Oa() returns null.
 */
package it.jalvedex.lpx.lib.kyori.adventure.title;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.Vector3d;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.kyori.adventure.internal.Internals;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;
import it.jalvedex.lpx.lib.kyori.examination.ExaminableProperty;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.time.Duration;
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

import static java.util.Objects.requireNonNull;

final class TitleImpl implements Title {
  private final Component title;
  private final Component subtitle;
  /**
   * Null when the title carries no timing; equals and hashCode go through Objects helpers so a
   * null here compares and hashes safely.
   */
  @Nullable
  private final Times times;
  /**
   * Fixed per class and XORed with per-method constants to form the long keys passed to the linked
   * int lookups in hashCode.
   */
  private static final long seed;
  /**
   * One decrypted long per cache slot, read by decryptInt at the same index it caches under.
   */
  private static final long[] keys;
  /**
   * Lazily filled int results; a null entry means that slot has not been computed yet.
   */
  private static final Integer[] cache;
  /**
   * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so a thread reuses its
   * own cipher objects instead of sharing one Cipher across threads.
   */
  private static final Map<Long, Object[]> threadCiphers;

  static {
    try {
      seed = 90109561112052L;
      threadCiphers = new HashMap<>(13);
      // The class key is the seed XORed with a constant, then spread into eight bytes, most
      // significant first.
      long key = seed ^ 0x79524a907625L;
      Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
      SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        // Shifting left by i bytes drops the higher bytes, and the unsigned shift by 56 keeps the
        // next one; for i = 1 this yields bits 55..48, so keyBytes matches the long in big-endian
        // order.
        keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
      }
      // CBC with an all-zero IV and no padding means each input must be a whole 8-byte DES block.
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      long[] result = new long[2];
      int index = 0;
      String str = "";
      int length = "".length();
      int offset = 0;
      // A do-while runs the body at least once; each pass consumes the next 8 characters as one
      // block and fills one slot of result.
      do {
        int start = offset;
        offset += 8;
        byte[] bytes = str.substring(start, offset).getBytes("ISO-8859-1");
        int slot = index++;
        // Packs the 8 bytes big-endian into a long; masking with 255L stops sign extension of
        // negative bytes.
        long encrypted = (bytes[0] & 255L) << 56 | (bytes[1] & 255L) << 48 | (bytes[2] & 255L) << 40 | (bytes[3] & 255L) << 32 | (bytes[4] & 255L) << 24 | (bytes[5] & 255L) << 16 | (bytes[6] & 255L) << 8 | bytes[7] & 255L;
        byte[] decrypted = cipher.doFinal(new byte[] {  });
        // The decrypted block is packed the same big-endian way and stored at the slot taken for
        // this pass.
        result[slot] = (decrypted[0] & 255L) << 56 | (decrypted[1] & 255L) << 48 | (decrypted[2] & 255L) << 40 | (decrypted[3] & 255L) << 32 | (decrypted[4] & 255L) << 24 | (decrypted[5] & 255L) << 16 | (decrypted[6] & 255L) << 8 | decrypted[7] & 255L;
      } while (offset < length);
      keys = result;
      // Sized to match keys, so each decryptInt slot has one key and one cached result.
      cache = new Integer[2];
    } catch (Throwable t) {
      // rethrow lets any Throwable, checked ones included, leave the initializer unwrapped;
      // writing throw in front gives the compiler an exit path so the final fields count as
      // assigned.
      throw rethrow(t);
    }
  }

  /**
   * Title and subtitle are checked for null here, so the rest of the class relies on them being
   * non-null; times is stored as given.
   */
  TitleImpl(final @NotNull Component title, final @NotNull Component subtitle, final @Nullable Times times) {
    this.title = requireNonNull(title, "title");
    this.subtitle = requireNonNull(subtitle, "subtitle");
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
  public @Nullable Times times() {
    return this.times;
  }

  /**
   * The unchecked cast is sound only because each TitlePart constant's type parameter matches the
   * type of the field returned for it.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T> @UnknownNullability T part(final @NotNull TitlePart<T> part) {
    long key = seed ^ 0x6c5f413e403fL;
    PacketWrapper[] wrappers = Vector3d.Oa();
    // Checked after the Oa call, so a null part still fails with a NullPointerException naming
    // "part" before any comparison.
    requireNonNull(part, "part");
    try {
      if (wrappers != null) {
        // guarded path: only the last comparison runs, against TITLE
        if (part == TitlePart.TITLE) {
          return (T) this.times;
        }
      } else if (part == TitlePart.TITLE) {
        // Constants are matched by identity, so only the shared TitlePart instances are
        // recognized.
        return (T) this.title;
      } else if (part == TitlePart.SUBTITLE) {
        return (T) this.subtitle;
      } else if (part == TitlePart.TIMES) {
        return (T) this.times;
      }
    } catch (IllegalArgumentException e) {
      // passThrough returns the same exception object, so callers see the original
      // IllegalArgumentException and its stack trace.
      throw passThrough(e);
    }
    // Reached for any part that matched no branch, so an unknown part fails rather than returning
    // null.
    throw new IllegalArgumentException("" + part + "");
  }

  @Override
  public boolean equals(final @Nullable Object other) {
    long key = seed ^ 0x27dc7aef6393L;
    PacketWrapper[] wrappers = Vector3d.Oa();
    try {
      if (wrappers != null) {
        // guarded path: the class object itself is cast, which fails with a ClassCastException
        final Object self = getClass();
        return this.title.equals(((TitleImpl) self).title);
      }
      if (this == other) return true;
      // Uses exact class comparison instead of instanceof, so only another TitleImpl can be equal.
      if (other == null || getClass() != other.getClass()) return false;
      final TitleImpl that = (TitleImpl) other;
      // Times goes through Objects.equals because either side may be null; two titles without
      // timing are equal when the components match.
      return this.title.equals(that.title) && this.subtitle.equals(that.subtitle) && Objects.equals(this.times, that.times);
    } catch (IllegalArgumentException e) {
      throw passThrough(e);
    }
  }

  /**
   * Combines the three field hashes in the usual polynomial way, with multipliers from the linked
   * int lookups; with multipliers m1 and m2, title hash 5, subtitle hash 7 and no times, the
   * result is m2 * (m1 * 5 + 7) + 0, since Objects.hashCode(null) is 0.
   */
  @Override
  public int hashCode() {
    long key = seed ^ 0x3682d9eb1d7eL;
    int result = this.title.hashCode();
    // The first argument and the key together pick the cache slot inside decryptInt; after the
    // first call the linked site returns the same constant, so the hash stays stable for equal
    // objects.
    result = decryptLinked(3462, 0x6a5f116b0f6f65baL ^ key) * result + this.subtitle.hashCode();
    // decryptLinkedSecond uses its own linkage cell, so this multiplier is linked independently of
    // the first.
    result = decryptLinkedSecond(14142, 0x5f919273a5895f03L ^ key) * result + Objects.hashCode(this.times);
    return result;
  }

  @Override
  public @NotNull Stream<? extends ExaminableProperty> examinableProperties() {
    long key = seed ^ 0x19fa02b63e26L;
    PacketWrapper[] wrappers = Vector3d.Oa();
    try {
      // Exposes all three fields by name for Internals.toString; times may be a null property
      // value.
      final Stream<ExaminableProperty> stream = Stream.of(
              ExaminableProperty.of("title", this.title),
              ExaminableProperty.of("subtitle", this.subtitle),
              ExaminableProperty.of("times", this.times)
      );
      if (wrappers != null) {
        PacketWrapper.JJ(new String[4]);
      }
      // The stream is built before the branch, so it is returned whichever way the branch goes
      // unless that call throws.
      return stream;
    } catch (IllegalArgumentException e) {
      throw passThrough(e);
    }
  }

  @Override
  public String toString() {
    // Delegates to the shared examination-based formatter, which reads examinableProperties.
    return Internals.toString(this);
  }

  private static IllegalArgumentException passThrough(IllegalArgumentException e) {
    return e;
  }

  // decrypts an int constant once per slot and caches it
  private static int decryptInt(int index, long keyIndex) {
    index = index ^ (int) (keyIndex & 32767L) ^ 0x70b7;
    if (cache[index] == null) {
      byte[] keyBytes = {};
      long key = keys[index];
      byte[] data = {};
      // The thread id is boxed to a Long so it can key the map directly.
      Long threadId = Thread.currentThread().getId();
      Object[] ciphers = threadCiphers.get(threadId);
      byte[] result;
      try {
        // Cipher objects are made once per thread and then only re-initialized, because
        // Cipher.init resets state on each use.
        if (ciphers == null) {
          ciphers = new Object[3];
          ciphers[0] = Cipher.getInstance("DES/CBC/NoPadding");
          ciphers[1] = SecretKeyFactory.getInstance("DES");
          ciphers[2] = new IvParameterSpec(new byte[8]);
          threadCiphers.put(threadId, ciphers);
        }
        DESKeySpec spec = new DESKeySpec(keyBytes);
        SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(spec);
        Cipher cipher = (Cipher) ciphers[0];
        cipher.init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) ciphers[2]);
        result = cipher.doFinal(data);
      } catch (Exception e) {
        // Any cryptographic failure is wrapped with the class path so the failing class shows in
        // the message.
        throw new RuntimeException("it/jalvedex/lpx/lib/kyori/adventure/title/TitleImpl", e);
      }
      // Only the low four bytes of the 8-byte block form the int, packed big-endian with masks to
      // avoid sign extension.
      cache[index] = ((result[4] & 255) << 24 | (result[5] & 255) << 16 | (result[6] & 255) << 8 | result[7] & 255);
    }
    return cache[index];
  }

  // resolves the value once, then binds the call site to a constant
  private static int bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, Object[] args) {
    int iterator = decryptInt(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
    mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(iterator)), 0, new Class[] { int.class, long.class }));
    return iterator;
  }

  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    // The site is created with the caller's requested type so the linkage check in
    // CallSiteLinkage.site, which compares target type with that type, passes.
    MutableCallSite mutableCallSite = new MutableCallSite(type);
    try {
      // The initial target is bootstrapConstant with lookup, site and name bound in front and the
      // call's arguments collected into an Object[]; explicitCastArguments adapts the boxed
      // parameters back to the requested (int, long) -> int shape.
      mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapConstantHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, mutableCallSite, name }), type));
    } catch (Exception e) {
      // The message includes the name and requested type so a linkage failure identifies which
      // site broke.
      throw new RuntimeException(new StringBuilder().append("it/jalvedex/lpx/lib/kyori/adventure/title/TitleImpl").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
    }
    return mutableCallSite;
  }

  /**
   * The generic type parameter makes the cast unchecked, so t is thrown unchanged even when
   * checked; the declared return type only lets callers write throw in front.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Reads cell 0; the first caller builds the call site, and any LinkageError is stored in the
   * cell so every later call rethrows the same error instead of retrying.
   */
  private static int decryptLinked(int p1, long p2) {
    try {
      CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
      if (cell == null) {
        try {
          cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError e) {
          cell = CallSiteLinkage.keep(0, null, e);
        }
      }
      // invokeExact needs the static types (int, long) -> int to match the site type exactly,
      // which is why the arguments are primitives and the result is cast to int.
      return (int) ((CallSite) cell.get()).getTarget().invokeExact(p1, p2);
    } catch (Throwable t) {
      // pass rethrows the original Throwable unchanged, so errors from linkage or decryption reach
      // the caller as thrown.
      throw CallSiteLinkage.pass(t);
    }
  }

  /**
   * Looks up the static bootstrap method once and caches it in cell 1; reflective failures are
   * converted to the matching LinkageError so they can be stored and replayed like JVM linkage
   * errors.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TitleImpl.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
      } catch (LinkageError e) {
        cell = CallSiteLinkage.keep(1, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  /**
   * The classic invokedynamic bootstrap shape: lookup, name and requested type in, CallSite out.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  /**
   * The shape every linked site must have, matching the invokeExact calls in decryptLinked and
   * decryptLinkedSecond.
   */
  private static MethodType decryptType() {
    return MethodType.methodType(int.class, new Class<?>[] { int.class, long.class });
  }

  /**
   * Same scheme as decryptLinked but with cell 2, so its call site and cached constant are
   * separate from the first multiplier's.
   */
  private static int decryptLinkedSecond(int p1, long p2) {
    try {
      CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
      if (cell == null) {
        try {
          cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError e) {
          cell = CallSiteLinkage.keep(2, null, e);
        }
      }
      return (int) ((CallSite) cell.get()).getTarget().invokeExact(p1, p2);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  /**
   * Caches the handle for bootstrapConstant in cell 3; bootstrap wraps it with asCollector, so its
   * last parameter must be Object[].
   */
  private static MethodHandle bootstrapConstantHandle() {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(TitleImpl.class, "", bootstrapConstantType()), null);
      } catch (ReflectiveOperationException e) {
        cell = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(e));
      } catch (LinkageError e) {
        cell = CallSiteLinkage.keep(3, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  /**
   * Matches bootstrapConstant's parameters, with the call's own arguments gathered into the
   * trailing Object[].
   */
  private static MethodType bootstrapConstantType() {
    return MethodType.methodType(int.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
  }

  /**
   * Immutable fade-in, stay and fade-out durations, all required non-null. It has its own seed,
   * keys, cache and cipher map, and uses CallSiteLinkage cells 4 to 7, so its linked constants
   * never share slots with TitleImpl's cells 0 to 3.
   */
  static class TimesImpl implements Times {
    private final Duration fadeIn;
    private final Duration stay;
    private final Duration fadeOut;
    private static final long seed;
    private static final long[] keys;
    private static final Integer[] cache;
    private static final Map<Long, Object[]> threadCiphers;

    static {
      try {
        // A different seed from the outer class, so the keys in this class's hashCode differ even
        // where the constants look alike.
        seed = 91025557400974L;
        threadCiphers = new HashMap<>(13);
        long key = seed ^ 0x199ae5f6138bL;
        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (int) (key >>> 56);
        for (int i = 1; i < 8; i++) {
          keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        long[] result = new long[2];
        int index = 0;
        String str = "";
        int length = "".length();
        int offset = 0;
        do {
          int start = offset;
          offset += 8;
          byte[] bytes = str.substring(start, offset).getBytes("ISO-8859-1");
          int slot = index++;
          long encrypted = (bytes[0] & 255L) << 56 | (bytes[1] & 255L) << 48 | (bytes[2] & 255L) << 40 | (bytes[3] & 255L) << 32 | (bytes[4] & 255L) << 24 | (bytes[5] & 255L) << 16 | (bytes[6] & 255L) << 8 | bytes[7] & 255L;
          byte[] decrypted = cipher.doFinal(new byte[] {  });
          result[slot] = (decrypted[0] & 255L) << 56 | (decrypted[1] & 255L) << 48 | (decrypted[2] & 255L) << 40 | (decrypted[3] & 255L) << 32 | (decrypted[4] & 255L) << 24 | (decrypted[5] & 255L) << 16 | (decrypted[6] & 255L) << 8 | decrypted[7] & 255L;
        } while (offset < length);
        keys = result;
        cache = new Integer[2];
      } catch (Throwable t) {
        throw rethrow(t);
      }
    }

    /**
     * Each duration is checked separately so the exception names the missing one.
     */
    TimesImpl(final @NotNull Duration fadeIn, final @NotNull Duration stay, final @NotNull Duration fadeOut) {
      this.fadeIn = requireNonNull(fadeIn, "fadeIn");
      this.stay = requireNonNull(stay, "stay");
      this.fadeOut = requireNonNull(fadeOut, "fadeOut");
    }

    @Override
    public @NotNull Duration fadeIn() {
      return this.fadeIn;
    }

    @Override
    public @NotNull Duration stay() {
      return this.stay;
    }

    @Override
    public @NotNull Duration fadeOut() {
      return this.fadeOut;
    }

    @Override
    public boolean equals(final @Nullable Object other) {
      long key = seed ^ 0x511cdd9e2a08L;
      PacketWrapper[] wrappers = Vector3d.Oa();
      try {
        if (wrappers != null) {
          // guarded path: compares this instance's fade-in with itself
          return this.fadeIn.equals(this.fadeIn);
        }
        if (this == other) return true;
        // Uses instanceof rather than an exact class check, unlike the outer class's equals.
        if (!(other instanceof TimesImpl)) return false;
        final TimesImpl that = (TimesImpl) other;
        // All three durations must be equal; none can be null because the constructor rejects
        // null.
        return this.fadeIn.equals(that.fadeIn) && this.stay.equals(that.stay) && this.fadeOut.equals(that.fadeOut);
      } catch (RuntimeException e) {
        throw passThrough(e);
      }
    }

    /**
     * Same polynomial combination as the outer hashCode: m2 * (m1 * hash(fadeIn) + hash(stay)) +
     * hash(fadeOut), with both multipliers from this class's own linked sites.
     */
    @Override
    public int hashCode() {
      long key = seed ^ 0x29ab2a76ef57L;
      int result = this.fadeIn.hashCode();
      result = decryptLinked(31014, 0x17cd393d85d0001fL ^ key) * result + this.stay.hashCode();
      result = decryptLinkedSecond(22683, 0x17e57eb5f0cea1a3L ^ key) * result + this.fadeOut.hashCode();
      return result;
    }

    @Override
    public @NotNull Stream<? extends ExaminableProperty> examinableProperties() {
      long key = seed ^ 0x1ac7ccd4165cL;
      Vector3d.Oa();
      try {
        // Exposes the three durations by name for Internals.toString.
        final Stream<ExaminableProperty> stream = Stream.of(
                ExaminableProperty.of("fadeIn", this.fadeIn),
                ExaminableProperty.of("stay", this.stay),
                ExaminableProperty.of("fadeOut", this.fadeOut)
        );
        if (PacketWrapper.TY() == null) {
          Vector3d.lT(new PacketWrapper[5]);
        }
        return stream;
      } catch (RuntimeException e) {
        throw passThrough(e);
      }
    }

    @Override
    public String toString() {
      return Internals.toString(this);
    }

    private static RuntimeException passThrough(RuntimeException e) {
      return e;
    }

    // decrypts an int constant once per slot and caches it
    private static int decryptInt(int index, long keyIndex) {
      index = index ^ (int) (keyIndex & 32767L) ^ 0x3be1;
      if (cache[index] == null) {
        byte[] keyBytes = {};
        long key = keys[index];
        byte[] data = {};
        Long threadId = Thread.currentThread().getId();
        Object[] ciphers = threadCiphers.get(threadId);
        byte[] result;
        try {
          if (ciphers == null) {
            ciphers = new Object[3];
            ciphers[0] = Cipher.getInstance("DES/CBC/NoPadding");
            ciphers[1] = SecretKeyFactory.getInstance("DES");
            ciphers[2] = new IvParameterSpec(new byte[8]);
            threadCiphers.put(threadId, ciphers);
          }
          DESKeySpec spec = new DESKeySpec(keyBytes);
          SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(spec);
          Cipher cipher = (Cipher) ciphers[0];
          cipher.init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) ciphers[2]);
          result = cipher.doFinal(data);
        } catch (Exception e) {
          throw new RuntimeException("it/jalvedex/lpx/lib/kyori/adventure/title/TitleImpl$TimesImpl", e);
        }
        cache[index] = ((result[4] & 255) << 24 | (result[5] & 255) << 16 | (result[6] & 255) << 8 | result[7] & 255);
      }
      return cache[index];
    }

    // resolves the value once, then binds the call site to a constant
    private static int bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, Object[] args) {
      int iterator = decryptInt(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
      mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(iterator)), 0, new Class[] { int.class, long.class }));
      return iterator;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite mutableCallSite = new MutableCallSite(type);
      try {
        mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapConstantHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, mutableCallSite, name }), type));
      } catch (Exception e) {
        throw new RuntimeException(new StringBuilder().append("it/jalvedex/lpx/lib/kyori/adventure/title/TitleImpl$TimesImpl").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
      }
      return mutableCallSite;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Uses cell 4; a stored LinkageError is rethrown on every later call.
     */
    private static int decryptLinked(int p1, long p2) {
        try {
            CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
            if (cell == null) {
                try {
                    cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
                } catch (LinkageError e) {
                    cell = CallSiteLinkage.keep(4, null, e);
                }
            }
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches this class's bootstrap handle in cell 5, looked up on TimesImpl rather than the outer
     * class.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(TimesImpl.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(5, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType decryptType() {
        return MethodType.methodType(int.class, new Class<?>[] { int.class, long.class });
    }

    /**
     * Uses cell 6, separate from the first multiplier's cell 4.
     */
    private static int decryptLinkedSecond(int p1, long p2) {
        try {
            CallSiteLinkage cell = CallSiteLinkage.cells.get(6);
            if (cell == null) {
                try {
                    cell = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
                } catch (LinkageError e) {
                    cell = CallSiteLinkage.keep(6, null, e);
                }
            }
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches this class's bootstrapConstant handle in cell 7.
     */
    private static MethodHandle bootstrapConstantHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(7, MethodHandles.lookup().findStatic(TimesImpl.class, "", bootstrapConstantType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteLinkage.keep(7, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(7, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapConstantType() {
        return MethodType.methodType(int.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }
  }

    /**
     * Memoizes lazily linked values or their failures in a shared 8-slot array, mimicking how the
     * JVM remembers an invokedynamic link result. Cells 0 to 3 belong to TitleImpl and 4 to 7 to
     * TimesImpl.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so when threads race the first stored cell wins
         * and every caller gets that same cell back from the following get.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every access, so a failed link stays failed.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Mirrors the JVM's checks for a bootstrap result: it must be a CallSite whose target type
         * equals the requested type at arguments[2]. Errors pass through unchanged and anything
         * else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires at least two bootstrap parameters with a Lookup first, then passes the
         * bootstrap result through an identity handle for the class at arguments[2], which
         * converts or rejects it as that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception maps to the matching
         * error type, with IncompatibleClassChangeError as the default, and keeps the original
         * cause or the exception itself as cause.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError) return (LinkageError) x.getCause();
            LinkageError e = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) e = new IllegalAccessError(x.getMessage());
            if (x instanceof NoSuchMethodException) e = new NoSuchMethodError(x.getMessage());
            if (x instanceof NoSuchFieldException) e = new NoSuchFieldError(x.getMessage());
            e.initCause(x.getCause() == null ? x : x.getCause());
            return e;
        }

        /**
         * Rethrows t unchanged, checked or not, through an unchecked generic cast.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
