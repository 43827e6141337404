/*
 * Wraps the client player-input packet as seven boolean flags packed into one byte: read() takes
 * the byte and tests one bit per flag, and write() ORs the same bits back and writes the byte.
 * Forward, backward and left use bits 1, 2 and 4 directly, while the masks for right, jump, shift
 * and sprint come from helper methods. Each helper lazily builds its own MutableCallSite through a
 * bootstrap handle, and on first call the site's linker decodes an int from a static table with
 * DES and then pins the site to that constant. Link results and failures are kept in a shared
 * AtomicReferenceArray, and the first stored entry per slot wins. The static initializer must fill
 * values and cache before any mask lookup runs.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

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

public class WrapperPlayClientPlayerInput extends PacketWrapper<WrapperPlayClientPlayerInput> {
    /**
     * Each flag maps to one bit of the wire byte that read() and write() exchange.
     */
    private boolean forward;
    private boolean backward;
    private boolean left;
    private boolean right;
    private boolean jump;
    private boolean shift;
    private boolean sprint;
    /**
     * Fixed value XORed with per-method constants: the static block builds the DES key from it,
     * and read() and write() build the long argument of each mask helper from it.
     */
    private static final long seed;
    /**
     * Encrypted longs indexed by decode(); cache holds the ints already decoded from them, one
     * slot per entry.
     */
    private static final long[] values;
    private static final Integer[] cache;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, so decode() gives each
     * thread its own Cipher object.
     */
    private static final Map threadCiphers;

    // Decrypts the packed constant table with a DES key derived from the seed.
    static {
        try {
            seed = 38102603742558L;
            threadCiphers = new HashMap<>(13);
            // The eight bytes of key, highest first, become the DES key bytes.
            long key = seed ^ 0x76fc2ef18c9cL;
            Cipher decryptCipher;
            Cipher cipher = decryptCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i counting from
                // the top; for i = 1 this yields the second-highest byte of key.
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; CBC with NoPadding means input must come in whole
            // 8-byte blocks.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Holds the decoded longs; index advances once for each 8-byte block read.
            long[] decoded = new long[8];
            int index = 0;
            String data = "";
            int dataLength = ""
                    .length();
            int offset = 0;
            outer: while (true) {
                int start = offset;
                offset += 8;
                // ISO-8859-1 maps each char in 0..255 to exactly one byte, so eight chars yield
                // the eight bytes of one block.
                byte[] block = data.substring(start, offset).getBytes("ISO-8859-1");
                long[] target = decoded;
                int slot = index;
                index++;
                // Packs the block big-endian into one long, block[0] being the most significant
                // byte.
                long packed = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40
                        | (block[3] & 0xffL) << 32 | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16
                        | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
                // Stage -1 sends the first pass of the inner loop to the default branch; after a
                // further block has been read, stage becomes 0.
                int stage = -1;
                while (true) {
                    int previousStage = stage;
                    long pending = packed;
                    byte[] plain = decryptCipher.doFinal(new byte[]{});
                    long value = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40
                            | (plain[3] & 0xffL) << 32 | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16
                            | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
                    // Both branches store the decoded value in its slot. Case 0 at end of data
                    // publishes decoded as values and allocates cache, which ends initialisation.
                    // The default branch at end of data switches to a second data string with
                    // offset reset; otherwise it restarts the outer loop to read the next block.
                    switch (stage) {
                        case 0:
                            target[slot] = value;
                            if (offset >= dataLength) {
                                values = decoded;
                                cache = new Integer[8];
                                break outer;
                            }
                            break;
                        default:
                            target[slot] = value;
                            if (offset >= dataLength) {
                                data = "";
                                dataLength = "".length();
                                offset = 0;
                                break;
                            }
                            continue outer;
                    }
                    int nextStart = offset;
                    offset += 8;
                    byte[] nextBlock = data.substring(nextStart, offset).getBytes("ISO-8859-1");
                    target = decoded;
                    slot = index;
                    index++;
                    packed = (nextBlock[0] & 0xffL) << 56 | (nextBlock[1] & 0xffL) << 48 | (nextBlock[2] & 0xffL) << 40
                            | (nextBlock[3] & 0xffL) << 32 | (nextBlock[4] & 0xffL) << 24 | (nextBlock[5] & 0xffL) << 16
                            | (nextBlock[6] & 0xffL) << 8 | nextBlock[7] & 0xffL;
                    stage = 0;
                }
            }
        } catch (Throwable e) {
            // rethrow lets any checked exception leave the initializer unwrapped, so class loading
            // fails with the original exception.
            throw rethrow(e);
        }
    }

    public WrapperPlayClientPlayerInput(PacketReceiveEvent event) {
        super(event);
    }

    /**
     * Sets the flags directly from the arguments so that write() can pack them into the outgoing
     * byte.
     */
    public WrapperPlayClientPlayerInput(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean shift, boolean sprint) {
        super(PacketType.Play.Client.PLAYER_INPUT);
        this.forward = forward;
        this.backward = backward;
        this.left = left;
        this.right = right;
        this.jump = jump;
        this.shift = shift;
        this.sprint = sprint;
    }

    @Override
    public void read() {
        // Each mask helper receives a long built by XORing this key with its own constant;
        // together with the int argument, that long selects which table entry decode() returns.
        long key = seed ^ 0x47deab3f24b2L;
        String[] stateArray = WrapperPlayClientPlayerFlying.stateArray();
        // One byte carries all seven flags.
        byte flags = readByte();
        String[] state = stateArray;
        int forwardBit;
        try {
            // Worked example with flags = 0x05: forwardBit becomes 1, backwardBit 0, and leftBit
            // 4, which is normalised to 1, so forward and left end up true.
            forwardBit = flags & 1;
            if (state != null) {
                // Turning any non-zero masked value into 1 is what lets the later (bit & 1) test
                // work for flags above bit 1.
                forwardBit = forwardBit != 0 ? 1 : 0;
            }
        } catch (RuntimeException e) {
            // unwrap returns its argument unchanged, so the original RuntimeException propagates.
            throw unwrap(e);
        }
        int backwardBit;
        try {
            this.forward = (forwardBit & 1) != 0;
            backwardBit = flags & 2;
            if (state != null) {
                backwardBit = backwardBit != 0 ? 1 : 0;
            }
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
        int leftBit;
        try {
            this.backward = (backwardBit & 1) != 0;
            leftBit = flags & 4;
            if (state != null) {
                leftBit = leftBit != 0 ? 1 : 0;
            }
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
        int rightBit;
        try {
            this.left = (leftBit & 1) != 0;
            // The right mask comes from a linked call site: the first call decodes it, and later
            // calls return the pinned constant.
            rightBit = flags & readRightMask(3651, 0x6103567f0f36d3ccL ^ key);
            if (state != null) {
                rightBit = rightBit != 0 ? 1 : 0;
            }
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
        int jumpBit;
        try {
            this.right = (rightBit & 1) != 0;
            jumpBit = flags & readJumpMask(7846, 0xc0ebd457981432aL ^ key);
            if (state != null) {
                jumpBit = jumpBit != 0 ? 1 : 0;
            }
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
        int shiftBit;
        try {
            this.jump = (jumpBit & 1) != 0;
            shiftBit = flags & readShiftMask(3862, 0x10c542a0750cd29fL ^ key);
            if (state != null) {
                shiftBit = shiftBit != 0 ? 1 : 0;
            }
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
        int sprintBit;
        try {
            this.shift = (shiftBit & 1) != 0;
            sprintBit = flags & readSprintMask(463, 0x759b76d43782dc47L ^ key);
            if (state != null) {
                sprintBit = sprintBit != 0 ? 1 : 0;
            }
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
        this.sprint = (sprintBit & 1) != 0;
    }

    @Override
    public void write() {
        long key = seed ^ 0x59b58308cd6L;
        String[] stateArray = WrapperPlayClientPlayerFlying.stateArray();
        // Starts from zero; each step ORs one flag's bit into it, in the same order that read()
        // tests them.
        byte flags = 0;
        String[] state = stateArray;
        byte current;
        int forward;
        try {
            current = flags;
            // Forward occupies bit 1, so its 0-or-1 value is ORed in as is.
            forward = this.forward ? 1 : 0;
            if (state != null) {
                forward = forward != 0 ? 1 : 0;
            }
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
        flags = (byte) (current | forward);
        byte afterForward;
        int backward;
        try {
            afterForward = flags;
            backward = this.backward ? 1 : 0;
            if (state != null) {
                // Backward becomes mask 2 when set.
                backward = backward != 0 ? 2 : 0;
            }
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
        flags = (byte) (afterForward | backward);
        byte afterBackward;
        int left;
        try {
            afterBackward = flags;
            left = this.left ? 1 : 0;
            if (state != null) {
                // Left becomes mask 4 when set.
                left = left != 0 ? 4 : 0;
            }
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
        flags = (byte) (afterBackward | left);
        byte afterLeft;
        int right;
        // The labelled block lets a null state skip the mask lookup, leaving right as its raw 0 or
        // 1.
        rightBlock: {
            try {
                afterLeft = flags;
                right = this.right ? 1 : 0;
                if (state == null) {
                    break rightBlock;
                }
            } catch (RuntimeException e) {
                throw unwrap(e);
            }
            // The mask is fetched only when the flag is set; a clear flag contributes 0. For
            // example, with only forward and jump set, flags ends as 1 | jump mask.
            right = right != 0 ? writeRightMask(14380, 0x664e13277db34dc3L ^ key) : 0;
        }
        flags = (byte) (afterLeft | right);
        byte afterRight;
        int jump;
        jumpBlock: {
            try {
                afterRight = flags;
                jump = this.jump ? 1 : 0;
                if (state == null) {
                    break jumpBlock;
                }
            } catch (RuntimeException e) {
                throw unwrap(e);
            }
            jump = jump != 0 ? writeJumpMask(18912, 0x5831142d53993c0aL ^ key) : 0;
        }
        flags = (byte) (afterRight | jump);
        byte afterJump;
        int shift;
        shiftBlock: {
            try {
                afterJump = flags;
                shift = this.shift ? 1 : 0;
                if (state == null) {
                    break shiftBlock;
                }
            } catch (RuntimeException e) {
                throw unwrap(e);
            }
            shift = shift != 0 ? writeShiftMask(17542, 0x44a98703b6c8b168L ^ key) : 0;
        }
        flags = (byte) (afterJump | shift);
        byte afterShift;
        int sprint;
        sprintBlock: {
            try {
                afterShift = flags;
                sprint = this.sprint ? 1 : 0;
                if (state == null) {
                    break sprintBlock;
                }
            } catch (RuntimeException e) {
                throw unwrap(e);
            }
            sprint = sprint != 0 ? writeSprintMask(8445, 0x7dc71bd176615514L ^ key) : 0;
        }
        flags = (byte) (afterShift | sprint);
        // The combined flags go out as a single byte.
        writeByte(flags);
    }

    @Override
    public void copy(WrapperPlayClientPlayerInput wrapper) {
        forward = wrapper.forward;
        backward = wrapper.backward;
        left = wrapper.left;
        right = wrapper.right;
        jump = wrapper.jump;
        shift = wrapper.shift;
        sprint = wrapper.sprint;
    }

    public boolean isForward() {
        return forward;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }

    public boolean isBackward() {
        return backward;
    }

    public void setBackward(boolean backward) {
        this.backward = backward;
    }

    public boolean isLeft() {
        return left;
    }

    public void setLeft(boolean left) {
        this.left = left;
    }

    public boolean isRight() {
        return right;
    }

    public void setRight(boolean right) {
        this.right = right;
    }

    public boolean isJump() {
        return jump;
    }

    public void setJump(boolean jump) {
        this.jump = jump;
    }

    public boolean isShift() {
        return shift;
    }

    public void setShift(boolean shift) {
        this.shift = shift;
    }

    public boolean isSprint() {
        return sprint;
    }

    public void setSprint(boolean sprint) {
        this.sprint = sprint;
    }

    /**
     * Lets call sites write "throw unwrap(e)" so the compiler sees a throw, while the exception
     * passes through as is.
     */
    private static RuntimeException unwrap(RuntimeException exception) {
        return exception;
    }

    // Decrypts and caches one int constant, using a per-thread cipher set.
    private static int decode(int idx, long initIdx) {
        // Folds the low 15 bits of initIdx and a fixed value into idx; the result must fall in
        // 0..7 because cache and values hold eight entries.
        int index = idx ^ (int) (initIdx & 0x7fffL) ^ 0x4461;
        // Once filled, a slot is returned directly and the cipher work is skipped.
        if (cache[index] == null) {
            byte[] pw = {};
            long l = values[index];
            byte[] content = {};
            // The boxed thread id is the key into threadCiphers.
            Long threadIdLong = Thread.currentThread().getId();
            Object[] ciphers = (Object[]) threadCiphers.get(threadIdLong);
            byte[] plaintext;
            try {
                // Cipher, key factory and IV are created once per thread and reused on later calls
                // from that thread.
                if (ciphers == null) {
                    ciphers = new Object[3];
                    ciphers[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    ciphers[1] = SecretKeyFactory.getInstance("DES");
                    ciphers[2] = new IvParameterSpec(new byte[8]);
                    threadCiphers.put(threadIdLong, ciphers);
                }
                DESKeySpec keySpec = new DESKeySpec(pw);
                SecretKey key = ((SecretKeyFactory) ciphers[1]).generateSecret(keySpec);
                Cipher cipher = (Cipher) ciphers[0];
                // The cipher is re-initialised on every decode, so state from an earlier call does
                // not carry over.
                cipher.init(2, key, (IvParameterSpec) ciphers[2]);
                plaintext = cipher.doFinal(content);
            } catch (Exception e) {
                // Checked crypto failures are wrapped in a RuntimeException whose message names
                // this class.
                throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/play/client/WrapperPlayClientPlayerInput",
                        e);
            }
            // Only plaintext bytes 4 to 7 are used, packed big-endian into the int; the upper four
            // bytes are ignored.
            int result = (plaintext[4] & 0xff) << 24 | (plaintext[5] & 0xff) << 16 | (plaintext[6] & 0xff) << 8 | plaintext[7] & 0xff;
            cache[index] = result;
        }
        return cache[index];
    }

    // Resolves the constant once, then pins the call site to it.
    private static int linkConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        // asCollector has boxed the call's int and long into args[0] and args[1].
        int value = decode(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        // Retargets the site to a constant that drops both (int, long) arguments, so later
        // invocations skip decode() entirely; this first call still returns the decoded value
        // itself.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(value)), 0, int.class,
                long.class));
        return value;
    }

    /**
     * Builds a site whose first target is linkHandle with lookup, site and name bound in and the
     * remaining arguments collected into an Object[]; explicitCastArguments adapts it to the
     * requested type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception e) {
            // The failure message carries the requested name and type to identify the failing
            // site.
            throw new RuntimeException(new StringBuilder()
                    .append("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/play/client/WrapperPlayClientPlayerInput")
                    .append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static int readRightMask(int idx, long initIdx) {
        // Cell 0 holds this helper's call site; the first call links it and stores either the site
        // or the LinkageError raised while linking.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)int type, which siteType() supplies and
            // Linkage.site checks.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(idx, initIdx);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle; a ReflectiveOperationException is turned into the
        // matching LinkageError and stored, so every later call rethrows that same error.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(WrapperPlayClientPlayerInput.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the signature of bootstrap(Lookup, String, MethodType).
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType siteType() {
        // Matches the (int, long) arguments the mask helpers pass and the arguments linkConstant
        // drops.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static int readJumpMask(int idx, long initIdx) {
        // The same pattern as readRightMask, using cell 2; a separate cell gives this mask its own
        // site and its own pinned constant.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(idx, initIdx);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static int readShiftMask(int idx, long initIdx) {
        // Cell 3, with its own site and constant.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(idx, initIdx);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static int readSprintMask(int idx, long initIdx) {
        // Cell 4, with its own site and constant.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(idx, initIdx);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static int writeRightMask(int idx, long initIdx) {
        // Cell 5 is separate from readRightMask's cell 0, so the read and write paths link
        // independently.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(idx, initIdx);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static int writeJumpMask(int idx, long initIdx) {
        // Cell 6, with its own site and constant.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(idx, initIdx);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static int writeShiftMask(int idx, long initIdx) {
        // Cell 7, with its own site and constant.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(idx, initIdx);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static int writeSprintMask(int idx, long initIdx) {
        // Cell 8, with its own site and constant.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(idx, initIdx);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle linkHandle() {
        // Cell 9 caches the handle that bootstrap binds in front of every call site; a lookup
        // failure is stored as a LinkageError.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        MethodHandles.lookup().findStatic(WrapperPlayClientPlayerInput.class, "", linkType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(9, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkType() {
        // Matches the signature of linkConstant(Lookup, MutableCallSite, String, Object[]).
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, parameters);
    }

    // Lazily linked call sites and handles, kept per slot together with any linkage failure.
    private static final class Linkage {
        /**
         * Ten slots: 0 and 2 to 8 hold call sites, 1 the bootstrap handle, and 9 the link handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored; a thread that loses the race receives
            // the winner's entry through cells.get.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored error is thrown on every access, so a failed link fails the same way on
                // each call.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Rejects any result that is not a CallSite, or whose target type differs from
                // arguments[2], the expected MethodType.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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
                // Requires at least two parameters with a Lookup first; the result goes through
                // identity() of the class in arguments[2] to convert it to that type.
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
            // A cause that is already a LinkageError is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Defaults to IncompatibleClassChangeError and then narrows to the matching subclass
            // by exception type; the cause becomes the underlying cause, or the exception itself
            // when there is none.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The erased cast lets any Throwable be thrown without a throws clause.
            throw (T) thrown;
        }
    }
}
