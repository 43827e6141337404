/*
 * Holds a book as an immutable value made of a title component, an author component and a list of
 * page components, and returns a new instance from each setter-style method instead of changing
 * the current one. The messages passed to the null checks, the property names and the two hash
 * multipliers are not written inline. Each one is fetched through a private static helper that
 * lazily links a MutableCallSite; the site's first call decrypts the value with DES and then
 * relinks itself to a constant. The static initializer must fill the encrypted string and int
 * tables before any helper runs. CallSiteCache keeps, in fifteen fixed slots, either each resolved
 * call site or method handle, or the linkage error that stopped it from resolving.
 */
package it.jalvedex.check;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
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

/**
 * Instances are only built through the package-private constructor, so every field has passed a
 * null check by the time a method can see it.
 */
final class ImmutableBook extends Object implements Book {
    private final Component author;
    /**
     * Always an unmodifiable view. Callers of pages() can read it but cannot change it through
     * this reference.
     */
    private final List<Component> pages;
    private final Component title;

    /**
     * Checks the three arguments in the order title, author, pages. The first null found raises a
     * NullPointerException carrying that argument's decrypted message.
     */
    ImmutableBook(@NotNull Component title2, @NotNull Component author2, @NotNull List<Component> pages2) {
        // Each method XORs the class KEY with its own constant, and each site argument is XORed
        // with the result. The pair a helper receives therefore depends on KEY as well as on the
        // literal in this line.
        long key = KEY ^ 0x45a32cfe7a07L;
        FlowState.current();
        // The message argument is evaluated before requireNonNull runs, so the first construction
        // links sites 0 to 2 even when no argument is null. After that the sites return cached
        // constants.
        this.title = Objects.requireNonNull(title2, stringSite0(22296, 0x5dee5c4aed051fceL ^ key));
        this.author = Objects.requireNonNull(author2, stringSite1(27548, 0xe8a275ca031a349L ^ key));
        // The list is wrapped in a view and not copied. A caller that keeps the original list can
        // still change what this book shows, which is why pages(List) copies before it calls in
        // here.
        this.pages = Collections.unmodifiableList(Objects.requireNonNull(pages2, stringSite2(31728, 0x5a683bd72721b327L ^ key)));
        // Runs only after all three fields are assigned, so it cannot change what the instance
        // holds.
        if (FlowMarker.current() != null) {
            FlowState.update(new String[5]);
        }
    }

    @Override
    @NotNull
    public Component title() {
        return this.title;
    }

    @Override
    @NotNull
    public Book title(@NotNull Component title2) {
        long key = KEY ^ 0x5c03f9a7890fL;
        // Reuses the existing author and the already wrapped pages list by reference. The
        // constructor wraps that list again, which only adds another read-only layer.
        return new ImmutableBook(Objects.requireNonNull(title2, stringSite3(10419, 0x7edb124683ea936fL ^ key)), this.author, this.pages);
    }

    @Override
    @NotNull
    public Component author() {
        return this.author;
    }

    @Override
    @NotNull
    public Book author(@NotNull Component author2) {
        long key = KEY ^ 0x4500672404d2L;
        // Same pattern as title(Component): only the author changes, and the other two fields are
        // shared with the old instance.
        return new ImmutableBook(this.title, Objects.requireNonNull(author2, stringSite4(3588, 0x14b6a641e6e5b803L ^ key)), this.pages);
    }

    @Override
    @NotNull
    public List<Component> pages() {
        return this.pages;
    }

    @Override
    @NotNull
    public Book pages(@NotNull List<Component> pages2) {
        long key = KEY ^ 0x3d580792d429L;
        // Copies the caller's list into a fresh ArrayList before construction, so later edits to
        // the argument do not reach the new book. A null list fails in requireNonNull before the
        // copy is made.
        return new ImmutableBook(this.title, this.author, new ArrayList<>(Objects.requireNonNull(pages2, stringSite5(14868, 0x6931d5955721dce9L ^ key))));
    }

    @Override
    @NotNull
    public Stream<? extends ExaminableProperty> examinableProperties() {
        long key = KEY ^ 0x259a25e2862dL;
        // The flags are read before the stream is built, but the stream is the same whether or not
        // they are present.
        String[] flags = FlowState.current();
        // Exposes exactly three properties, in the order title, author, pages. Their names come
        // from sites 6 to 8, each with its own cell, so the first call links them separately from
        // the null-check sites.
        Stream<ExaminableProperty> stream = Stream.of(ExaminableProperty.of(stringSite6(10419, 0x7edb6bdf5faf9c4dL ^ key), this.title), ExaminableProperty.of(stringSite7(27548, 0xe8a4765a92d5f63L ^ key), this.author), ExaminableProperty.of(stringSite8(14868, 0x6931cd5775518eedL ^ key), this.pages));
        if (flags != null) {
            FlowMarker.update(new String[3]);
        }
        return stream;
    }

    @Override
    public boolean equals(Object o) {
        // with a flow state present the book is only compared with itself
        if (FlowState.current() != null) {
            return this.title.equals(this.title);
        }
        // When no flow state is present, equality is decided by identity first and then field by
        // field. Only another ImmutableBook can be equal; any other Book implementation is not.
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImmutableBook)) {
            return false;
        }
        ImmutableBook that = (ImmutableBook) o;
        // Compares all three fields, the same fields that hashCode combines, so equal books
        // produce equal hashes.
        if (!this.title.equals(that.title) || !this.author.equals(that.author) || !this.pages.equals(that.pages)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        long key = KEY ^ 0x53efef5988e4L;
        // Builds the hash as a polynomial over the three field hashes: m0 and m1 are the two
        // decrypted multipliers, and the result is m1*(m0*h(title)+h(author))+h(pages), with int
        // overflow wrapping silently. For example, with made-up multipliers of 2 and 3 and field
        // hashes 1, 2 and 3, the result is 3*(2*1+2)+3 = 15.
        int result = this.title.hashCode();
        result = intSite0(27466, 0x5493c6d2f30daf0L ^ key) * result + this.author.hashCode();
        result = intSite1(519, 0x72bc086ae31a33bcL ^ key) * result + this.pages.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The textual form is delegated entirely to Describer, which presumably reads
        // examinableProperties.
        return Describer.toString(this);
    }

    /**
     * The master value that every per-method key is XORed against. It is assigned first in the
     * static initializer because both cipher keys are derived from it.
     */
    private static final long KEY;
    /**
     * Six slots, parallel to decryptedStrings. Slot i holds the ISO-8859-1 carrier string whose
     * decryption fills decryptedStrings[i].
     */
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to that thread's array of cipher, key factory and IV. Cipher objects carry
     * state between init and doFinal, so each thread gets its own set.
     */
    private static final Map stringCiphers;
    /**
     * Two slots, parallel to decryptedInts and filled by the static initializer.
     */
    private static final long[] intKeys;
    private static final Integer[] decryptedInts;
    private static final Map intCiphers;

    // Decrypts and caches the string selected by the call-site arguments.
    private static String decryptString(int i, long k) {
        try {
            // The slot is i ^ (k & 0x7FFF) ^ 23696. Only the low 15 bits of the long take part, so
            // the pair must combine to a value from 0 to 5 or the array access fails. That failure
            // is caught below and rethrown.
            int i2 = (i ^ ((int) (32767 & k))) ^ 23696;
            // A slot is decrypted at most once per winning thread. Two threads racing on the same
            // slot may both decrypt it and both write the same text to the same element.
            if (decryptedStrings[i2] == null) {
                Object[] e;
                try {
                    Long valueOf = Long.valueOf(Thread.currentThread().getId());
                    e = (Object[]) stringCiphers.get(valueOf);
                    if (e == null) {
                        e = new Object[3];
                        e[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        e[1] = SecretKeyFactory.getInstance("DES");
                        e[2] = new IvParameterSpec(new byte[8]);
                        stringCiphers.put(valueOf, e);
                    }
                } catch (Exception e2) {
                    throw new RuntimeException("", e2);
                }
                // Spreads k big-endian into the eight DES key bytes. For example, k =
                // 0x0102030405060708 gives the bytes 01 02 03 04 05 06 07 08, because shifting
                // left by 8*j and then taking the top byte isolates byte j.
                byte[] bArr = new byte[8];
                bArr[0] = (byte) ((int) (k >>> 56));
                for (int k2 = 1; k2 < 8; k2++) {
                    bArr[k2] = (byte) ((int) ((k << (k2 * 8)) >>> 56));
                }
                DESKeySpec de = new DESKeySpec(bArr);
                SecretKey secretKey = ((SecretKeyFactory) e[1]).generateSecret(de);
                ((Cipher) e[0]).init(2, secretKey, (IvParameterSpec) e[2]);
                // ISO-8859-1 maps each char from 0 to 255 onto exactly one byte, so the stored
                // string is turned back into the raw ciphertext bytes before decryption.
                decryptedStrings[i2] = decodeUtf8(((Cipher) e[0]).doFinal(encryptedStrings[i2].getBytes("ISO-8859-1")));
            }
            return decryptedStrings[i2];
        } catch (Throwable th) {
            // Rethrows the original throwable unchanged, including checked exceptions, rather than
            // wrapping it.
            throw pass(th);
        }
    }

    /**
     * Runs only on the first call through a string site. It decrypts the value, then swaps the
     * site's target for a constant that discards the int and long arguments, so every later call
     * returns the cached string directly.
     */
    private static Object linkStringSite(MethodHandles.Lookup caller, MutableCallSite mutableCallSite, String dummy, Object[] args) {
        String result = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, result), 0, int.class, long.class));
        return result;
    }

    /**
     * Produces a site whose initial target collects the two call arguments into an Object[] and
     * prepends the lookup, the site itself and the name, so that linkStringSite can relink that
     * same site. explicitCastArguments adapts the Object return to the String the site type
     * demands.
     */
    private static CallSite bootstrapStringSite(MethodHandles.Lookup caller, String dummy, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            cs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkStringSiteHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, cs, dummy), type));
            return cs;
        } catch (Exception e) {
            // The wrapped exception names the requested call name and method type, to help trace
            // which site failed to link.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(dummy).append(" : ").append(type.toString()).toString(), e);
        }
    }

    // Decrypts and caches the int constant selected by the call-site arguments.
    private static int decryptInt(int i, long k) {
        // Works like decryptString but uses the XOR constant 22302 and the two-slot int tables.
        // The index must come out as 0 or 1.
        int i2 = (i ^ ((int) (32767 & k))) ^ 22302;
        if (decryptedInts[i2] == null) {
            byte[] bArr = {};
            long intKey = intKeys[i2];
            byte[] input = {};
            Long valueOf = Long.valueOf(Thread.currentThread().getId());
            // Each thread has its own NoPadding cipher set, kept separate from the string ciphers
            // because the padding mode differs.
            Object[] e = (Object[]) intCiphers.get(valueOf);
            byte[] res;
            try {
                if (e == null) {
                    e = new Object[3];
                    e[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    e[1] = SecretKeyFactory.getInstance("DES");
                    e[2] = new IvParameterSpec(new byte[8]);
                    intCiphers.put(valueOf, e);
                }
                DESKeySpec de = new DESKeySpec(bArr);
                SecretKey secretKey = ((SecretKeyFactory) e[1]).generateSecret(de);
                Cipher cipher = (Cipher) e[0];
                cipher.init(2, secretKey, (IvParameterSpec) e[2]);
                res = cipher.doFinal(input);
            } catch (Exception e2) {
                throw new RuntimeException("", e2);
            }
            // Reads bytes 4 to 7 of the decrypted block as a big-endian int. For example, the
            // bytes 00 00 01 02 give 258. Bytes 0 to 3 are ignored.
            decryptedInts[i2] = Integer.valueOf(((res[4] & 255) << 24) | ((res[5] & 255) << 16) | ((res[6] & 255) << 8) | (res[7] & 255));
        }
        return decryptedInts[i2].intValue();
    }

    /**
     * The int counterpart of linkStringSite: after the first decryption the site becomes a
     * constant int that ignores its arguments.
     */
    private static int linkIntSite(MethodHandles.Lookup caller, MutableCallSite mutableCallSite, String dummy, Object[] args) {
        int result = decryptInt(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(result)), 0, int.class, long.class));
        return result;
    }

    /**
     * Built the same way as bootstrapStringSite, with explicitCastArguments unboxing the result to
     * int.
     */
    private static CallSite bootstrapIntSite(MethodHandles.Lookup caller, String dummy, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            cs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkIntSiteHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, cs, dummy), type));
            return cs;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(dummy).append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * Decodes bytes as one-, two- or three-byte UTF-8-style sequences. The char buffer sized to
     * the input length always suffices, because each output char uses at least one byte.
     */
    private static String decodeUtf8(byte[] b) {
        int i = 0;
        int l = 0;
        char[] c = new char[b.length];
        int length = b.length;
        while (i < length) {
            int x = 255 & b[i];
            // Any byte below 0xC0, including a stray continuation byte, is taken as a single char
            // with the same value.
            if (x < 192) {
                int l2 = l + 1;
                c[l] = (char) x;
                l = l2;
            } else if (x < 224) {
                int l3 = l + 1;
                i++;
                // Two-byte form: for example, C3 A9 gives ((0xC3 & 31) << 6) | (0xA9 & 63) = 0xE9.
                c[l] = (char) ((((char) (x & 31)) << 6) | ((char) (b[i] & 63)));
                l = l3;
            } else if (i < length - 2) {
                int x2 = x & 15;
                int l4 = l + 1;
                int i2 = i + 1;
                int i3 = i2 + 1;
                c[l] = (char) (((char) (x2 << 12)) | ((char) ((b[i2] & 63) << 6)) | ((char) (b[i3] & 63)));
                l = l4;
                i = i3;
            }
            i++;
        }
        return new String(c, 0, l);
    }

    /**
     * Owns cell 0. The first call links the site through the string bootstrap, and later calls
     * reuse the cell. A LinkageError raised during linking is stored, so every later call rethrows
     * that same error.
     */
    private static String stringSite0(int a, long m) {
        CallSiteCache cacheableSite;
        try {
            CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
            cacheableSite = callSiteCache;
            if (callSiteCache == null) {
                cacheableSite = CallSiteCache.keep(0, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
        } catch (LinkageError e) {
            cacheableSite = CallSiteCache.keep(0, null, e);
        }
        try {
            // invokeExact needs the static types (int, long) returning String to match the site
            // type exactly; a mismatch would throw WrongMethodTypeException. getTarget is read on
            // each call, so the constant installed after the first call takes effect.
            return (String) ((CallSite) cacheableSite.get()).getTarget().invokeExact(a, m);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Owns cell 1 and caches the bootstrap handle shared by every string site. A failed lookup is
     * turned into the matching LinkageError and cached permanently.
     */
    private static MethodHandle stringBootstrap() {
        CallSiteCache cacheableCallSite;
        try {
            CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
            cacheableCallSite = callSiteCache;
            if (callSiteCache == null) {
                cacheableCallSite = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ImmutableBook.class, "", bootstrapType()), null);
            }
        } catch (ReflectiveOperationException reflectiveOperationException) {
            cacheableCallSite = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
        } catch (LinkageError e) {
            cacheableCallSite = CallSiteCache.keep(1, null, e);
        }
        return (MethodHandle) cacheableCallSite.get();
    }

    /**
     * The standard bootstrap shape (Lookup, String, MethodType) returning CallSite, shared by the
     * string and int bootstraps.
     */
    private static MethodType bootstrapType() {
        Class<?>[] clsArr = new Class[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    /**
     * The site type (int, long) returning String. It is passed to the bootstrap and is also the
     * type that CallSiteCache.site checks the linked target against.
     */
    private static MethodType stringSiteType() {
        Class<?>[] clsArr = new Class[2];
        clsArr[0] = int.class;
        clsArr[1] = long.class;
        return MethodType.methodType(String.class, clsArr);
    }

    /**
     * Owns cell 2. Each string site helper has its own cell index, and no two helpers may share
     * one, or one site would answer for another.
     */
    private static String stringSite1(int a, long m) {
        CallSiteCache cacheableSite;
        try {
            CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
            cacheableSite = callSiteCache;
            if (callSiteCache == null) {
                cacheableSite = CallSiteCache.keep(2, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
        } catch (LinkageError e) {
            cacheableSite = CallSiteCache.keep(2, null, e);
        }
        try {
            return (String) ((CallSite) cacheableSite.get()).getTarget().invokeExact(a, m);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Owns cell 3, used for the pages null message in the constructor.
     */
    private static String stringSite2(int a, long m) {
        CallSiteCache cacheableSite;
        try {
            CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
            cacheableSite = callSiteCache;
            if (callSiteCache == null) {
                cacheableSite = CallSiteCache.keep(3, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
        } catch (LinkageError e) {
            cacheableSite = CallSiteCache.keep(3, null, e);
        }
        try {
            return (String) ((CallSite) cacheableSite.get()).getTarget().invokeExact(a, m);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Owns cell 4, used for the null message in title(Component).
     */
    private static String stringSite3(int a, long m) {
        CallSiteCache cacheableSite;
        try {
            CallSiteCache callSiteCache = CallSiteCache.cells.get(4);
            cacheableSite = callSiteCache;
            if (callSiteCache == null) {
                cacheableSite = CallSiteCache.keep(4, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
        } catch (LinkageError e) {
            cacheableSite = CallSiteCache.keep(4, null, e);
        }
        try {
            return (String) ((CallSite) cacheableSite.get()).getTarget().invokeExact(a, m);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Owns cell 5, used for the null message in author(Component).
     */
    private static String stringSite4(int a, long m) {
        CallSiteCache cacheableSite;
        try {
            CallSiteCache callSiteCache = CallSiteCache.cells.get(5);
            cacheableSite = callSiteCache;
            if (callSiteCache == null) {
                cacheableSite = CallSiteCache.keep(5, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
        } catch (LinkageError e) {
            cacheableSite = CallSiteCache.keep(5, null, e);
        }
        try {
            return (String) ((CallSite) cacheableSite.get()).getTarget().invokeExact(a, m);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Owns cell 6, used for the null message in pages(List).
     */
    private static String stringSite5(int a, long m) {
        CallSiteCache cacheableSite;
        try {
            CallSiteCache callSiteCache = CallSiteCache.cells.get(6);
            cacheableSite = callSiteCache;
            if (callSiteCache == null) {
                cacheableSite = CallSiteCache.keep(6, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
        } catch (LinkageError e) {
            cacheableSite = CallSiteCache.keep(6, null, e);
        }
        try {
            return (String) ((CallSite) cacheableSite.get()).getTarget().invokeExact(a, m);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Owns cell 7, used for the first property name in examinableProperties.
     */
    private static String stringSite6(int a, long m) {
        CallSiteCache cacheableSite;
        try {
            CallSiteCache callSiteCache = CallSiteCache.cells.get(7);
            cacheableSite = callSiteCache;
            if (callSiteCache == null) {
                cacheableSite = CallSiteCache.keep(7, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
        } catch (LinkageError e) {
            cacheableSite = CallSiteCache.keep(7, null, e);
        }
        try {
            return (String) ((CallSite) cacheableSite.get()).getTarget().invokeExact(a, m);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Owns cell 8, used for the second property name.
     */
    private static String stringSite7(int a, long m) {
        CallSiteCache cacheableSite;
        try {
            CallSiteCache callSiteCache = CallSiteCache.cells.get(8);
            cacheableSite = callSiteCache;
            if (callSiteCache == null) {
                cacheableSite = CallSiteCache.keep(8, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
        } catch (LinkageError e) {
            cacheableSite = CallSiteCache.keep(8, null, e);
        }
        try {
            return (String) ((CallSite) cacheableSite.get()).getTarget().invokeExact(a, m);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Owns cell 9, used for the third property name.
     */
    private static String stringSite8(int a, long m) {
        CallSiteCache cacheableSite;
        try {
            CallSiteCache callSiteCache = CallSiteCache.cells.get(9);
            cacheableSite = callSiteCache;
            if (callSiteCache == null) {
                cacheableSite = CallSiteCache.keep(9, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
        } catch (LinkageError e) {
            cacheableSite = CallSiteCache.keep(9, null, e);
        }
        try {
            return (String) ((CallSite) cacheableSite.get()).getTarget().invokeExact(a, m);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Owns cell 10 and supplies the first hash multiplier. The site type returns int, so
     * invokeExact needs the (int) cast to match.
     */
    private static int intSite0(int a, long m) {
        CallSiteCache cacheableSite;
        try {
            CallSiteCache callSiteCache = CallSiteCache.cells.get(10);
            cacheableSite = callSiteCache;
            if (callSiteCache == null) {
                cacheableSite = CallSiteCache.keep(10, CallSiteCache.site(intBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
            }
        } catch (LinkageError e) {
            cacheableSite = CallSiteCache.keep(10, null, e);
        }
        try {
            return (int) ((CallSite) cacheableSite.get()).getTarget().invokeExact(a, m);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Owns cell 11 and caches the bootstrap handle for the int sites, with the same failure
     * caching as stringBootstrap.
     */
    private static MethodHandle intBootstrap() {
        CallSiteCache cacheableCallSite;
        try {
            CallSiteCache callSiteCache = CallSiteCache.cells.get(11);
            cacheableCallSite = callSiteCache;
            if (callSiteCache == null) {
                cacheableCallSite = CallSiteCache.keep(11, MethodHandles.lookup().findStatic(ImmutableBook.class, "", bootstrapType()), null);
            }
        } catch (ReflectiveOperationException reflectiveOperationException) {
            cacheableCallSite = CallSiteCache.keep(11, null, CallSiteCache.failure(reflectiveOperationException));
        } catch (LinkageError e) {
            cacheableCallSite = CallSiteCache.keep(11, null, e);
        }
        return (MethodHandle) cacheableCallSite.get();
    }

    private static MethodType intSiteType() {
        Class<?>[] clsArr = new Class[2];
        clsArr[0] = int.class;
        clsArr[1] = long.class;
        return MethodType.methodType(int.class, clsArr);
    }

    /**
     * Owns cell 12 and supplies the second hash multiplier.
     */
    private static int intSite1(int a, long m) {
        CallSiteCache cacheableSite;
        try {
            CallSiteCache callSiteCache = CallSiteCache.cells.get(12);
            cacheableSite = callSiteCache;
            if (callSiteCache == null) {
                cacheableSite = CallSiteCache.keep(12, CallSiteCache.site(intBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
            }
        } catch (LinkageError e) {
            cacheableSite = CallSiteCache.keep(12, null, e);
        }
        try {
            return (int) ((CallSite) cacheableSite.get()).getTarget().invokeExact(a, m);
        } catch (Throwable th) {
            throw CallSiteCache.pass(th);
        }
    }

    /**
     * Owns cell 13 and caches the handle that bootstrapStringSite wraps. Its type must match
     * linkStringSite's parameters exactly for findStatic to succeed.
     */
    private static MethodHandle linkStringSiteHandle() {
        CallSiteCache cacheableCallSite;
        try {
            CallSiteCache callSiteCache = CallSiteCache.cells.get(13);
            cacheableCallSite = callSiteCache;
            if (callSiteCache == null) {
                cacheableCallSite = CallSiteCache.keep(13, MethodHandles.lookup().findStatic(ImmutableBook.class, "", linkStringType()), null);
            }
        } catch (ReflectiveOperationException reflectiveOperationException) {
            cacheableCallSite = CallSiteCache.keep(13, null, CallSiteCache.failure(reflectiveOperationException));
        } catch (LinkageError e) {
            cacheableCallSite = CallSiteCache.keep(13, null, e);
        }
        return (MethodHandle) cacheableCallSite.get();
    }

    /**
     * Matches linkStringSite: a lookup, the site to relink, the name and the collected arguments,
     * returning Object.
     */
    private static MethodType linkStringType() {
        Class<?>[] clsArr = new Class[4];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = MutableCallSite.class;
        clsArr[2] = String.class;
        clsArr[3] = Object[].class;
        return MethodType.methodType(Object.class, clsArr);
    }

    /**
     * Owns cell 14, the last of the fifteen slots, and caches the handle that bootstrapIntSite
     * wraps.
     */
    private static MethodHandle linkIntSiteHandle() {
        CallSiteCache cacheableCallSite;
        try {
            CallSiteCache callSiteCache = CallSiteCache.cells.get(14);
            cacheableCallSite = callSiteCache;
            if (callSiteCache == null) {
                cacheableCallSite = CallSiteCache.keep(14, MethodHandles.lookup().findStatic(ImmutableBook.class, "", linkIntType()), null);
            }
        } catch (ReflectiveOperationException reflectiveOperationException) {
            cacheableCallSite = CallSiteCache.keep(14, null, CallSiteCache.failure(reflectiveOperationException));
        } catch (LinkageError e) {
            cacheableCallSite = CallSiteCache.keep(14, null, e);
        }
        return (MethodHandle) cacheableCallSite.get();
    }

    /**
     * Same parameters as linkStringType, but returning int to match linkIntSite.
     */
    private static MethodType linkIntType() {
        Class<?>[] clsArr = new Class[4];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = MutableCallSite.class;
        clsArr[2] = String.class;
        clsArr[3] = Object[].class;
        return MethodType.methodType(int.class, clsArr);
    }

    /**
     * Never returns normally. The RuntimeException return type only lets callers write throw
     * pass(th) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
        throw (T) th;
    }

    static {
        try {
            // Order matters: KEY and both cipher maps must be set before any site can run, and the
            // decrypted tables are sized to match their encrypted counterparts.
            KEY = 26428508368449L;
            stringCiphers = new HashMap(13);
            long k2 = KEY ^ 0x7f163c605351L;
            Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory kif = SecretKeyFactory.getInstance("DES");
            byte[] bArr = new byte[8];
            bArr[0] = (byte) ((int) (k2 >>> 56));
            for (int k3 = 1; k3 < 8; k3++) {
                bArr[k3] = (byte) ((int) ((k2 << (k3 * 8)) >>> 56));
            }
            c.init(2, kif.generateSecret(new DESKeySpec(bArr)), new IvParameterSpec(new byte[8]));
            String[] parts = new String[6];
            int z = 0;
            String concat = "";
            int max = concat.length();
            char nc = 16;
            int ns = -1;
            boolean lastSegment = false;
            // Each segment is a chain of chunks. The first chunk is 16 chars long, and each later
            // chunk is preceded by one char giving its length, which the ns++ at the top skips.
            // For example, ns goes from -1 to 0, reads chars 0 to 15 and becomes 16; if 16 < max,
            // nc = charAt(16) and the next chunk starts at 17.
            while (true) {
                ns++;
                String chunk = concat.substring(ns, ns + nc);
                // Each decrypted chunk is interned and stored in the next of the six slots.
                parts[z++] = decodeUtf8(c.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                if ((ns += nc) < max) {
                    nc = concat.charAt(ns);
                    continue;
                }
                if (lastSegment) {
                    break;
                }
                // the encrypted strings are stored in two segments
                lastSegment = true;
                concat = "";
                max = concat.length();
                nc = 16;
                ns = -1;
            }
            encryptedStrings = parts;
            decryptedStrings = new String[6];
            intCiphers = new HashMap(13);
            Cipher c2 = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory kif2 = SecretKeyFactory.getInstance("DES");
            byte[] bArr2 = new byte[8];
            bArr2[0] = (byte) ((int) (k2 >>> 56));
            for (int k4 = 1; k4 < 8; k4++) {
                bArr2[k4] = (byte) ((int) ((k2 << (k4 * 8)) >>> 56));
            }
            c2.init(2, kif2.generateSecret(new DESKeySpec(bArr2)), new IvParameterSpec(new byte[8]));
            long[] iArr = new long[2];
            int s = 0;
            String str = "";
            int iStrings = str.length();
            int i2 = 0;
            // Walks the int source eight characters at a time, storing one long per step into
            // intKeys in order. As a do-while loop, it always runs at least once.
            do {
                int i3 = i2;
                i2 += 8;
                byte[] encBytes = str.substring(i3, i2).getBytes("ISO-8859-1");
                int s2 = s;
                s++;
                long k5 = ((encBytes[0] & 0xffL) << 56) | ((encBytes[1] & 0xffL) << 48) | ((encBytes[2] & 0xffL) << 40) | ((encBytes[3] & 0xffL) << 32) | ((encBytes[4] & 0xffL) << 24) | ((encBytes[5] & 0xffL) << 16) | ((encBytes[6] & 0xffL) << 8) | (encBytes[7] & 0xffL);
                byte[] dec_res = c2.doFinal(new byte[0]);
                iArr[s2] = ((dec_res[0] & 0xffL) << 56) | ((dec_res[1] & 0xffL) << 48) | ((dec_res[2] & 0xffL) << 40) | ((dec_res[3] & 0xffL) << 32) | ((dec_res[4] & 0xffL) << 24) | ((dec_res[5] & 0xffL) << 16) | ((dec_res[6] & 0xffL) << 8) | (dec_res[7] & 0xffL);
            } while (i2 < iStrings);
            intKeys = iArr;
            decryptedInts = new Integer[2];
        } catch (Throwable th) {
            // Any failure is rethrown unchanged, so class initialization fails and the class
            // cannot be used afterwards.
            throw pass(th);
        }
    }

    /**
     * Each cell holds either a resolved value or the LinkageError that prevented it, never both in
     * use: get returns the value only when no error is stored.
     */
    private static final class CallSiteCache {
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(15);
        final Object value;

        CallSiteCache(Object value2, LinkageError error2) {
            this.value = value2;
            this.error = error2;
        }

        static CallSiteCache keep(int index, Object value2, LinkageError error2) {
            // compareAndSet lets only the first stored entry win. Racing threads all return the
            // entry actually in the slot, so every caller sees the same site or the same error.
            cells.compareAndSet(index, null, new CallSiteCache(value2, error2));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), then requires the result to be a
         * CallSite whose target type equals the requested type in args[2]. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2) {
                    if (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                        return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                    }
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Maps a reflective failure onto a LinkageError. A LinkageError cause is returned as it
         * is; otherwise IncompatibleClassChangeError is the default, replaced by the matching
         * specific error. For example, a NoSuchMethodException without a cause becomes a
         * NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError error2 = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error2 = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error2 = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error2 = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            error2.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error2;
        }

        /**
         * Same unchecked rethrow as the outer pass, kept here so the nested class's helpers can
         * use it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}
