// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.chunk.impl.v1_9;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEventsAPI;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.stream.NetStreamInput;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;

/**
 * A paletted chunk section (1.9 to 1.17) read from chunk data, its blocks held as global block ids.
 * Format: from 1.14 a short block count; bits per entry; up to 8 bits a palette (varint count and
 * ids; before 1.13 the count is sent for the global palette too, as 0); the packed longs (a varint
 * count first), whose entries span two longs before 1.16; then block light and sky light (2048 bytes
 * each) when the caller says they are sent.
 */
public class Chunk_v1_9 implements BaseChunk {

    private static final int BLOCKS = 4096;

    private final int[] blocks = new int[BLOCKS];

    public Chunk_v1_9(NetStreamInput in, boolean hasBlockLight, boolean hasSkyLight) {
        ServerVersion version = serverVersion();
        if (version.isNewerThanOrEquals(ServerVersion.V_1_14)) {
            in.readShort();
        }
        int bitsPerEntry = in.readUnsignedByte();
        int[] palette = null;
        if (bitsPerEntry <= 8 || version.isOlderThan(ServerVersion.V_1_13)) {
            int paletteLength = in.readVarInt();
            if (bitsPerEntry <= 8) {
                palette = new int[paletteLength];
                for (int i = 0; i < paletteLength; i++) {
                    palette[i] = in.readVarInt();
                }
            }
        }
        long[] data = new long[in.readVarInt()];
        for (int i = 0; i < data.length; i++) {
            data[i] = in.readLong();
        }
        if (bitsPerEntry > 0) {
            boolean spanning = version.isOlderThan(ServerVersion.V_1_16);
            long mask = (1L << bitsPerEntry) - 1;
            int perLong = 64 / bitsPerEntry;
            for (int i = 0; i < BLOCKS; i++) {
                int value;
                if (spanning) {
                    long bit = (long) i * bitsPerEntry;
                    int index = (int) (bit >>> 6);
                    int offset = (int) (bit & 63);
                    long bits = data[index] >>> offset;
                    if (offset + bitsPerEntry > 64) {
                        bits |= data[index + 1] << (64 - offset);
                    }
                    value = (int) (bits & mask);
                } else {
                    value = (int) ((data[i / perLong] >>> (i % perLong * bitsPerEntry)) & mask);
                }
                blocks[i] = palette == null ? value : palette[value];
            }
        }
        if (hasBlockLight) {
            in.readBytes(2048);
        }
        if (hasSkyLight) {
            in.readBytes(2048);
        }
    }

    private static ServerVersion serverVersion() {
        PacketEventsAPI api = PacketEvents.getAPI();
        return api != null ? api.getServerManager().getVersion() : ServerVersion.getLatest();
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        return blocks[y << 8 | z << 4 | x];
    }

    @Override
    public void set(int x, int y, int z, int type) {
        blocks[y << 8 | z << 4 | x] = type;
    }

    /** True when every block is air (global id 0). */
    @Override
    public boolean isEmpty() {
        for (int block : blocks) {
            if (block != 0) {
                return false;
            }
        }
        return true;
    }
}
