/*
 * Holds a dialog button made of shared button data and an optional action, and converts it to and
 * from an NBT compound. decode reads the shared fields through CommonButtonData.decode and then
 * the optional "action" entry. encode writes the shared fields into a new compound and adds
 * "action" only when one is set. A static int array, set when the class loads, is read by both
 * codecs here and by CommonButtonData.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.dialog.button;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.dialog.action.Action;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class ActionButton {
    private final CommonButtonData button;
    private final @Nullable Action action;
    // Shared guard state read by the encode/decode paths of the button classes
    private static int[] guard;
    private static final long seed = 130770347245796L;

    static {
        // Gives the guard a two-element array at class load, which encode needs before it writes
        // any field.
        if (getGuard() == null)
            setGuard(new int[2]);
    }

    public ActionButton(CommonButtonData button, @Nullable Action action) {
        this.button = button;
        this.action = action;
    }

    /**
     * The cast means any tag that is not a compound fails with ClassCastException, and a missing
     * "action" key yields a null action.
     */
    public static ActionButton decode(NBT base, PacketWrapper<?> wrapper) {
        long key = seed ^ 0x195239e3e164L;
        NBTCompound compound = (NBTCompound)base;
        int[] guardState = getGuard();
        CommonButtonData data = CommonButtonData.decode(compound, wrapper);
        int[] guardCopy = guardState;
        Action action = compound.getOrNull("action", Action::decode, wrapper);
        try {
            ActionButton result = new ActionButton(data, action);
            // When PacketWrapper.TY() returns null the shared guard is replaced with a
            // three-element array, and the decoded button is returned either way.
            if (PacketWrapper.TY() == null)
                setGuard(new int[3]);
            return result;
        } catch (RuntimeException e) {
            throw ActionButton.passException(e);
        }
    }

    /**
     * Returns an empty compound while the guard is null. Otherwise a null action is left out as an
     * absent key, which decode reads back as null.
     */
    public static NBT encode(PacketWrapper<?> wrapper, ActionButton button) {
        long key = seed ^ 0x43ba27b51ab8L;
        int[] guardState = getGuard();
        NBTCompound compound = new NBTCompound();
        int[] guardCopy = guardState;
        NBTCompound result = compound;
        try {
            if (guardCopy != null) {
                CommonButtonData.encode(result, wrapper, button.button);
                if (button.action == null)
                    return result;
                result.set("action", button.action, Action::encode, wrapper);
                return result;
            }
            return result;
        } catch (RuntimeException runtimeException) {
            try {
                throw ActionButton.passException(runtimeException);
            } catch (RuntimeException runtimeException2) {
                RuntimeException err = runtimeException2;
                throw ActionButton.passException(err);
            }
        }
    }

    public CommonButtonData getButton() {
        return this.button;
    }

    public @Nullable Action getAction() {
        return this.action;
    }

    /**
     * Replaces the guard shared by both button classes, and null makes encode return empty
     * compounds.
     */
    public static void setGuard(int[] args) {
        ActionButton.guard = args;
    }

    public static int[] getGuard() {
        return guard;
    }

    private static RuntimeException passException(RuntimeException runtimeException) {
        return runtimeException;
    }
}
