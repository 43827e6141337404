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

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import it.jalvedex.lpx.lib.kyori.adventure.text.AbstractBuilder;
import it.jalvedex.lpx.lib.kyori.adventure.text.BlockNBTComponent;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

final class TextLayoutBuilder extends AbstractBuilder<BlockNBTComponent, BlockNBTComponent.Builder> implements BlockNBTComponent.Builder {
    @Nullable
    private BlockNBTComponent.Pos position;
    
    TextLayoutBuilder() {
    }
    
    TextLayoutBuilder(@NotNull final BlockNBTComponent layout) {
        super(layout);
        this.position = layout.pos();
    }

    @Override
    @NotNull
    public BlockNBTComponent.Builder pos(@NotNull final BlockNBTComponent.Pos position) {
        long seed = keySeed ^ 0x12e8ed1da26cL;
        this.position = Objects.requireNonNull(position, posCheckString(25701, 0x27bbe594319d4accL ^ seed));
        return this;
    }

    @Override
    @NotNull
    public BlockNBTComponent build() {
        long seed = keySeed ^ 0x46e2bee9f367L;
        RegistryEntry[] entries = StyleRegistry.entries();
        if (entries == null && this.nbtPath == null) {
            throw unwrap(new IllegalStateException(contentCheckString(8807, 0x212cbdebe765ddc7L ^ seed)));
        }
        if (entries == null && this.position == null) {
            throw unwrap(new IllegalStateException(positionCheckString(31247, 0x61cc6316961685aeL ^ seed)));
        }
        return Component.blockNBT(this.nbtPath, this.interpret, this.separator, this.position).style(this.buildStyle()).children(this.children);
    }

    /* ---- String decryption support ---- */
    private static final long keySeed;
    private static final String[] decryptedStrings;

    private static final String[] decryptCache;

    private static final Map threadCiphers;

    static {
        try {
            keySeed = 75806356583965L;
            threadCiphers = new HashMap<>(13);
            long seed = keySeed ^ 0x9ce822463e7L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[3];
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            char chunkLength = '(';
            int offset = -1;
            // Packed data holds length-prefixed encrypted chunks
            while (true) {
                offset++;
                String chunk = decodeUtf8Bytes(cipher.doFinal(packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                strings[count++] = chunk;
                if ((offset += chunkLength) >= packedLength) {
                    break;
                }
                chunkLength = packed.charAt(offset);
            }
            decryptedStrings = strings;
            decryptCache = new String[3];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static IllegalStateException unwrap(IllegalStateException e) {
        return e;
    }

    private static String decodeUtf8Bytes(byte[] data) {
        char[] out = new char[data.length];
        int len = 0, i = 0;
        while (i < out.length) {
            int b = 0xff & data[i];
            if (b < 0xc0)
                out[len++] = (char) b;
            else if (b < 0xe0)
                out[len++] = (char) (((b & 0x1f) << 6) | (char) (data[++i] & 63));
            else if (i < out.length-2)
                out[len++] = (char) (((b & 0x0f) << 12) | (char) ((data[++i] & 63) << 6) | (char) (data[++i] & 63));
            i++;
        }
        return new String(out, 0, len);
    }

    private static String decryptString(final int idx, final long seed) {
        try {
            int index = idx ^ (int) (seed & 0x7FFF) ^ 0x3ada;
            if ((decryptCache[index]) == null) {
                Object[] ciphers = null;
                try {
                    Long tid = Thread.currentThread().getId();
                    ciphers = (Object[]) threadCiphers.get(tid);
                    if (ciphers == null) {
                        ciphers = new Object[3];
                        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ciphers[0] = c;
                        javax.crypto.SecretKeyFactory skf = javax.crypto.SecretKeyFactory.getInstance("DES");
                        ciphers[1] = skf;
                        byte[] ivBytes = new byte[8];
                        javax.crypto.spec.IvParameterSpec iv = new javax.crypto.spec.IvParameterSpec(ivBytes);
                        ciphers[2] = iv;
                        threadCiphers.put(tid, ciphers);
                    }
                }
                catch (final Exception e) {
                    throw new RuntimeException("", e);
                }
                
                // Convert seed to bytes for key
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (seed >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
                }
                
                javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(keyBytes); 
                javax.crypto.SecretKey key = ((javax.crypto.SecretKeyFactory) ciphers[1]).generateSecret(keySpec);
                ((javax.crypto.Cipher) ciphers[0]).init(javax.crypto.Cipher.DECRYPT_MODE, key, (javax.crypto.spec.IvParameterSpec) ciphers[2]);
                
                byte[] enc = decryptedStrings[index].getBytes("ISO-8859-1");
                
                decryptCache[index] = decodeUtf8Bytes(((javax.crypto.Cipher) ciphers[0]).doFinal(enc));
            }
            return decryptCache[index];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Object bootstrapConstant(java.lang.invoke.MethodHandles.Lookup caller, 
            java.lang.invoke.MutableCallSite site, String name, Object[] args) {
        int idx = (Integer) args[0];
        long seed = (Long) args[1];
        String decrypted = decryptString(idx, seed);
        java.lang.invoke.MethodHandle value = java.lang.invoke.MethodHandles.constant(String.class, decrypted);
        value = java.lang.invoke.MethodHandles.dropArguments(value, 0, int.class, long.class);
        site.setTarget(value);
        return decrypted;
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle target = bootstrapConstantHandle().asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, caller, site, name);
            target = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), e);
        }
        return site;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String posCheckString(int i, long l) {
        CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                linkage = CallSiteLinkage.keep(0, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle handle = MethodHandles.lookup().findStatic(TextLayoutBuilder.class, 
                    "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                LinkageError error = CallSiteLinkage.failure(e);
                linkage = CallSiteLinkage.keep(1, null, error);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(java.lang.invoke.CallSite.class, 
            new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    private static String contentCheckString(int i, long l) {
        CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                linkage = CallSiteLinkage.keep(2, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String positionCheckString(int i, long l) {
        CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                linkage = CallSiteLinkage.keep(3, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapConstantHandle() {
        CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle handle = MethodHandles.lookup().findStatic(TextLayoutBuilder.class, 
                    "", constantBootstrapType());
                linkage = CallSiteLinkage.keep(4, handle, null);
            } catch (ReflectiveOperationException e) {
                LinkageError error = CallSiteLinkage.failure(e);
                linkage = CallSiteLinkage.keep(4, null, error);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constantBootstrapType() {
        return MethodType.methodType(Object.class, 
            new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }

    // Helper class for call site linkage
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage) cells.get(index);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) result;
                if (!site.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
