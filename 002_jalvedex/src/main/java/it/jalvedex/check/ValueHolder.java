/*
 * Wraps any value as a translation argument and turns it into a Component: components pass
 * through, booleans become one of two prebuilt texts, and anything else becomes text from
 * String.valueOf. The boolean texts and the examinable property name are DES-decrypted strings.
 * The static initializer decrypts a packed table into encryptedStrings, and decrypt later decrypts
 * those entries again with a key taken from its seed argument. Each lookup runs through a
 * hand-built MutableCallSite. Its first call decrypts, then rebinds the target to a constant, so
 * each site computes its string once. Linkage caches the call sites and bootstrap handles in five
 * atomic slots.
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
import it.jalvedex.lpx.lib.kyori.adventure.internal.Internals;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;
import it.jalvedex.lpx.lib.kyori.adventure.text.TranslationArgument;
import it.jalvedex.lpx.lib.kyori.examination.ExaminableProperty;

final class ValueHolder implements TranslationArgument {
    /**
     * Fixed long whose XOR with other constants yields the keys and seeds used by the static
     * initializer and examinableProperties.
     */
    private static final long key;

    @Override
    public @NotNull Object value() {
        return this.wrapped;
    }

    private static final Component trueText;
    private static final Component falseText;

    private final Object wrapped;

    /**
     * First-stage output of the static initializer, indexed by slot; decrypt treats each entry as
     * ciphertext.
     */
    private static final String[] encryptedStrings;

    /**
     * Lazily filled results of decrypt, one per slot, parallel to encryptedStrings.
     */
    private static final String[] decryptedStrings;

    // per-thread cipher, key factory and IV, keyed by thread id
    private static final Map threadCiphers;

    @Override
    public @NotNull Component asComponent() {
        // when the registry returns a cache, the direct component check is skipped
        CacheEntry[] cache = StyleRegistry.getCache();
        boolean matches = this.wrapped instanceof Component;
        if (cache == null) {
            if (matches) {
                return (Component) this.wrapped;
            }
            matches = this.wrapped instanceof Boolean;
        }
        if (matches) {
            return (Boolean) this.wrapped ? trueText : falseText;
        }
        // Reached for any value not handled above; a null wrapped value becomes the text "null"
        // through String.valueOf.
        return Component.text(String.valueOf(this.wrapped));
    }

    ValueHolder(Object wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        CacheEntry[] cache = StyleRegistry.getCache();
        if (cache == null && this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // with a cache present the class itself is cast, as the original flow does
        Object candidate = this.getClass();
        if (cache == null) {
            if (candidate != obj.getClass()) {
                return false;
            }
            candidate = obj;
        }
        ValueHolder that = (ValueHolder) candidate;
        return Objects.equals(this.wrapped, that.wrapped);
    }

    @Override
    public int hashCode() {
        // Uses only wrapped, as equals does: Objects.hash of one element is 31 plus its hashCode,
        // or 31 for null.
        return Objects.hash(this.wrapped);
    }

    @Override
    public String toString() {
        return Internals.toString(this);
    }

    @Override
    public @NotNull Stream<? extends ExaminableProperty> examinableProperties() {
        // Derives the seed for the property name from the class key; the name is fetched through
        // Linkage slot 3.
        long propertyKey = key ^ 0x4344698fbeadL;
        return Stream.of(ExaminableProperty.of(decryptPropertyName(31235, 0x4af34806370df02aL ^ propertyKey), this.wrapped));
    }

    private static CheckException passException(CheckException exception) {
        return exception;
    }

    // decodes modified UTF-8 bytes into a string
    static String decodeUtf(byte[] bytes) {
        int count = 0;
        int length;
        // A char array of bytes.length is enough because every decoded char consumes at least one
        // byte; count trims the unused tail.
        char[] chars = new char[length = bytes.length];
        for (int index = 0; index < length; index++) {
            int current;
            if ((current = 0xff & bytes[index]) < 192) {
                chars[count++] = (char) current;
            } else if (current < 224) {
                char high = (char) ((char) (current & 0x1f) << 6);
                index++;
                char combined = (char) (high | (char) (bytes[index] & 0x3f));
                chars[count++] = combined;
            } else if (index < length - 2) {
                char high = (char) ((char) (current & 0xf) << 12);
                index++;
                char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
                index++;
                char combined = (char) (middle | (char) (bytes[index] & 0x3f));
                chars[count++] = combined;
            }
        }
        return new String(chars, 0, count);
    }

    // decrypts and caches the string at the slot derived from index and seed
    static String decrypt(int index, long seed) {
        try {
            // The slot is index XOR the low 15 bits of seed XOR 0x6245. For example, index 0x6245
            // with low seed bits 0 gives slot 0. The result must be 0 to 2, the table size, or an
            // ArrayIndexOutOfBoundsException is thrown.
            int slot = index ^ (int) (seed & 0x7fffL) ^ 0x6245;
            // The result is cached per slot, so decryption happens once. Two threads racing here
            // both decrypt the same input and store equal strings.
            if (decryptedStrings[slot] == null) {
                Object[] tools;
                try {
                    // Each thread gets its own cipher, key factory and IV, looked up by thread id
                    // and created on that thread's first miss.
                    Long threadId = Thread.currentThread().getId();
                    tools = (Object[]) threadCiphers.get(threadId);
                    if (tools == null) {
                        tools = new Object[3];
                        tools[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        tools[1] = SecretKeyFactory.getInstance("DES");
                        tools[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, tools);
                    }
                } catch (Exception exception) {
                    throw new RuntimeException("", exception);
                }
                // The DES key is the seed split into eight bytes, most significant first, as in
                // the static initializer.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (int) (seed >>> 56);
                for (int position = 1; position < 8; position++) {
                    keyBytes[position] = (byte) (int) (seed << position * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) tools[1]).generateSecret(spec);
                ((Cipher) tools[0]).init(2, secretKey, (IvParameterSpec) tools[2]);
                // ISO-8859-1 maps each char from 0 to 255 back to one byte, which recovers the raw
                // ciphertext held in the string.
                byte[] encrypted = encryptedStrings[slot].getBytes("ISO-8859-1");
                decryptedStrings[slot] = decodeUtf(((Cipher) tools[0]).doFinal(encrypted));
            }
            return decryptedStrings[slot];
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Builds a site of the requested type. Its target collects every call argument into an
     * Object[], prepends lookup, site and name, and passes them all to the string bootstrap
     * handle. explicitCastArguments then adapts the Object return to the site's type. For type
     * (int,long)String, the collector gathers two arguments.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle handle = stringBootstrapHandle();
            handle = handle.asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, new Object[]{lookup, site, name});
            handle = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(handle);
            return site;
        } catch (Exception exception) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
        }
    }

    static {
        // The order matters. threadCiphers and both string arrays must exist before trueText and
        // falseText are built, because those calls run decrypt through the call-site path.
        try {
            key = 139462180296385L;
            long stringKey = key ^ 0x2e09aedaedbcL;
            threadCiphers = new HashMap<>(13);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (stringKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (stringKey << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[3];
            int count = 0;
            String packed = "";
            int length = "".length();
            // The packed data is read as records. The first record is 16 ciphertext chars with no
            // prefix. Each later record starts with one char giving its length, followed by that
            // many chars, and offset++ skips that length char.
            char chunk = '\u0010';
            int offset = -1;
            while (true) {
                offset++;
                String value = decodeUtf(cipher.doFinal(packed.substring(offset, offset + chunk).getBytes("ISO-8859-1"))).intern();
                decoded[count++] = value;
                // The loop ends once offset reaches the packed length; decoded has room for three
                // records.
                if ((offset += chunk) >= length) {
                    break;
                }
                chunk = packed.charAt(offset);
            }
            encryptedStrings = decoded;
            decryptedStrings = new String[3];
            // The seeds for the two boolean texts come from stringKey, so they depend on the class
            // key.
            trueText = Component.text(decryptTrueLabel(3528, 0x83fcca5c337d4f1L ^ stringKey));
            falseText = Component.text(decryptFalseLabel(7226, 0x635804d93fb0c500L ^ stringKey));
        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

    // links the call site to a constant holding the decrypted string
    static Object resolveString(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] arguments) {
        String value = decrypt(((Integer) arguments[0]).intValue(), ((Long) arguments[1]).longValue());
        // dropArguments lets the constant accept and ignore (int, long), which matches the site
        // type. Later calls return the string without calling decrypt.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptTrueLabel(int index, long seed) {
        // Slot 0 holds this label's call site. It is created on first use through the bootstrap
        // handle with the site type (int,long)String. A LinkageError raised while bootstrapping is
        // stored in the slot and rethrown on this call and every later one.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int,long)String; the primitive arguments and the String
            // cast meet it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle callSiteBootstrapHandle() {
        // Slot 1 caches the handle to the static bootstrap with signature (Lookup, String,
        // MethodType)CallSite. A reflective failure becomes a LinkageError through failure and is
        // cached like a success.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ValueHolder.class, "", callSiteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType callSiteBootstrapType() {
        // Signature of the call-site bootstrap; bootstrapCallSite has this shape.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        // Type of each string site: two arguments, the index and seed, returning the decrypted
        // String.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptFalseLabel(int index, long seed) {
        // Works like decryptTrueLabel but caches in slot 2, so each label keeps its own constant.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptPropertyName(int index, long seed) {
        // Works like decryptTrueLabel but caches in slot 3, for the property name.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle stringBootstrapHandle() {
        // Slot 4 caches the handle that bootstrapCallSite wraps. Its signature, (Lookup,
        // MutableCallSite, String, Object[])Object, matches resolveString.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(ValueHolder.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // caches a linked value or the error raised while linking it
    private static final class Linkage {
        /**
         * Slots 0, 2 and 3 hold call sites for the three strings; slots 1 and 4 hold bootstrap
         * handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored. A thread that loses the race gets
            // the winner's entry back, so all callers share one result or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Cached failures are rethrown on every access instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; the built site's target must have
                // exactly that type. Errors pass through as they are, and other throwables are
                // wrapped in BootstrapMethodError.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise IllegalAccessException becomes
            // IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
            // NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
            // IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the underlying cause when there is one, or else the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Rethrows any throwable without wrapping, so callers can write throw pass(t) inside
            // methods that declare no checked exceptions.
            throw (T) thrown;
        }
    }
}
