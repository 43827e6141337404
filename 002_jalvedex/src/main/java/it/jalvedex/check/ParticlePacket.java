/*
 * Serializes and deserializes a server-to-client particle packet on top of the packetevents
 * PacketWrapper. read() takes from the buffer the particle type, the long-distance flag, the
 * position, the offset, the speed, the count and any type-specific data. write() emits the same
 * fields in the same order. In both, the server version and whether FlowToken.current() is null
 * decide how the id, the position and the extra data are encoded. A static initializer builds
 * DES-derived tables, and linkedDecryptA and linkedDecryptB reach decryptValue through lazily
 * bootstrapped MutableCallSites kept in CallSiteLinkage cells to produce the int passed as the
 * second argument of readString and writeString.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data.ParticleData;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.Particle;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data.LegacyConvertible;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.data.LegacyParticleData;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.particle.type.ParticleType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.Vector3f;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.Vector3d;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ParticlePacket extends PacketWrapper<ParticlePacket> {
    /**
     * The six packet fields below are filled by read() or the full constructor, consumed by
     * write(), and shared by copy() and the accessors.
     */
    private Particle particle;
    private boolean longDistance;
    private Vector3d position;
    private Vector3f offset;
    private float maxSpeed;
    private int particleCount;
    /**
     * Base value XORed with a different literal in the static initializer, in read() and in
     * write().
     */
    private static final long key = 136694355272651L;
    /**
     * Prefix that read() prepends to a particle name before looking it up by name on the 1.7.10
     * path.
     */
    private static final String decryptedKey;
    /**
     * One long per 8-byte chunk processed in the static initializer; decryptValue indexes it with
     * the same slot it uses for intCache.
     */
    private static final long[] longKeys;
    /**
     * Lazily filled results of decryptValue, with one slot per entry of longKeys, so each value is
     * computed at most once per slot.
     */
    private static final Integer[] intCache;
    /**
     * Maps a thread id to an Object[3] of Cipher, SecretKeyFactory and IvParameterSpec for
     * decryptValue to reuse.
     */
    private static final Map cipherCache;
    
    static {
        try {
            // The derived long is split into eight bytes, most significant first, because
            // DESKeySpec reads its key from the first eight bytes of an array.
            final long desKey = key ^ 0x2c3ea90e1e6fL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] byteKey = new byte[8];
            byteKey[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                // For i = 3, shifting left by 24 drops the top three bytes, and >>> 56 then brings
                // the fourth-highest byte down into the low eight bits.
                byteKey[i] = (byte) (desKey << (i * 8) >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(byteKey));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // ISO-8859-1 maps each char 0 to 255 to exactly one byte, so the literal becomes the
            // ciphertext bytes unchanged. The decrypted bytes are decoded as modified UTF-8 and
            // interned.
            decryptedKey = decodeModifiedUtf8(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
            cipherCache = new HashMap(13);
            // NoPadding keeps each 8-byte block as exactly eight output bytes, which the loop then
            // packs into one long.
            Cipher cipher2 = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory secretKeyFactory2 = SecretKeyFactory.getInstance("DES");
            byte[] byteKey2 = new byte[8];
            byteKey2[0] = (byte) (desKey >>> 56);
            for (int j = 1; j < 8; ++j) {
                byteKey2[j] = (byte) (desKey << (j * 8) >>> 56);
            }
            SecretKey secretKey2 = secretKeyFactory2.generateSecret(new DESKeySpec(byteKey2));
            IvParameterSpec iv2 = new IvParameterSpec(new byte[8]);
            cipher2.init(Cipher.DECRYPT_MODE, secretKey2, iv2);
            long[] array = new long[2];
            int k = 0;
            final String objectiveForClass = "";
            int byteKeyLength = objectiveForClass.length();
            int counter = 0;
            // Walks the string eight characters at a time, and substring throws unless its length
            // is a multiple of eight. The array has two slots, so only two chunks fit.
            do {
                final int n = counter;
                counter += 8;
                byte[] keyChunk = objectiveForClass.substring(n, counter).getBytes("ISO-8859-1");
                int key2 = k++;
                long cipherKey = ((keyChunk[0] & 0xFFL) << 56) | ((keyChunk[1] & 0xFFL) << 48) | ((keyChunk[2] & 0xFFL) << 40) | ((keyChunk[3] & 0xFFL) << 32) | ((keyChunk[4] & 0xFFL) << 24) | ((keyChunk[5] & 0xFFL) << 16) | ((keyChunk[6] & 0xFFL) << 8) | ((keyChunk[7] & 0xFFL) << 0);
                byte[] output = cipher2.doFinal(new byte[] {});
                // The eight output bytes are packed most significant first, so output[0] becomes
                // bits 63 to 56 of the stored long.
                array[key2] = ((output[0] & 0xFFL) << 56) | ((output[1] & 0xFFL) << 48) | ((output[2] & 0xFFL) << 40) | ((output[3] & 0xFFL) << 32) | ((output[4] & 0xFFL) << 24) | ((output[5] & 0xFFL) << 16) | ((output[6] & 0xFFL) << 8) | ((output[7] & 0xFFL) << 0);
            } while (counter < byteKeyLength);
            longKeys = array;
            intCache = new Integer[2];
        }
        catch (Throwable t) {
            // The throw statement ends this path, which lets the compiler accept that the static
            // finals are definitely assigned. The JVM then reports the failure as an
            // ExceptionInInitializerError when the class is first used.
            throw rethrow(t);
        }
    }
    
    /**
     * The fields stay unset until read() runs on this wrapper.
     */
    public ParticlePacket(PacketSendEvent buffer) {
        super(buffer);
    }

    /**
     * Builds an outgoing PARTICLE packet from values, ready for write().
     */
    public ParticlePacket(Particle particle, boolean longDistance, Vector3d position, Vector3f offset, float maxSpeed, int particleCount) {
        super(PacketType.Play.Server.PARTICLE);
        this.particle = particle;
        this.longDistance = longDistance;
        this.position = position;
        this.offset = offset;
        this.maxSpeed = maxSpeed;
        this.particleCount = particleCount;
    }

    @Override
    public void read() {
        final long xorhelper = ParticlePacket.key ^ 0x2051d9596438L;
        // Only whether this is null matters below: it chooses between two field layouts in this
        // method and in write().
        final String particleNotificationType = FlowToken.current();
        int id = 0;
        ParticleType particleDefinition;
        // Looks the type up by name only when the token is non-null and the version is exactly
        // 1.7.10. On this path id stays 0, and the legacy-data branch is never reached because it
        // requires 1.8 or newer.
        if (particleNotificationType != null && this.serverVersion == ServerVersion.V_1_7_10) {
            final String particleName = this.readString(linkedDecryptA(8407, 0x27ef98294a157d63L ^ xorhelper));
            particleDefinition = DataRegistry.getByName(decryptedKey + particleName);
        }
        else {
            // With a null token the threshold is 1.7.10, so every version at or above it reads a
            // VarInt. For example, a 1.18 server reads a VarInt with a null token but a plain int
            // otherwise.
            final ServerVersion varIntSince = particleNotificationType == null ? ServerVersion.V_1_7_10 : ServerVersion.V_1_19;
            if (this.serverVersion.isNewerThanOrEquals(varIntSince)) {
                id = this.readVarInt();
            }
            else {
                id = this.readInt();
            }
            particleDefinition = DataRegistry.getById(this.serverVersion.toClientVersion(), id);
        }
        // The fields from here on must be read in exactly the order write() emits them.
        this.longDistance = this.readBoolean();
        // Positions are three floats, widened to double, when the token is null or the server is
        // older than 1.15, and three doubles otherwise.
        if (particleNotificationType == null || !this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_15)) {
            this.position = new Vector3d(this.readFloat(), this.readFloat(), this.readFloat());
        }
        else {
            this.position = new Vector3d(this.readDouble(), this.readDouble(), this.readDouble());
        }
        this.offset = new Vector3f(this.readFloat(), this.readFloat(), this.readFloat());
        this.maxSpeed = this.readFloat();
        this.particleCount = this.readInt();
        ParticleData readItemStack;
        // Extra data is decoded by the type itself only for a non-null token on 1.13 or newer.
        // Older non-null cases use legacy data from 1.8 on, and the rest get an empty
        // ParticleData.
        if (particleNotificationType == null || !this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_13)) {
            if (particleNotificationType == null) {
                // cast check only; the value is replaced below
                readItemStack = (ParticleData) (Object) this.serverVersion;
            }
            readItemStack = new ParticleData();
            if (particleNotificationType != null && this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_8)) {
                readItemStack = LegacyParticleData.read(this, id);
            }
        }else {
            readItemStack = particleDefinition.readDataFunction().apply(this);
        }

        this.particle = new Particle(particleDefinition, readItemStack);
    }

    @Override
    public void write() {
        final long xorhelper = ParticlePacket.key ^ 0x1937dc84055aL;
        final String particleNotificationType = FlowToken.current();
        // The numeric id is computed for every layout because the legacy-data branches at the end
        // need it even when the name is written instead.
        final int id = this.particle.getType().getId(this.serverVersion.toClientVersion());
        if (particleNotificationType == null || this.serverVersion != ServerVersion.V_1_7_10) {
            final ServerVersion varIntSince = particleNotificationType == null ? ServerVersion.V_1_7_10 : ServerVersion.V_1_19;
            if (this.serverVersion.isNewerThanOrEquals(varIntSince)) {
                this.writeVarInt(id);
                if (particleNotificationType == null) {
                    this.writeInt(id);
                }
            } else {
                this.writeInt(id);
            }
        } else {
            // On the 1.7.10 name path, only the key part of the type name is written, and the
            // limit argument comes from linkedDecryptB.
            this.writeString(this.particle.getType().getName().getKey(), linkedDecryptB(29138, 0x563245a7289c4d05L ^ xorhelper));
        }
        this.writeBoolean(this.longDistance);
        // Uses the same condition as read(): doubles only for a non-null token on 1.15 or newer.
        if (particleNotificationType != null && this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_15)) {
            this.writeDouble(this.position.getX());
            this.writeDouble(this.position.getY());
            this.writeDouble(this.position.getZ());
        } else {
            if (particleNotificationType != null) {
                this.writeFloat((float)this.position.getX());
                this.writeFloat((float)this.position.getY());
            }
            this.writeFloat((float)this.position.getZ());
        }
        // Offset, speed and count follow in the same order read() consumes them.
        this.writeFloat(this.offset.getX());
        this.writeFloat(this.offset.getY());
        this.writeFloat(this.offset.getZ());
        this.writeFloat(this.maxSpeed);
        this.writeInt(this.particleCount);
        final boolean b = this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_13);
        if (particleNotificationType == null) {
            LegacyParticleData.write(this, id, LegacyParticleData.nullValue(b ? 1 : 0));
            return;
        }
        // On 1.13 or newer, the particle type serializes its own data, the counterpart of
        // readDataFunction in read().
        if (b) {
            this.particle.getType().writeDataFunction().accept(this, this.particle.getData());
            return;
        }
        // Versions before 1.8 carry no extra data, matching read(), which reads none for them.
        if (!this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_8)) {
            return;
        }
        // On 1.8 to 1.12, data that can be converted is turned into its legacy form for the client
        // version. Any other data falls back to nullValue(id).
        final LegacyParticleData legacyItemData = (this.particle.getData() instanceof LegacyConvertible ? ((LegacyConvertible) this.particle.getData()).toLegacy(this.serverVersion.toClientVersion()) : LegacyParticleData.nullValue(id));
        LegacyParticleData.write(this, id, legacyItemData);
    }

    @Override
    public void copy(final ParticlePacket particlePacket) {
        // References are shared, not duplicated, so both packets point to the same Particle and
        // vector objects.
        this.particle = particlePacket.particle;
        this.longDistance = particlePacket.longDistance;
        this.position = particlePacket.position;
        this.offset = particlePacket.offset;
        this.maxSpeed = particlePacket.maxSpeed;
        this.particleCount = particlePacket.particleCount;
    }

    public Particle getParticle() {
        return this.particle;
    }

    /**
     * write() dereferences particle, position and offset, so all three must be set before a packet
     * built any other way is written.
     */
    public void setParticle(final Particle particle) {
        this.particle = particle;
    }

    public boolean isLongDistance() {
        return this.longDistance;
    }

    public void setLongDistance(final boolean longDistance) {
        this.longDistance = longDistance;
    }

    public Vector3d getPosition() {
        return this.position;
    }

    public void setPosition(final Vector3d position) {
        this.position = position;
    }

    public Vector3f getOffset() {
        return this.offset;
    }

    public void setOffset(final Vector3f offset) {
        this.offset = offset;
    }

    public float getMaxSpeed() {
        return this.maxSpeed;
    }

    public void setMaxSpeed(final float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public int getParticleCount() {
        return this.particleCount;
    }

    public void setParticleCount(final int particleCount) {
        this.particleCount = particleCount;
    }

    /**
     * The cast to T is erased, so the original throwable, checked or not, propagates without
     * wrapping or a throws clause. Returning RuntimeException lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * The result array is as long as the input because no encoded form takes fewer bytes than it
     * yields chars, and the string is cut to the count actually written.
     */
    private static String decodeModifiedUtf8(final byte[] bytes) {
        int i = 0;
        int ch = 0;
        int distance = 0;
        final int n = bytes.length;
        final char[] result = new char[n];
        while (i < n) {
            ch = (0xFF & bytes[i]);
            // Any byte below 0xC0 is taken as a one-byte char, including stray continuation bytes
            // 0x80 to 0xBF.
            if (ch < 192) {
                result[distance++] = (char)ch;
                ++i;
            }
            else if (ch < 224) {
                // A two-byte form joins five lead bits with six continuation bits. For example, C3
                // A9 gives (0x03 << 6) | 0x29, which is 0xE9.
                result[distance++] = (char)(((char)(ch & 0x1F)) << 6 | (char)(bytes[++i] & 0x3F));
                ++i;
            }
            else {
                // a three-byte lead too close to the end is skipped
                if (i >= n - 2) {
                    ++i;
                    continue;
                }
                // A three-byte form joins four, six and six bits. For example, E2 82 AC gives
                // 0x2000 | 0x80 | 0x2C, which is 0x20AC.
                result[distance++] = (char)(((char)(ch & 0xF)) << 12 | ((char)(bytes[++i] & 0x3F)) << 6 | (char)(bytes[++i] & 0x3F));
                ++i;
            }
        }
        return new String(result, 0, distance);
    }

    // decrypts an int constant once and caches it; ciphers are kept per thread
    private static int decryptValue(int n, final long n2) {
        // The slot comes from XORing n with the low 15 bits of n2 and then with a literal. It must
        // come out as 0 or 1 to fit intCache and longKeys.
        n ^= (int)(n2 & 0x7FFFL);
        n ^= 6726;
        if (ParticlePacket.intCache[n] == null) {
            final byte[] keyBytes = new byte[0];
            final long key = ParticlePacket.longKeys[n];
            final byte[] input = {};
            // Keying by thread id lets each thread reuse its own Cipher, whose state between init
            // and doFinal must not be shared across threads.
            final Long id = Thread.currentThread().getId();
            Object[] cache = (Object[]) ParticlePacket.cipherCache.get(id);
            final byte[] output;
            try {
                if (cache == null) {
                    cache = new Object[3];
                    cache[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    cache[1] = SecretKeyFactory.getInstance("DES");
                    cache[2] = new IvParameterSpec(new byte[8]);
                    ParticlePacket.cipherCache.put(id, cache);
                }
                final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                final SecretKey secretKey = ((SecretKeyFactory) cache[1]).generateSecret(desKeySpec);
                final Cipher cipher = (Cipher) cache[0];
                cipher.init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cache[2]);
                output = cipher.doFinal(input);
            }
            catch (final Exception ex) {
                // Any failure in creating the key or decrypting surfaces as an unchecked exception
                // that keeps the cause.
                throw new RuntimeException("", ex);
            }
            // Only the last four output bytes form the int, most significant first. The first four
            // are ignored.
            final int integer = (output[4] & 0xFF) << 24 | (output[5] & 0xFF) << 16 | (output[6] & 0xFF) << 8 | (output[7] & 0xFF) << 0;
            ParticlePacket.intCache[n] = integer;
        }
        return ParticlePacket.intCache[n];
    }

    /**
     * Runs on the first call through a call site, then retargets the site to a constant that
     * ignores its (int, long) arguments. Later calls therefore return the value without calling
     * decryptValue.
     */
    private static int linkIntSite(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final Object[] array) {
        final int decryptValue = decryptValue(((Integer)array[0]).intValue(), ((Long)array[1]).longValue());
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(Integer.TYPE, Integer.valueOf(decryptValue)), 0, new Class[] { Integer.TYPE, Long.TYPE }));
        return decryptValue;
    }

    private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // The initial target is linkIntHandle with lookup, site and name bound first and the
            // call arguments collected into an Object[]. The first call thus reaches linkIntSite
            // with array holding the boxed int and long, and explicitCastArguments adapts it to
            // methodType.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkIntHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, mutableCallSite, s }), methodType));
        }
        catch (Exception ex) {
            throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), ex);
        }
        return mutableCallSite;
    }

    /**
     * Cell 0 holds this call site once created. A LinkageError from the first creation is stored,
     * so every later call rethrows that same error.
     */
    private static int linkedDecryptA(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.createSite(bootstrapHandleA(), new Object[] { MethodHandles.lookup(), "", decryptType() }), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) int from decryptType, so changing the
            // parameter or cast types here fails with WrongMethodTypeException.
            return (int)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 1 holds a static handle of this class with bootstrapType's signature, the same one
     * bootstrapCallSite has. Reflective failures are converted to LinkageErrors and kept.
     */
    private static MethodHandle bootstrapHandleA() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ParticlePacket.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error2) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, error2);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] ptypes = new Class[3];
        ptypes[0] = MethodHandles.Lookup.class;
        ptypes[1] = String.class;
        ptypes[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType decryptType() {
        final Class<?>[] ptypes = new Class[2];
        ptypes[0] = Integer.TYPE;
        ptypes[1] = Long.TYPE;
        return MethodType.methodType(Integer.TYPE, ptypes);
    }

    /**
     * Works like linkedDecryptA but uses cell 2, so it has its own call site and caches its value
     * separately.
     */
    private static int linkedDecryptB(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.createSite(bootstrapHandleA(), new Object[] { MethodHandles.lookup(), "", decryptType() }), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (int)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 3 holds a static handle with linkIntType's signature, the one linkIntSite has, and
     * bootstrapCallSite wraps it as each site's first target.
     */
    private static MethodHandle linkIntHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(ParticlePacket.class, "", linkIntType()), null);
            }
            catch (ReflectiveOperationException error) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error2) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, error2);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType linkIntType() {
        final Class<?>[] ptypes = new Class[4];
        ptypes[0] = MethodHandles.Lookup.class;
        ptypes[1] = MutableCallSite.class;
        ptypes[2] = String.class;
        ptypes[3] = Object[].class;
        return MethodType.methodType(Integer.TYPE, ptypes);
    }

    private static final class CallSiteLinkage
    {
        /**
         * Slots 0 and 2 hold the two call sites, and slots 1 and 3 hold the two method handles.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int newIndex, final Object newValue, final LinkageError newError) {
            // compareAndSet from null lets the first stored entry win. Returning the cell's
            // current content gives racing threads the same instance.
            CallSiteLinkage.cells.compareAndSet(newIndex, null, new CallSiteLinkage(newValue, newError));
            return CallSiteLinkage.cells.get(newIndex);
        }

        /**
         * A stored error is thrown on every access, so a failed link never retries.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object createSite(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The site's target must have exactly the MethodType passed as the third bootstrap
                // argument. Errors pass through unchanged, and other throwables become
                // BootstrapMethodError.
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object createConstant(final MethodHandle methodHandle, final Object... array) {
            try {
                // Requires at least two parameters with a Lookup first. The result is passed
                // through identity on the class in array[2], which checks it against that class.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError already present as the cause is returned as is. Otherwise the
            // reflective exception is mapped to its Error counterpart, with
            // IncompatibleClassChangeError as the default.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            return error;
        }

        /**
         * Throws the throwable unchanged, in the same way as rethrow in the outer class.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        static {
            cells = new AtomicReferenceArray<CallSiteLinkage>(4);
        }
    }
}
