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

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Range;
import it.jalvedex.lpx.lib.kyori.adventure.internal.Internals;
import it.jalvedex.lpx.lib.kyori.adventure.key.Key;
import it.jalvedex.lpx.lib.kyori.adventure.key.Keyed;
import it.jalvedex.lpx.lib.kyori.adventure.nbt.api.BinaryTagHolder;
import it.jalvedex.lpx.lib.kyori.examination.Examinable;
import it.jalvedex.lpx.lib.kyori.examination.ExaminableProperty;

public final class ItemStack2 implements Examinable {
    private final Key item;
    private final int count;
    @Nullable
    private final BinaryTagHolder nbt;

    private static final long seed = 81240634996677L;

    private static final String[] encryptedNames;

    private static final String[] stringCache;

    // thread id -> { cipher, key factory, iv } used for strings
    private static final Map threadCiphers;

    private static final long[] longCache;

    private static final Integer[] intCache;

    // thread id -> { cipher, key factory, iv } used for numbers
    private static final Map intThreadCiphers;

    static {
        // reads the encrypted string table, then the encrypted number table
        try {
            threadCiphers = new HashMap<>(13);
            long key = seed ^ 0x684fd20f1310L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (8 * i) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            String[] table = new String[4];
            int tableIndex = 0;
            String buffer = "";
            int bufferLength = "".length();
            char chunkLength = '\u0010';
            int position = -1;
            readStrings:
            while (true) {
                position++;
                String chunk = buffer.substring(position, position + chunkLength);
                int stage = -1;
                while (true) {
                    String value = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (stage) {
                        case 0: {
                            table[tableIndex++] = value;
                            if ((position += chunkLength) < bufferLength) {
                                chunkLength = buffer.charAt(position);
                                break;
                            }
                            encryptedNames = table;
                            stringCache = new String[4];
                            intThreadCiphers = new HashMap<>(13);
                            Cipher intCipher = Cipher.getInstance("DES/CBC/NoPadding");
                            SecretKeyFactory intKeyFactory = SecretKeyFactory.getInstance("DES");
                            byte[] intKeyBytes = new byte[8];
                            intKeyBytes[0] = (byte) (key >>> 56);
                            for (int i = 1; i < 8; i++) {
                                intKeyBytes[i] = (byte) (key << (8 * i) >>> 56);
                            }
                            intCipher.init(Cipher.DECRYPT_MODE, intKeyFactory.generateSecret(new DESKeySpec(intKeyBytes)),
                                    new IvParameterSpec(new byte[8]));
                            long[] longs = new long[2];
                            int longIndex = 0;
                            String intBuffer = "";
                            int intBufferLength = "".length();
                            int offset = 0;
                            do {
                                int start = offset;
                                offset += 8;
                                byte[] bytes = intBuffer.substring(start, offset).getBytes("ISO-8859-1");
                                int slot = longIndex++;
                                long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                                byte[] decrypted = intCipher.doFinal(new byte[]{});
                                longs[slot] = (decrypted[0] & 0xffL) << 56 | (decrypted[1] & 0xffL) << 48
                                        | (decrypted[2] & 0xffL) << 40 | (decrypted[3] & 0xffL) << 32
                                        | (decrypted[4] & 0xffL) << 24 | (decrypted[5] & 0xffL) << 16
                                        | (decrypted[6] & 0xffL) << 8 | decrypted[7] & 0xffL;
                            } while (offset < intBufferLength);
                            longCache = longs;
                            intCache = new Integer[2];
                            break readStrings;
                        }
                        default:
                            table[tableIndex++] = value;
                            if ((position += chunkLength) < bufferLength) {
                                chunkLength = buffer.charAt(position);
                                continue readStrings;
                            }
                            // the second segment is read with stage 0
                            buffer = "";
                            bufferLength = "".length();
                            chunkLength = '\u0010';
                            position = -1;
                            break;
                    }
                    position++;
                    chunk = buffer.substring(position, position + chunkLength);
                    stage = 0;
                }
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public static @NotNull ItemStack2 showItem(@NotNull Key key, @Range(from = 0, to = Integer.MAX_VALUE) int count) {
        return showItem(key, count, null);
    }

    @ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
    @Deprecated
    public static @NotNull ItemStack2 of(@NotNull Key key, @Range(from = 0, to = Integer.MAX_VALUE) int count) {
        return of(key, count, null);
    }

    public static @NotNull ItemStack2 showItem(@NotNull Keyed holder, @Range(from = 0, to = Integer.MAX_VALUE) int count) {
        return showItem(holder, count, null);
    }

    @ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
    @Deprecated
    public static @NotNull ItemStack2 of(@NotNull Keyed holder, @Range(from = 0, to = Integer.MAX_VALUE) int count) {
        return of(holder, count, null);
    }

    public static @NotNull ItemStack2 showItem(@NotNull Key key, @Range(from = 0, to = Integer.MAX_VALUE) int count, @Nullable BinaryTagHolder nbt) {
            long mask = seed ^ 0x3b2e8d54568dL;
            return new ItemStack2(Objects.requireNonNull(key, stringSite0(5716, 0xbec9192eabd8a77L ^ mask)), count, nbt);
    }

    @ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
    @Deprecated
    public static @NotNull ItemStack2 of(@NotNull Key key, @Range(from = 0, to = Integer.MAX_VALUE) int count, @Nullable BinaryTagHolder nbt) {
            long mask = seed ^ 0x58ddb635f202L;
            return new ItemStack2(Objects.requireNonNull(key, stringSite1(15001, 0x7c71e4e2cc180236L ^ mask)), count, nbt);
    }

    public static @NotNull ItemStack2 showItem(@NotNull Keyed holder, @Range(from = 0, to = Integer.MAX_VALUE) int count, @Nullable BinaryTagHolder nbt) {
            long mask = seed ^ 0x3da60a92d8ecL;
            return new ItemStack2(Objects.requireNonNull(holder, stringSite2(5716, 0xbec971a6d7b0416L ^ mask)).key(), count, nbt);
    }

    @ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
    @Deprecated
    public static @NotNull ItemStack2 of(@NotNull Keyed holder, @Range(from = 0, to = Integer.MAX_VALUE) int count, @Nullable BinaryTagHolder nbt) {
            long mask = seed ^ 0x6b0356d5dc98L;
            return new ItemStack2(Objects.requireNonNull(holder, stringSite3(5716, 0xbecc1bf313c0062L ^ mask)).key(), count, nbt);
    }

    private ItemStack2(
            @NotNull Key key,
            @Range(from = 0, to = Integer.MAX_VALUE) int count,
            @Nullable BinaryTagHolder nbt
    ) {
        this.item = key;
        this.count = count;
        this.nbt = nbt;
    }

    public @NotNull Key item() {
            return item;
    }

    public @NotNull ItemStack2 item(@NotNull Key key) {
            long mask = seed ^ 0x2abee79ce5eaL;
            if (Objects.requireNonNull(key, stringSite4(5716, 0xbec800280753910L ^ mask)).equals(this.item))
                return this;
            return new ItemStack2(key, this.count, this.nbt);
    }

    public @Range(from = 0, to = Integer.MAX_VALUE) int count() {
            return count;
    }

    public @NotNull ItemStack2 count(@Range(from = 0, to = Integer.MAX_VALUE) int count) {
            long mask = seed ^ 0x4d62aaa3298aL;
            if (count == this.count)
                return this;
            return new ItemStack2(this.item, count, this.nbt);
    }

    public @Nullable BinaryTagHolder nbt() {
            return nbt;
    }

    public @NotNull ItemStack2 nbt(@Nullable BinaryTagHolder nbt) {
            long mask = seed ^ 0x4a9c1ede98f5L;
            if (Objects.equals(nbt, this.nbt))
                return this;
            return new ItemStack2(this.item, this.count, nbt);
    }

    @Override
    public boolean equals(@Nullable Object other) {
            long mask = seed ^ 0x4539398c52b7L;
            boolean flagged = RuntimeCheck.isActive();
            if (!flagged && this == other)
                return true;
            Object target = flagged ? this : other;
            if (target == null)
                return false;
            Object candidate = getClass();
            if (!flagged) {
                if (candidate != other.getClass())
                    return false;
                candidate = other;
            }
            // with the flag set, candidate is still a Class and this cast throws
            ItemStack2 that = (ItemStack2) candidate;
            if (!item.equals(that.item))
                return false;
            if (count != that.count)
                return false;
            return Objects.equals(nbt, that.nbt);
    }

    @Override
    public int hashCode() {
            long mask = seed ^ 0x149f4bfd1f78L;
            int result = item.hashCode();
            result = intSite0(2940, 0x326c22dee007ec1bL ^ mask) * result + Integer.hashCode(count);
            result = intSite1(13702, 0x5910169a6780d2e0L ^ mask) * result + Objects.hashCode(nbt);
            return result;
    }

    @Override
    public @NotNull Stream<? extends ExaminableProperty> examinableProperties() {
            long mask = seed ^ 0x747037085fa9L;
            boolean flagged = RuntimeCheck.isActive();
            Stream<ExaminableProperty> stream = Stream.of(
                    ExaminableProperty.of(stringSite5(5716, 0xbecdecc50e18353L ^ mask), this.item),
                    ExaminableProperty.of(stringSite6(31602, 0x78f4d71154e46e77L ^ mask), this.count),
                    ExaminableProperty.of(stringSite7(2781, 0x4327aaf12b3f9fdbL ^ mask), this.nbt)
            );
            if (flagged) {
                RuntimeState.update(new String[5]);
            }
            return stream;
    }

    @Override
    public String toString() {
            return Internals.toString(this);
    }

    private static Object bootstrapStringTarget(MethodHandles.Lookup caller, MutableCallSite site, String name, Object[] args) {
        int index = (int) args[0];
        long magic = (long) args[1];

        String decrypted = decryptString(index, magic);

        MethodHandle target = MethodHandles.dropArguments(
                MethodHandles.constant(String.class, decrypted), 0, int.class, long.class);
        site.setTarget(target);
        return decrypted;
    }

    private static CallSite bootstrapString(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringTargetHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, caller, site, name), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), e);
        }
    }

    // decrypts the string table entry picked by id and key, caching the result
    private static String decryptString(int id, long key) {
        try {
            int index = id ^ (int) (key & 0x7fffL) ^ 0x7d68;

            if (stringCache[index] == null) {

                Object[] variables;
                try {
                    Long threadId = Thread.currentThread().getId();
                    variables = (Object[]) threadCiphers.get(threadId);
                    if (variables == null) {
                        variables = new Object[] {
                                Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8])
                        };
                        threadCiphers.put(threadId, variables);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << (8 * i) >>> 56);
                }

                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) variables[1]).generateSecret(keySpec);
                ((Cipher) variables[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) variables[2]);

                byte[] encrypted = encryptedNames[index].getBytes("ISO-8859-1");
                stringCache[index] = decodeUtf8(((Cipher) variables[0]).doFinal(encrypted));
            }
            return stringCache[index];
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeUtf8(byte[] data) {
        int length = data.length;
        int charPos = 0;
        char[] chars = new char[length];

        for (int i = 0; i < length; i++) {
            int thisByte = 0xFF & data[i];
            if (thisByte < 0xC0) {
                // 1-byte character
                chars[charPos++] = (char) thisByte;
            } else if (thisByte < 0xE0) {
                // 2-byte - "5 + 6" bits
                chars[charPos++] = (char) (((thisByte & 0x1F) << 6)
                        | (data[++i] & 0x3F));
            } else if (i < (length - 2)) {
                // 3-byte - "4 + 6 + 6" bits (can't handle 4-byte (> 0xFFFF))
                chars[charPos++] = (char) (((thisByte & 0xF) << 12)
                        | ((data[++i] & 0x3F) << 6)
                        | (data[++i] & 0x3F));
            }
        }
        return new String(chars, 0, charPos);
    }

    private static String stringSite0(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle stringSiteBootstrap() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ItemStack2.class, "",
                        siteBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType siteBootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[] { int.class, long.class });
    }

    private static String stringSite1(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite2(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite3(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite4(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static int intSite0(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(intSiteBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle intSiteBootstrap() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, MethodHandles.lookup().findStatic(ItemStack2.class, "",
                        siteBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(7, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(7, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType intSiteType() {
        return MethodType.methodType(int.class, new Class[] { int.class, long.class });
    }

    private static int intSite1(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(intSiteBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite5(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite6(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite7(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget()
                    .invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle stringTargetHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, MethodHandles.lookup().findStatic(ItemStack2.class, "",
                        stringTargetType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(12, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(12, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType stringTargetType() {
        return MethodType.methodType(Object.class,
                new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }

    private static MethodHandle intTargetHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, MethodHandles.lookup().findStatic(ItemStack2.class, "",
                        intTargetType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(13, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(13, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType intTargetType() {
        return MethodType.methodType(int.class,
                new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }

    // decrypts the number table entry picked by id and key, caching the result
    private static int decryptInt(int id, long key) {
        int index = id ^ (int) (key & 0x7fffL) ^ 0x4fdb;
        if (intCache[index] == null) {
            byte[] keyBytes = {};
            long encoded = longCache[index];
            byte[] input = {};
            Long threadId = Thread.currentThread().getId();
            Object[] variables = (Object[]) intThreadCiphers.get(threadId);

            byte[] output;
            try {
                if (variables == null) {
                    variables = new Object[]{Cipher.getInstance("DES/CBC/NoPadding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                    intThreadCiphers.put(threadId, variables);
                }

                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) variables[1]).generateSecret(keySpec);
                Cipher cipher = (Cipher) variables[0];
                cipher.init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) variables[2]);
                output = cipher.doFinal(input);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
            int value = (output[4] & 0xff) << 24 | (output[5] & 0xff) << 16 | (output[6] & 0xff) << 8 | output[7] & 0xff;
            intCache[index] = value;
        }
        return intCache[index];
    }

    private static int bootstrapIntTarget(MethodHandles.Lookup caller, MutableCallSite site, String name, Object[] args) {
        int id = (Integer) args[0];
        long key = (Long) args[1];

        int decrypted = decryptInt(id, key);

        MethodHandle target = MethodHandles.dropArguments(
                MethodHandles.constant(int.class, decrypted), 0, int.class, long.class);
        site.setTarget(target);
        return decrypted;
    }

    private static CallSite bootstrapInt(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(intTargetHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, caller, site, name), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), e);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) callSite).getTarget().type().equals(args[2])) {
                    return callSite;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }

                error.initCause(exception.getCause() == null ? exception : exception.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
