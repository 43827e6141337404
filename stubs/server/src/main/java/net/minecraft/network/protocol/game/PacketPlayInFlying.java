// Stand-in for the Minecraft server's internals (host, 1.17 to 1.19 R3, one class for all): only what the plugin calls.
package net.minecraft.network.protocol.game;

public class PacketPlayInFlying {

    protected double x;
    protected double y;
    protected double z;
    protected float yaw;
    protected float pitch;
    protected boolean onGround;
    protected boolean hasPos;
    protected boolean hasLook;

    public PacketPlayInFlying(boolean onGround) {
        this.onGround = onGround;
    }

    // The x, y and z getters return the given default when the packet carries no position.
    public double a(double d) {
        return hasPos ? x : d;
    }

    public double b(double d) {
        return hasPos ? y : d;
    }

    public double c(double d) {
        return hasPos ? z : d;
    }

    // The yaw and pitch getters return the given default when the packet carries no rotation.
    public float a(float f) {
        return hasLook ? yaw : f;
    }

    public float b(float f) {
        return hasLook ? pitch : f;
    }

    public boolean a() {
        return onGround;
    }

    public static class PacketPlayInPosition extends PacketPlayInFlying {

        public PacketPlayInPosition(double x, double y, double z, boolean onGround) {
            super(onGround);
            this.x = x;
            this.y = y;
            this.z = z;
            this.hasPos = true;
        }
    }

    public static class PacketPlayInLook extends PacketPlayInFlying {

        public PacketPlayInLook(float yaw, float pitch, boolean onGround) {
            super(onGround);
            this.yaw = yaw;
            this.pitch = pitch;
            this.hasLook = true;
        }
    }

    public static class PacketPlayInPositionLook extends PacketPlayInFlying {

        public PacketPlayInPositionLook(double x, double y, double z, float yaw, float pitch, boolean onGround) {
            super(onGround);
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.hasPos = true;
            this.hasLook = true;
        }
    }
}
