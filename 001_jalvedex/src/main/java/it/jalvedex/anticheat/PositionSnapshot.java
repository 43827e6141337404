/*
 * Fixed holder for a slot number, three coordinates and a scale, each read back through a getter
 * that ignores its args array. The constructor also packs three small values into a 64-bit word
 * XORed with xorKey, and it may update StateHolder's disabled flag.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class PositionSnapshot {
    private final int slot;
    private final double posX;
    private final double posY;
    private final double posZ;
    private final double scale;
    private static final long xorKey;

    public PositionSnapshot(int slot, double posX, short mVal, double posY, short sVal, int dVal, double posZ, double scale) {
        // mVal's low 16 bits go to bits 48–63, sVal's to bits 32–47, and dVal fills the low 32
        // bits, zero-extended by the shift pair.
        long fullKey = ((long)mVal << 48) | ((long)sVal << 48 >>> 16) | ((long)dVal << 32 >>> 32);
        long correctValue = fullKey ^ xorKey;

        this.slot = slot;
        boolean value = StateHolder.isEnabled();
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.scale = scale;
        // When PacketWrapper.TY() returns null, the disabled flag is set to the opposite of the
        // enabled value read above.
        if (PacketWrapper.TY() == null) {

            StateHolder.setDisabled(!value);
        }
    }
    public int getSlot(Object[] args) {
        return this.slot;
    }
    public double getPosX(Object[] args) {
        return this.posX;
    }
    public double getPosY(Object[] args) {
        return this.posY;
    }
    public double getPosZ(Object[] args) {
        return this.posZ;
    }
    public double getScale(Object[] args) {
        return this.scale;
    }

    static {
        xorKey = 33334372395800L;
    }
}
