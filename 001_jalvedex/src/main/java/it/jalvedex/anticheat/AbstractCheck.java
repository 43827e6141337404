/*
 * Base for per-player checks. Shared CheckOptions are wrapped in a PersonalCheckOptions that holds
 * this player's buffer and violation level. handle skips disabled checks and ignored players and
 * passes everything else to the subclass's performCheck. Subclasses add suspicion through
 * increaseBuffer or flagOnce. A full buffer leads to handleViolation, which raises the level,
 * flags the player, and punishes and resets once the maximum level is reached. decayBuffer lowers
 * the buffer toward zero, and processItemNbt feeds each NBT compound an item carries to a
 * consumer.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.abstraction.Check;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.check.options.PersonalCheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.component.ComponentTypes;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.component.builtin.item.ItemBees;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;

import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.FileConfiguration;

public abstract class AbstractCheck<T> implements Check<T> {
    protected final ProtocolPlayer player;
    protected final PersonalCheckOptions options;

    protected AbstractCheck(final ProtocolPlayer player, final CheckOptions options) {
        this.player = player;
        this.options = new PersonalCheckOptions(options);
        // Called from the base constructor, so an override runs before the subclass constructor
        // body and cannot rely on subclass fields yet.
        loadOptions();
    }

    /**
     * Receives the array built by handle: index 0 is the player, 1 is a constant 0L, 2 is the
     * transaction.
     */
    protected abstract CheckResult performCheck(Object[] args);

    @Override
    public void loadOptions() {
    }

    @Override
    public CheckResult handle(final T transaction) {
        if (!this.options.getCheckOptions().isEnabled()) {
            return CheckResult.ALLOW;
        }

        if (this.player.ignoreChecks()) {
            return CheckResult.ALLOW;
        }

        // A disabled check or an ignored player never reaches performCheck and is always allowed.
        return this.performCheck(new Object[]{this.player, 0L, transaction});
    }

    @Override
    public PersonalCheckOptions getOptions() {
        return this.options;
    }

    @Override
    public CheckType getType() {
        return this.getOptions().getCheckOptions().getType();
    }

    /**
     * Adds to the buffer, clamped at the maximum, and returns true only when a violation was
     * handled. For example, with a maximum of 5 and a buffer of 4.5, adding 1 gives min(5, 5.5) =
     * 5, which reaches the maximum and triggers handleViolation.
     */
    protected boolean increaseBuffer(final T packet, final double buffer, FlagInfo... flags) {
        final CheckOptions options = this.options.getCheckOptions();

        this.options.setBuffer(Math.min(options.getMaxBuffer(), this.options.getBuffer() + buffer));

        if (this.options.getBuffer() >= options.getMaxBuffer()) {
            // handleViolation reads index 1 as the packet and index 2 as the flags, so this layout
            // must be kept.
            this.handleViolation(new Object[]{0L, packet, flags});
            return true;
        }
        return false;
    }

    protected boolean handleViolation(final Object[] args) {
        final T transaction = (T) args[1];
        final FlagInfo[] info = (FlagInfo[]) args[2];
        final int vl;

        // The level is raised before flag runs, so the player's flag handler already sees the new
        // level.
        this.options.increaseVl();
        this.flag(transaction, info);
        vl = this.options.getVl();

        // With a maximum of 10, the tenth violation punishes only if punishment is enabled, then
        // resets the level to 0 and returns true.
        if (vl >= this.options.getCheckOptions().getMaxVL()) {
            if (this.options.getCheckOptions().isPunish()) {
                this.player.punish(this);
            }
            this.options.setVl(0);
            return true;
        }
        return false;
    }

    protected boolean flagOnce(final Object[] args) {
        // Reads the packet from index 0, unlike handleViolation, which reads it from index 1.
        return this.increaseBuffer((T) args[0], 1.0D, (FlagInfo[]) args[2]);
    }

    protected void decayBuffer(final Object[] args) {
        if (this.options.getBuffer() <= 0.0D) {
            return;
        }
        // Clamped at zero; for example, a buffer of 0.3 with a decay of 0.5 becomes 0.
        this.options.setBuffer(Math.max(0.0D, this.options.getBuffer() - this.options.getCheckOptions().getBufferDecay()));
    }

    protected String buildPath(final Object[] args) {
        // Appends args[1] to the check's configured path with the class-level delimiter.
        return this.options.getCheckOptions().getPath() + delimiter + args[1];
    }

    protected FileConfiguration getConfig(final Object[] args) {
        return this.options.getCheckOptions().getConfig();
    }

    private void flag(final T data, final FlagInfo... info) {
        // The buffer is multiplied by the configured multiplier before the player is notified.
        this.options.setBuffer(this.options.getBuffer() * this.options.getCheckOptions().getBufferMultiplier());
        this.player.flag(this, data, info);
    }

    private static int level;

    static {
        try {
            long seed = 120612575122100L;
            long key = seed ^ 0x4f2c0d8dafb4L;
            // Runs during class initialization, so getLevel returns 17 and getFlagCode returns 0
            // until setLevel is called again.
            setLevel(17);
            Cipher des;
            SecretKeyFactory skf;
            byte[] DESKeyData;
            (des = Cipher.getInstance("DES/CBC/PKCS5Padding"))
                    .init(Cipher.DECRYPT_MODE,
                            (skf = SecretKeyFactory.getInstance("DES")).generateSecret(new DESKeySpec(DESKeyData = new byte[]{
                                    (byte) (key >>> 56), (byte) ((key << 8) >>> 56),
                                    (byte) ((key << 16) >>> 56), (byte) ((key << 24) >>> 56),
                                    (byte) ((key << 32) >>> 56), (byte) ((key << 40) >>> 56),
                                    (byte) ((key << 48) >>> 56), (byte) ((key << 56) >>> 56)
                            })),
                            new IvParameterSpec(new byte[8])
                    );
            delimiter = decodeModifiedUtf8(des.doFinal(("" //$NON-NLS-1$
                    + "").getBytes("ISO-8859-1"))).intern();     //$NON-NLS-1$ //$NON-NLS-2$
        } catch (Throwable t) {
            // Any failure here is rethrown unchanged, so loading the class fails with that
            // throwable.
            throw sneakyThrow(t);
        }
    }
    private static final String delimiter;

    public static void setLevel(int value) {
        level = value;
    }

    public static int getLevel() {
        return level;
    }

    public static int getFlagCode() {
        // Returns 72 only when level is 0; any other level gives 0.
        return level != 0 ? 0 : 72;
    }

    private static
    @SuppressWarnings({"all"})
    <T extends Throwable>
    RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to the type variable is erased, so checked throwables leave without being
        // declared; the return type lets callers write "throw".
        throw (T) t;
    }

    protected void processItemNbt(final ItemStack itemStack, final Consumer<NBTCompound> nbtCompoundConsumer) {

        // A null item is a no-op and the consumer is never called.
        if (itemStack == null) {
            return;
        }

        final NBTCompound nbt;

        // The item's own NBT is delivered first, then the components in the fixed order below; an
        // item may deliver several compounds.
        if ((nbt = itemStack.getNBT()) != null) {
            nbtCompoundConsumer.accept(nbt);
        }


        itemStack.getComponent(
                ComponentTypes.CUSTOM_DATA
        ).ifPresent(nbtCompoundConsumer);
        itemStack.getComponent(
                ComponentTypes.ENTITY_DATA
        ).ifPresent(nbtCompoundConsumer);
        itemStack.getComponent(
                ComponentTypes.BUCKET_ENTITY_DATA
        ).ifPresent(nbtCompoundConsumer);
        itemStack.getComponent(
                ComponentTypes.BLOCK_ENTITY_DATA
        ).ifPresent(nbtCompoundConsumer);
        itemStack.getComponent(
                ComponentTypes.BEES
        ).ifPresent(itemBees -> {
            // Each bee entry's entity data is delivered separately.
            for (ItemBees.BeeEntry beeEntry : itemBees.getBees()) {
                nbtCompoundConsumer.accept(beeEntry.getEntityData());
            }
        });
        itemStack.getComponent(
                ComponentTypes.DEBUG_STICK_STATE
        ).ifPresent((debugStick) -> {
            // Ignored
        });
    }

    // Decodes modified UTF-8 bytes (one to three bytes per char) into a string
    private static String decodeModifiedUtf8(byte[] data) {
        int byteCount = 0;
        int dataLength;
        char[] chars = new char[dataLength = data.length];

        for (int i = 0; i < dataLength; i++) {
            int ch;
            // Bytes below 192, including stray continuation bytes, become one char each.
            if ((ch = 0xff & data[i]) < 192) {
                chars[byteCount++] = (char) ch;
            } else if (ch < 224) {
                // Two-byte form: for example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                char c = (char) ((char) (ch & 0x1f) << 6);
                i++;
                chars[byteCount++] = (char) (c | (char) (data[i] & 0x3f));
            } else if (i < dataLength - 2) {
                char c = (char) ((char) (ch & 0xf) << 12);
                i++;
                char c1 = (char) (c | (char) (data[i] & 0x3f) << 6);
                i++;
                chars[byteCount++] = (char) (c1 | (char) (data[i] & 0x3f));
            }
        }

        // byteCount counts the chars written, so the string is never longer than the input.
        return new String(chars, 0, byteCount);
    }
}
