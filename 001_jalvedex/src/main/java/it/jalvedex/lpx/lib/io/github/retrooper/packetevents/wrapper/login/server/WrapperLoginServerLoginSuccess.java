/*
 * Serialises and parses the login-success packet: a player's UUID, username, optional texture
 * properties and a strict-error-handling flag, with the layout chosen by server version and by a
 * static counter shared by all instances. read() gets a flag from cM() and write() gets one from
 * cQ(); both read the same static MODERN_MESSAGE_LENGTH, which write() may advance through CP(),
 * so the order of calls across instances changes later layouts. The maximum string lengths come
 * from the site$ methods. These link a call site on first use and return an int that is computed
 * once per slot from the tables built in the static initialiser. Linkage$ holds each linked
 * handle, or the error from linking it, in one of six atomic slots.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.login.server;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.TextureProperty;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.UserProfile;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.ApiStatus;

public class WrapperLoginServerLoginSuccess extends PacketWrapper<WrapperLoginServerLoginSuccess> {
    /**
     * Built by the constructors or by read(); copy() and setUserProfile replace the reference
     * without copying the profile.
     */
    private UserProfile userProfile;
    /**
     * Sent or read only in the version windows chosen in read() and write().
     */
    private boolean strictErrorHandling;

    public WrapperLoginServerLoginSuccess(PacketSendEvent event) {
        super(event);
    }

    public WrapperLoginServerLoginSuccess(UUID uuid, String name) {
        this(new UserProfile(uuid, name));
    }

    /**
     * Strict error handling defaults to true when only a profile is given.
     */
    public WrapperLoginServerLoginSuccess(UserProfile userProfile) {
        this(userProfile, true);
    }

    public WrapperLoginServerLoginSuccess(UserProfile userProfile, boolean strictErrorHandling) {
        super(PacketType.Login.Server.LOGIN_SUCCESS);
        this.userProfile = userProfile;
        this.strictErrorHandling = strictErrorHandling;
    }

    @Override
    public void read() {
        // Each site$ call passes a per-call constant XORed with this key, so b(index, key) gets a
        // mixed key from which it recovers its table slot.
        long key = b ^ 0x155440AC329EL;
        // loginFlag is 0 once write() has raised MODERN_MESSAGE_LENGTH
        int loginFlag = cM();
        UUID uuid;
        String username;


        // A non-zero flag (cQ() was 0) on 1.16+ means a binary UUID; otherwise the UUID is text
        // parsed by UUID.fromString, which throws on malformed input.
        if ((loginFlag != 0) && this.serverVersion
                .isNewerThanOrEquals(ServerVersion.V_1_16))
            uuid = readUUID();
        else
            uuid = UUID.fromString(this.readString((int) site$0(14208, 0x417DE06A2AD1E3DFL ^ key)));
        // The username's maximum length also comes from a call site, linked separately in cell 2.
        username = readString((int) site$1(1229, 0x6FC4340AD908D093L ^ key));
        userProfile = new UserProfile(uuid, username);
        boolean v19 = serverVersion.isNewerThanOrEquals(ServerVersion.V_1_19);
        if ((loginFlag != 0) && v19) {
            // A count of zero adds nothing, so the profile keeps an empty property list; each
            // property appends to the list of the freshly built profile.
            int propertiesCount = readVarInt();
            for (int i = 0; i < propertiesCount; i++) {
                String name = readString();
                String val = readString();
                // The signature is optional and may be null in the TextureProperty.
                String sig = readOptional(PacketWrapper::readString);
                TextureProperty textureProperty = new TextureProperty(name, val, sig);
                userProfile.getTextureProperties().add(textureProperty);
            }
        }
        // With a zero flag the boolean follows on any 1.19+ server; otherwise only from 1.20.5 up
        // to, but not including, 1.21.2.
        if (loginFlag == 0) {
            if (v19)
                strictErrorHandling = readBoolean();
        } else {
            boolean handleErrors = serverVersion.isNewerThanOrEquals(ServerVersion.V_1_20_5);
            if (handleErrors && serverVersion.isOlderThan(ServerVersion.V_1_21_2))
                strictErrorHandling = readBoolean();
        }
    }

    @Override
    public void write() {
        // The key is derived the same way as in read(), but from a different constant.
        long key = b ^ 0x5711B3A39AFAL;
        // loginFlag is MODERN_MESSAGE_LENGTH itself; non-zero selects the string UUID layout
        int loginFlag = cQ();
        // Unlike read(), here a zero flag picks the binary UUID. So a write made while the counter
        // is 0 matches a read made while it is still 0, because cM() then returns 24.
        if ((loginFlag == 0) && this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_16))
            writeUUID(userProfile.getUUID());
        else
            writeString(userProfile.getUUID().toString(), (int) site$2(6158, 0x98227BA307E6437L ^ key));
        writeString(userProfile.getName(), (int) site$3(18276, 0x3A876A518D803B5CL ^ key));

        boolean v19 = serverVersion.isNewerThanOrEquals(ServerVersion.V_1_19);
        if ((loginFlag == 0) && v19) {
            // The count is written before the entries so that read() knows how many name, value
            // and optional-signature triples follow.
            writeVarInt(userProfile.getTextureProperties().size());
            for (TextureProperty textureProperty : userProfile.getTextureProperties()) {
                writeString(textureProperty.getName());
                writeString(textureProperty.getValue());
                writeOptional(textureProperty.getSignature(), PacketWrapper::writeString);
            }
        }

        // This mirrors the boolean placement in read() with the flag test reversed.
        if (loginFlag != 0) {
            if (v19)
                writeBoolean(strictErrorHandling);
        } else {
            boolean handleErrors = serverVersion.isNewerThanOrEquals(ServerVersion.V_1_20_5);
            if (handleErrors && serverVersion.isOlderThan(ServerVersion.V_1_21_2))
                writeBoolean(strictErrorHandling);
        }
        // Advances the shared counter when TY() is null. For example, a first write with the
        // counter at 0 stores 1, after which cQ() is 1 and cM() is 0, so later reads and writes
        // use the text-UUID layout.
        if (PacketWrapper.TY() == null)
            CP(loginFlag + 1);
    }

    @Override
    public void copy(WrapperLoginServerLoginSuccess wrapper) {
        // Only the profile is taken over; strictErrorHandling keeps its current value.
        userProfile = wrapper.userProfile;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    @ApiStatus.Obsolete
    public boolean isStrictErrorHandling() {
        return strictErrorHandling;
    }

    @ApiStatus.Obsolete
    public void setStrictErrorHandling(boolean strictErrorHandling) {
        this.strictErrorHandling = strictErrorHandling;
    }

    /**
     * Base value that read(), write() and the static initialiser each XOR with their own constant
     * to form their keys.
     */
    private static final long b = 123341255617394L;
    /**
     * Static, so one value is shared by every instance and every thread, with no synchronisation.
     */
    private static int MODERN_MESSAGE_LENGTH;

    /**
     * The parameter shadows the field, so the class name is needed to assign the static.
     */
    public static void CP(int MODERN_MESSAGE_LENGTH) {
        WrapperLoginServerLoginSuccess.MODERN_MESSAGE_LENGTH = MODERN_MESSAGE_LENGTH;
    }

    public static int cQ() {
        return MODERN_MESSAGE_LENGTH;
    }

    static {
        MODERN_MESSAGE_LENGTH = 0;
    }

    /**
     * Maps the counter to a flag: 0 gives 0b11000 (24) and any other value gives 0.
     */
    public static int cM() {
        int loginFlag = cQ() == 0 ? 0b11000 : 0b000;
        return loginFlag;
    }

    /**
     * Four longs filled by the static initialiser and read by index in b(int, long).
     */
    private static final long[] c;
    /**
     * Lazy cache parallel to c; a null entry means that slot has not been computed yet.
     */
    private static final Integer[] g;
    /**
     * Thread id to a three-element Object array holding a Cipher, a SecretKeyFactory and an
     * IvParameterSpec.
     */
    private static final Map h;

    static {
        // Any failure is rethrown unchanged through rethrow$; because this is a static
        // initialiser, the JVM turns a non-Error into ExceptionInInitializerError and the class
        // fails to load.
        try {
            h = new HashMap<>(13);
            long decryptionKey = b ^ 0x11F97D98A37FL;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // DES key bytes from the most significant byte of the key downwards
            byte[] keyBytes = new byte[8];
            // The top byte is taken directly; the loop shifts byte i to the top and then down
            // again. For example, i = 1 keeps bits 55 to 48.
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (decryptionKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            long[] decrypted = new long[4];
            int count = 0;
            String encoded = "";
            int length = encoded.length();
            int offset = 0;
            boolean lastString = false;
            // Two strings are read in 8-byte blocks, each block giving one long
            while (true) {
                // Each pass takes the next eight characters as ISO-8859-1 bytes, so each character
                // maps to one byte.
                byte[] chunk = encoded.substring(offset, offset + 8).getBytes("ISO-8859-1");
                offset += 8;
                long block = (chunk[0] & 0xffL) << 56 | (chunk[1] & 0xffL) << 48 | (chunk[2] & 0xffL) << 40
                        | (chunk[3] & 0xffL) << 32 | (chunk[4] & 0xffL) << 24 | (chunk[5] & 0xffL) << 16
                        | (chunk[6] & 0xffL) << 8 | chunk[7] & 0xffL;
                byte[] plain = cipher.doFinal(new byte[]{});
                decrypted[count++] = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40
                        | (plain[3] & 0xffL) << 32 | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16
                        | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
                // When one string is used up, the second is loaded once; lastString makes the loop
                // stop after that one.
                if (offset >= length) {
                    if (lastString) {
                        break;
                    }
                    encoded = "";
                    length = encoded.length();
                    offset = 0;
                    lastString = true;
                }
            }
            // Four result slots match the four-entry c array that b(int, long) indexes.
            c = decrypted;
            g = new Integer[4];
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    /**
     * Computes the value for a table slot on first request and caches it in g. The slot is index ^
     * (key & 0x7fff) ^ 0x4DB3, so only the low 15 bits of key matter, and the result must fall in
     * 0 to 3 for the arrays to be indexed.
     */
    private static int b(int index, long key) {
        long cachedData;
        if (g[index ^ (int) (key & 0x7fff) ^ 0x4DB3] == null) {
            byte[] keyBytes;
            byte[] dataBytes;
            cachedData = c[index ^ (int) (key & 0x7fff) ^ 0x4DB3];
            keyBytes = new byte[]{};
            dataBytes = new byte[]{};
            // Cipher objects are cached per thread
            long threadId = Thread.currentThread().getId();
            // A thread's first call creates and stores its cipher objects; later calls on the same
            // thread reuse them.
            Object[] threadCacheRaw = (Object[]) h.get(threadId);
            byte[] result;
            try {
                if (threadCacheRaw == null) {
                    threadCacheRaw = new Object[3];
                    threadCacheRaw[0] = javax.crypto.Cipher.getInstance("DES/CBC/NoPadding");
                    threadCacheRaw[1] = javax.crypto.SecretKeyFactory.getInstance("DES");
                    threadCacheRaw[2] = new javax.crypto.spec.IvParameterSpec(new byte[8]);
                    h.put(threadId, threadCacheRaw);
                }
                // A new key spec and secret key are made on every computation; only the Cipher,
                // factory and IV are reused.
                DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((javax.crypto.SecretKeyFactory) threadCacheRaw[1]).generateSecret(desKeySpec);
                javax.crypto.Cipher cachedCipher = (javax.crypto.Cipher) threadCacheRaw[0];
                javax.crypto.spec.IvParameterSpec cachedIv = (javax.crypto.spec.IvParameterSpec) threadCacheRaw[2];
                cachedCipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, cachedIv);
                result = cachedCipher.doFinal(dataBytes);
            } catch (Exception e) {
                // Checked crypto exceptions are wrapped with the class's internal path as the
                // message.
                throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/login/server/WrapperLoginServerLoginSuccess", e);
            }
            // Take lower 32 bits directly as the value
            int bootstrapValue = ((result[4] & 0xFF) << 24) | ((result[5] & 0xFF) << 16) | ((result[6] & 0xFF) << 8) | (result[7] & 0xFF);
            // Two threads can both find the slot null and compute it; the second store overwrites
            // the first with a value from the same inputs.
            g[index ^ (int) (key & 0x7fff) ^ 0x4DB3] = bootstrapValue;
        }
        return g[index ^ (int) (key & 0x7fff) ^ 0x4DB3];
    }

    /**
     * Runs on the first call through a call site. It unpacks the collected (index, key) arguments,
     * computes the value, and then retargets the call site.
     */
    private static int b(java.lang.invoke.MethodHandles.Lookup callerLookup, java.lang.invoke.MutableCallSite bootstrapCallSite, String methodName, Object[] params) {
        int index = (Integer) params[0];
        long key = (Long) params[1];
        int result = b(index, key);
        // Replaces the target with a constant that drops both arguments, so later calls through
        // this site skip b(int, long) entirely.
        java.lang.invoke.MethodHandle replacement = java.lang.invoke.MethodHandles.dropArguments(java.lang.invoke.MethodHandles.constant(int.class, result), 0, int.class, long.class);
        bootstrapCallSite.setTarget(replacement);
        return result;
    }

    /**
     * Builds a MutableCallSite whose first target is the handle from handle$1, with lookup, call
     * site and name bound in front of the call's own arguments.
     */
    private static java.lang.invoke.CallSite b(java.lang.invoke.MethodHandles.Lookup callerLookup, String methodName, java.lang.invoke.MethodType methodType) {
        java.lang.invoke.MutableCallSite callSite = new java.lang.invoke.MutableCallSite(methodType);
        try {
            java.lang.invoke.MethodHandle bootstrapMethodHandle = handle$1();
            // The call's arguments are gathered into one Object[] to fit the four-parameter
            // handle.
            bootstrapMethodHandle = bootstrapMethodHandle.asCollector(Object[].class, methodType.parameterCount());
            bootstrapMethodHandle = java.lang.invoke.MethodHandles.insertArguments(bootstrapMethodHandle, 0, callerLookup, callSite, methodName);
            // Casts the handle to the site's declared type, which site() later checks for an exact
            // match.
            bootstrapMethodHandle = java.lang.invoke.MethodHandles.explicitCastArguments(bootstrapMethodHandle, methodType);
            callSite.setTarget(bootstrapMethodHandle);
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/login/server/WrapperLoginServerLoginSuccess" + " : " + methodName + " : " + methodType.toString(), e);
        }
    }

    /**
     * Links on first call and then keeps the result in cell 0; a LinkageError is stored too, so
     * each later call rethrows it instead of linking again.
     */
    private static int site$0(int index, long key) {
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)int, which is the type$1 shape
            // checked by Linkage$.site.
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable u) {
            throw Linkage$.pass(u);
        }
    }

    /**
     * Resolves and caches, in cell 1, the bootstrap handle that the four site$ methods share;
     * reflective failures become LinkageErrors through failure().
     */
    private static MethodHandle handle$0() {
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(WrapperLoginServerLoginSuccess.class, "", type$0()), null);
            } catch (ReflectiveOperationException ex) {
                cell = Linkage$.keep(1, null, Linkage$.failure(ex));
            } catch (LinkageError ex) {
                cell = Linkage$.keep(1, null, ex);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Bootstrap shape: (Lookup, String, MethodType) returning CallSite.
     */
    private static java.lang.invoke.MethodType type$0() {
        Class<?>[] params = {java.lang.invoke.MethodHandles.Lookup.class, String.class, MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, params);
    }

    /**
     * Call-site shape shared by the site$ methods: (int, long) returning int.
     */
    private static java.lang.invoke.MethodType type$1() {
        Class<?>[] params = {int.class, long.class};
        return java.lang.invoke.MethodType.methodType(int.class, params);
    }


    /**
     * Same scheme as site$0, using cell 2.
     */
    private static int site$1(int index, long key) {
        Linkage$ cell = Linkage$.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable u) {
            throw Linkage$.pass(u);
        }
    }

    /**
     * Same scheme, using cell 3.
     */
    private static int site$2(int index, long key) {
        Linkage$ cell = Linkage$.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable u) {
            throw Linkage$.pass(u);
        }
    }

    /**
     * Same scheme, using cell 4.
     */
    private static int site$3(int index, long key) {
        Linkage$ cell = Linkage$.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                cell = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable u) {
            throw Linkage$.pass(u);
        }
    }

    /**
     * T is inferred as an unchecked type, so any Throwable passes without being declared; the
     * RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Caches, in cell 5, a static handle of type$2's shape, which is used as the first target of
     * each MutableCallSite.
     */
    private static java.lang.invoke.MethodHandle handle$1() {
        Linkage$ cell = Linkage$.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage$.keep(5, java.lang.invoke.MethodHandles.lookup().findStatic(WrapperLoginServerLoginSuccess.class, "", type$2()), null);
            } catch (ReflectiveOperationException ex) {
                cell = Linkage$.keep(5, null, Linkage$.failure(ex));
            } catch (LinkageError ex) {
                cell = Linkage$.keep(5, null, ex);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Shape (Lookup, MutableCallSite, String, Object[]) returning int.
     */
    private static MethodType type$2() {
        Class<?>[] params = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, Object[].class};
        return java.lang.invoke.MethodType.methodType(int.class, params);
    }

    /**
     * One immutable result per slot, holding either a value or the LinkageError raised while
     * producing it.
     */
    private static final class Linkage$ {
        /**
         * Six slots: cells 0, 2, 3 and 4 for the four sites, 1 for handle$0 and 5 for handle$1.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry when threads race, and every caller gets
            // back that same winning entry.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call, so a failed link keeps failing.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap and checks that it returned a CallSite whose target type equals the
         * requested type, arguments[2]. Errors pass through; other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then passes its
         * result through an identity handle of the type in arguments[2], which converts the result
         * to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Reuses a LinkageError cause if there is one. Otherwise later checks override earlier
         * ones, so NoSuchMethodException gives NoSuchMethodError, and a type not listed falls back
         * to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same undeclared-rethrow trick as rethrow$, used to pass through whatever an invoked
         * target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
