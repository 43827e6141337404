// Stand-in for the Minecraft server's internals (host, 1.8 R3): only what the plugin calls.
package net.minecraft.server.v1_8_R3;

public class PacketPlayInFlying {

    protected double x;
    protected double y;
    protected double z;
    protected float yaw;
    protected float pitch;
    protected boolean onGround;

    public double a() {
        return x;
    }

    public double b() {
        return y;
    }

    public double c() {
        return z;
    }

    public float d() {
        return yaw;
    }

    public float e() {
        return pitch;
    }

    public boolean f() {
        return onGround;
    }

    public static class PacketPlayInPosition extends PacketPlayInFlying {
    }

    public static class PacketPlayInLook extends PacketPlayInFlying {
    }

    public static class PacketPlayInPositionLook extends PacketPlayInFlying {
    }
}
