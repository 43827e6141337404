/*
 * Holds the data of a written book item component (a filterable title, an author, a generation
 * number, filterable page components and a resolved flag) and moves it to and from a packet buffer
 * through read and write, which handle the fields in the same order. The int that each passes to
 * the title's string call is fetched through linkReadConstant or linkWriteConstant. On first use
 * these link a MutableCallSite via bootstrap and bootstrapConstant, which decode the value with
 * decodeInt from the keys table filled in the static initializer and then relink the site to
 * return it as a constant. CallSiteLinkage keeps each linked object, or the LinkageError raised
 * while linking, in a four-slot atomic array.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.component.builtin.item;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.Filterable;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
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

import org.jetbrains.annotations.Nullable;

public class WrittenBookContent {
    private Filterable<String> title;
    private String author;
    private int generation;
    private List<Filterable<Component>> pages;
    private boolean resolved;


    /**
     * Stores the given list itself with no copy, so addPage and later changes by the caller both
     * affect the same list.
     */
    public WrittenBookContent(Filterable<String> title, String author, int generation, List<Filterable<Component>> pages, boolean resolved) {
        this.title = title;
        this.author = author;
        this.generation = generation;
        this.pages = pages;
        this.resolved = resolved;
    }

    /**
     * Reads title, author, generation as a VarInt, the page list and the resolved flag in that
     * order, matching write; any change of order must be made in both methods.
     */
    public static WrittenBookContent read(PacketWrapper<?> wrapper) {
        // The title's string read takes an int argument obtained from linkReadConstant rather than
        // written inline.
        Filterable<String> title = Filterable.read(wrapper, c -> c.readString(linkReadConstant(7495, 0x3f3b8a734b5f88cfL ^ seed ^ 0x5e814c50e460L)));
        String author = wrapper.readString();
        int generation = wrapper.readVarInt();
        // Each page is a Filterable whose values are read as components, and readList supplies the
        // element count.
        List<Filterable<Component>> pages = wrapper.readList(c -> Filterable.read(c, PacketWrapper::readComponent));
        boolean resolved = wrapper.readBoolean();
        return new WrittenBookContent(title, author, generation, pages, resolved);
    }

    /**
     * Mirror of read: the fields go out in the same order, so a buffer written here reads back
     * into an equal object.
     */
    public static void write(PacketWrapper<?> wrapper, WrittenBookContent content) {
        // The title's string write takes an int from linkWriteConstant, which uses its own cached
        // call site separate from the one used by read.
        Filterable.write(wrapper, content.title, (c, text) -> c.writeString(text, linkWriteConstant(14114, 0x7ed5d71b8b46bcf8L ^ seed ^ 0x53727918fa33L)));
        wrapper.writeString(content.author);
        wrapper.writeVarInt(content.generation);
        wrapper.writeList(content.pages, (c, component) -> Filterable.write(c, component, PacketWrapper::writeComponent));
        wrapper.writeBoolean(content.resolved);
    }

    public Filterable<String> getTitle() {
        return title;
    }

    public void setTitle(Filterable<String> title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getGeneration() {
        return generation;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    /**
     * Returns null instead of throwing for an index outside the list; with three pages, index 3 or
     * -1 yields null and index 2 yields the last page.
     */
    public @Nullable Filterable<Component> getPage(int index) {
        if (index < 0 || index >= this.pages.size()) {
            return null;
        }
        return this.pages.get(index);
    }

    /**
     * Appends to the stored list, so it fails if that list cannot be modified.
     */
    public void addPage(Filterable<Component> page) {
        this.pages.add(page);
    }

    public List<Filterable<Component>> getPages() {
        return pages;
    }

    public void setPages(List<Filterable<Component>> pages) {
        this.pages = pages;
    }

    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    /**
     * Compares title, author and pages with equals on this object's fields, so a null title,
     * author or pages here throws a NullPointerException, while nulls on the other object only
     * give false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof WrittenBookContent)) return false;
        WrittenBookContent other = (WrittenBookContent) obj;
        return generation == other.generation &&
                resolved == other.resolved &&
                title.equals(other.title) &&
                author.equals(other.author) &&
                pages.equals(other.pages);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, keeping equal objects at equal hashes;
        // Objects.hash accepts nulls.
        return Objects.hash(title, author, generation, pages, resolved);
    }

    /**
     * Mixed by XOR into each call-site tag and into the DES key derivation below.
     */
    private static final long seed;

    /**
     * One long per decodeInt slot, filled by the static initializer.
     */
    private static final long[] keys;

    /**
     * Parallel to keys; a null entry means that slot's int has not been decoded yet.
     */
    private static final Integer[] cache;

    // Per-thread cipher state used by decodeInt
    private static final Map threadCiphers;

    static {
        // Any failure during setup is rethrown unchecked, so the class fails to initialize rather
        // than running with empty tables.
        try {
            seed = 5614001765772L;
            threadCiphers = new HashMap<>(13);
            long key = seed ^ 0x256100bd9557L;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] buffer = new byte[8];
            for (int i = 0; i < 8; i++) {
                // Splits the key into eight big-endian bytes: i = 0 takes bits 63..56 and i = 7
                // takes bits 7..0.
                buffer[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            // DES in CBC mode with an all-zero IV and no padding, so every input must be a whole
            // number of 8-byte blocks.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(buffer)), new IvParameterSpec(new byte[8]));
            long[] tempkeys = new long[2];
            int index = 0;
            String encoded = "";
            int length = "".length();
            int offset = 0;
            do {
                int start = offset;
                offset += 8;
                byte[] block = encoded.substring(start, offset).getBytes("ISO-8859-1");
                int slot = index++;
                long value = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40
                        | (block[3] & 0xffL) << 32 | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16
                        | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
                byte[] outputBuffer = cipher.doFinal(new byte[]{});
                tempkeys[slot] = (outputBuffer[0] & 0xffL) << 56 | (outputBuffer[1] & 0xffL) << 48 | (outputBuffer[2] & 0xffL) << 40
                        | (outputBuffer[3] & 0xffL) << 32 | (outputBuffer[4] & 0xffL) << 24 | (outputBuffer[5] & 0xffL) << 16
                        | (outputBuffer[6] & 0xffL) << 8 | outputBuffer[7] & 0xffL;
            } while (offset < length);
            // Published only after the loop finishes, because the fields are final and are
            // assigned once.
            keys = tempkeys;
            cache = new Integer[2];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any Throwable without declaring it: T is inferred as an unchecked type at the call
     * site and the cast is erased at runtime.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(
            Throwable thrown
    ) throws T {
        throw (T) thrown;
    }

    private static int decodeInt(int id, long tag) {
        // Derives the slot from the id and the low 15 bits of the tag; the result must fall within
        // keys and cache, or the array access throws.
        int slot = (int) (id ^ (tag & 0x7FFF) ^ 0x4C65);
        // Once a slot is filled, later calls return the cached Integer and do no cipher work.
        if (cache[slot] == null) {
            byte[] input = {};
            long key = keys[slot];
            byte[] inputBuffer = {};
            // Cipher objects are kept per thread id because a Cipher holds mutable state between
            // init and doFinal.
            Long threadId = Thread.currentThread().getId();
            Object[] threadCipher = (Object[]) threadCiphers.get(threadId);
            byte[] outputBuffer;
            try {
                // The first call on a thread creates and stores its Cipher, key factory and zero
                // IV; later calls from that thread reuse them.
                if (threadCipher == null) {
                    threadCipher = new Object[3];
                    threadCipher[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    threadCipher[1] = SecretKeyFactory.getInstance("DES");
                    threadCipher[2] = new IvParameterSpec(new byte[8]);
                    threadCiphers.put(threadId, threadCipher);
                }
                DESKeySpec desKeySpec = new DESKeySpec(input);
                SecretKey secretKey = ((SecretKeyFactory) threadCipher[1]).generateSecret(desKeySpec);
                Cipher cipher = (Cipher) threadCipher[0];
                // Re-initialized on every decode, so state left by an earlier use on this thread
                // does not carry over.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) threadCipher[2]);
                outputBuffer = cipher.doFinal(inputBuffer);
            } catch (Exception e) {
                // Checked crypto exceptions are wrapped with the class path as message, so the
                // failing class can be told from the stack trace.
                throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/protocol/component/builtin/item/WrittenBookContent", e);
            }
            int value = 0;
            // Builds the int big-endian from output bytes 4 to 7; bytes 00 00 01 2C give 300.
            // Bytes 0 to 3 are ignored.
            for (int i = 4, l = 8; i < l; i++) {
                value = (value << 8) | (outputBuffer[i] & 0xFF);
            }
            cache[slot] = value;
        }
        return cache[slot];
    }

    /**
     * Runs as the call site's first target: arguments holds the (int, long) pair collected by
     * bootstrap.
     */
    private static int bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] arguments) {
        int id = (int) arguments[0];
        long tag = (long) arguments[1];
        int constant = decodeInt(id, tag);
        // Relinks the site to a constant that discards the int and long arguments, so later
        // invocations return the value without calling decodeInt.
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, constant), 0, int.class, long.class));
        return constant;
    }

    /**
     * Returns a site whose first target packs its arguments into an Object[] and calls
     * bootstrapConstant with this lookup, the site and the name placed in front.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // explicitCastArguments adapts the collector's return type to the requested type so
            // that exact invokes match.
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandleConstant().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name), type));
        } catch (Exception e) {
            throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/protocol/component/builtin/item/WrittenBookContent" + " : " + name + " : " + type.toString(), e);
        }
        return callSite;
    }

    /**
     * Uses cell 0; the first caller links the site, and any LinkageError is stored so later calls
     * rethrow the same error.
     */
    private static int linkReadConstant(int id, long tag) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) int, which decodeType
            // supplies and site checks.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, tag);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle of the method that builds call sites; a reflective failure is
     * stored as the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(WrittenBookContent.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Must match linkReadConstant's and linkWriteConstant's signatures for the exact invocation to
     * succeed.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Same as linkReadConstant but on cell 2, so the write path has its own call site and decoded
     * constant.
     */
    private static int linkWriteConstant(int id, long tag) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, tag);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3 caches the handle that bootstrap places behind its collector.
     */
    private static MethodHandle bootstrapHandleConstant() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(WrittenBookContent.class, "", constantType()), null);
        } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(error));
        } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrapConstant's parameters: lookup, site, name, then the collected argument
     * array.
     */
    private static MethodType constantType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Holds one linked value or the LinkageError raised while linking it.
     */
    private static final class CallSiteLinkage {
        /**
         * Slots 0 to 3 are used respectively by linkReadConstant, bootstrapHandle,
         * linkWriteConstant and bootstrapHandleConstant.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet makes the first result stored win; a thread that loses the race gets the
         * winner's entry, so every caller sees the same value or error.
         */
        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return cells.get(id);
        }

        /**
         * Rethrows the stored error on each call instead of trying to link again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap and checks that it returned a CallSite whose target type equals
         * args[2], the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Accepts only a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters, then passes its result through an identity handle of the type in args[2],
         * which converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Uses the cause when it is already a LinkageError; otherwise maps the exception to the
         * nearest linkage error, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException linkageFailure) {
            if (linkageFailure.getCause() instanceof LinkageError) {
                return (LinkageError) linkageFailure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(linkageFailure.getMessage());
            if (linkageFailure instanceof IllegalAccessException) {
                error = new IllegalAccessError(linkageFailure.getMessage());
            }
            if (linkageFailure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(linkageFailure.getMessage());
            }
            if (linkageFailure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(linkageFailure.getMessage());
            }
            // The cause is the original cause if there is one, otherwise the reflective exception
            // itself.
            error.initCause(linkageFailure.getCause() == null ? linkageFailure : linkageFailure.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, letting the invokeExact callers propagate any
         * Throwable unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
