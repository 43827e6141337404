// Stand-in for the Minecraft server's internals (host, 1.15 R1): only what the plugin calls.
package net.minecraft.server.v1_15_R1;

public class PacketPlayInFlying {

    protected double x;
    protected double y;
    protected double z;
    protected float yaw;
    protected float pitch;
    protected boolean onGround;
    protected boolean hasPos;
    protected boolean hasLook;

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
    }

    public static class PacketPlayInLook extends PacketPlayInFlying {
    }

    public static class PacketPlayInPositionLook extends PacketPlayInFlying {
    }
}
