// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEventsAPI;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.ProtocolPacketEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.ItemStackDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.NBTDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.VersionComparison;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.serializer.NBTSerializer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.Vector3i;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.adventure.AdventureSerializer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.crypto.SignatureData;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes the body of one packet on a netty ByteBuf. Subclasses read their fields in
 * {@link #read()}, write them in {@link #write()} and copy them in {@link #copy(PacketWrapper)}.
 */
public class PacketWrapper<T extends PacketWrapper<T>> {

    public static final int MAX_STRING_LENGTH = 32767;
    private static final int MAX_COMPONENT_LENGTH = 262144;
    private static final int MAX_BYTE_ARRAY_LENGTH = 1048576;

    // Flow marker the obfuscated callers read and set (TY/JJ and their other names).
    private static String[] flowMarkers = new String[0];
    // The older build's own flow marker on this class (its getState/setState), unset.
    private static String[] stateMarkers;

    public Object buffer;
    protected ClientVersion clientVersion;
    protected ServerVersion serverVersion;
    private PacketTypeData packetTypeData;
    // The event whose first read this wrapper makes: its item stacks and NBT trees are told to the listeners
    // once per packet, however many listeners read it again.
    private ProtocolPacketEvent event;

    /**
     * Reads the packet of the event: the event's buffer from its reader index, which is kept, or, when another
     * wrapper already read the event, what that wrapper would write, so that a change made through it is kept.
     * The wrapper becomes the event's last used one.
     */
    public PacketWrapper(ProtocolPacketEvent event) {
        this(event, true);
    }

    public PacketWrapper(ProtocolPacketEvent event, boolean readData) {
        PacketWrapper<?> last = event.getLastUsedWrapper();
        this.event = last == null ? event : null;
        event.setLastUsedWrapper(this);
        this.clientVersion = event.getClientVersion();
        this.serverVersion = event.getServerVersion();
        this.buffer = event.getByteBuf();
        this.packetTypeData = new PacketTypeData(event.getPacketType(), event.getPacketId());
        if (readData && buffer != null) {
            if (last != null) {
                Object lastBuffer = last.buffer;
                last.buffer = buffer = Unpooled.buffer();
                try {
                    last.write();
                } finally {
                    last.buffer = lastBuffer;
                }
            }
            ByteBuf buf = (ByteBuf) buffer;
            int start = buf.readerIndex();
            try {
                read();
            } finally {
                buf.readerIndex(start);
            }
        }
    }

    /** A wrapper to build a packet of the given type for the running server. */
    public PacketWrapper(PacketTypeCommon packetType) {
        this(runningServerVersion().toClientVersion(), runningServerVersion(), -1);
        this.packetTypeData = new PacketTypeData(packetType, packetType.getId(clientVersion));
    }

    /** A wrapper to build a packet with the given id for the given client version. */
    public PacketWrapper(int packetId, ClientVersion clientVersion) {
        this(clientVersion, runningServerVersion(), packetId);
    }

    public PacketWrapper(ClientVersion clientVersion, ServerVersion serverVersion, int packetId) {
        this.clientVersion = clientVersion;
        this.serverVersion = serverVersion;
        this.packetTypeData = new PacketTypeData(null, packetId);
    }

    /** A wrapper over a bare buffer, to read or write single fields for the running server. */
    public static PacketWrapper<?> createUniversalPacketWrapper(Object byteBuf) {
        PacketWrapper<?> wrapper = new PacketWrapper<>(runningServerVersion().toClientVersion(), runningServerVersion(), -2);
        wrapper.buffer = byteBuf;
        return wrapper;
    }

    private static ServerVersion runningServerVersion() {
        PacketEventsAPI api = PacketEvents.getAPI();
        if (api != null && api.getServerManager() != null && api.getServerManager().getVersion() != null) {
            return api.getServerManager().getVersion();
        }
        return ServerVersion.getLatest();
    }

    public void read() {
    }

    public void write() {
    }

    public void copy(T wrapper) {
    }

    public ServerVersion getServerVersion() {
        return serverVersion;
    }

    public ClientVersion getClientVersion() {
        return clientVersion;
    }

    public Object getBuffer() {
        return buffer;
    }

    public void setBuffer(Object buffer) {
        this.buffer = buffer;
    }

    public PacketTypeData getPacketTypeData() {
        return packetTypeData;
    }

    // ---- obfuscator flow markers

    public static String[] TY() {
        return flowMarkers;
    }

    public static void JJ(String[] markers) {
        flowMarkers = markers;
    }

    public static String[] getGuardToken() {
        return flowMarkers;
    }

    public static void updateGuardTokens(String[] markers) {
        flowMarkers = markers;
    }

    public static String[] lookupMarker() {
        return flowMarkers;
    }

    public static void submitMarker(String[] markers) {
        flowMarkers = markers;
    }

    public static String[] getState() {
        return stateMarkers;
    }

    public static void setState(String[] markers) {
        stateMarkers = markers;
    }

    // ---- primitives

    private ByteBuf buf() {
        if (buffer == null) {
            buffer = Unpooled.buffer();
        }
        return (ByteBuf) buffer;
    }

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf().readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) {
                throw new RuntimeException("VarInt too big");
            }
        } while ((b & 0x80) != 0);
        return value;
    }

    public void writeVarInt(int value) {
        ByteBuf out = buf();
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    public long readVarLong() {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf().readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) {
                throw new RuntimeException("VarLong too big");
            }
        } while ((b & 0x80) != 0);
        return value;
    }

    public void writeVarLong(long value) {
        ByteBuf out = buf();
        while ((value & ~0x7FL) != 0) {
            out.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte((int) value);
    }

    public boolean readBoolean() {
        return buf().readBoolean();
    }

    public void writeBoolean(boolean value) {
        buf().writeBoolean(value);
    }

    public byte readByte() {
        return buf().readByte();
    }

    public void writeByte(int value) {
        buf().writeByte(value);
    }

    public short readUnsignedByte() {
        return buf().readUnsignedByte();
    }

    public short readShort() {
        return buf().readShort();
    }

    public void writeShort(int value) {
        buf().writeShort(value);
    }

    public int readInt() {
        return buf().readInt();
    }

    public void writeInt(int value) {
        buf().writeInt(value);
    }

    public long readLong() {
        return buf().readLong();
    }

    public void writeLong(long value) {
        buf().writeLong(value);
    }

    public float readFloat() {
        return buf().readFloat();
    }

    public void writeFloat(float value) {
        buf().writeFloat(value);
    }

    public double readDouble() {
        return buf().readDouble();
    }

    public void writeDouble(double value) {
        buf().writeDouble(value);
    }

    public byte[] readBytes(int length) {
        byte[] bytes = new byte[length];
        buf().readBytes(bytes);
        return bytes;
    }

    public void writeBytes(byte[] bytes) {
        buf().writeBytes(bytes);
    }

    /** The rest of the buffer. */
    public byte[] readRemainingBytes() {
        return readBytes(buf().readableBytes());
    }

    public byte[] readByteArray() {
        return readByteArray(MAX_BYTE_ARRAY_LENGTH);
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) {
            throw new RuntimeException("Byte array length " + length + " exceeds " + maxLength);
        }
        if (length > buf().readableBytes()) {
            throw new RuntimeException("Byte array length " + length + " exceeds the readable bytes");
        }
        return readBytes(length);
    }

    public void writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
    }

    // ---- strings

    public String readString() {
        return readString(MAX_STRING_LENGTH);
    }

    public String readString(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 4) {
            throw new RuntimeException("String byte length " + length + " exceeds " + maxLength * 4);
        }
        if (length > buf().readableBytes()) {
            throw new RuntimeException("String byte length " + length + " exceeds the readable bytes");
        }
        String text = buf().readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (text.length() > maxLength) {
            throw new RuntimeException("String length " + text.length() + " exceeds " + maxLength);
        }
        return text;
    }

    public void writeString(String text) {
        writeString(text, MAX_STRING_LENGTH);
    }

    public void writeString(String text, int maxLength) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 4 || text.length() > maxLength) {
            throw new RuntimeException("String length " + text.length() + " exceeds " + maxLength);
        }
        writeVarInt(bytes.length);
        writeBytes(bytes);
    }

    public ResourceLocation readIdentifier() {
        return new ResourceLocation(readString(MAX_STRING_LENGTH));
    }

    public void writeIdentifier(ResourceLocation identifier) {
        writeString(identifier.toString(), MAX_STRING_LENGTH);
    }

    /** A text component: JSON text before 1.20.3, an NBT tree from then on. */
    public Component readComponent() {
        AdventureSerializer serializer = AdventureSerializer.serializer(this);
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_20_3)) {
            return serializer.decode(readNBTRaw(), this);
        }
        return serializer.fromJson(readString(MAX_COMPONENT_LENGTH));
    }

    public void writeComponent(Component component) {
        AdventureSerializer serializer = AdventureSerializer.serializer(this);
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_20_3)) {
            writeNBTRaw(serializer.encode(this, component));
        } else {
            writeString(serializer.toJson(component), MAX_COMPONENT_LENGTH);
        }
    }

    // ---- composite values

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public void writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
    }

    /** A point in time, sent as milliseconds since the epoch. */
    public Instant readTimestamp() {
        return Instant.ofEpochMilli(readLong());
    }

    public void writeTimestamp(Instant timestamp) {
        writeLong(timestamp.toEpochMilli());
    }

    public Vector3i readBlockPosition() {
        return new Vector3i(readLong(), serverVersion);
    }

    public void writeBlockPosition(Vector3i position) {
        writeLong(position.getSerializedPosition(serverVersion));
    }

    public SignatureData readSignatureData() {
        return SignatureData.read(this);
    }

    public void writeSignatureData(SignatureData signatureData) {
        SignatureData.write(this, signatureData);
    }

    public <R> R readOptional(Reader<R> reader) {
        return readBoolean() ? reader.apply(this) : null;
    }

    public <R> void writeOptional(R value, Writer<R> writer) {
        if (value == null) {
            writeBoolean(false);
        } else {
            writeBoolean(true);
            writer.accept(this, value);
        }
    }

    /** Reads with the first reader when the server version compares as given to the target, else with the second. */
    public <R> R readMultiVersional(VersionComparison comparison, ServerVersion target, Reader<R> first, Reader<R> second) {
        return serverVersion.is(comparison, target) ? first.apply(this) : second.apply(this);
    }

    /** Writes with the first writer when the server version compares as given to the target, else with the second. */
    public <R> void writeMultiVersional(VersionComparison comparison, ServerVersion target, R value, Writer<R> first, Writer<R> second) {
        if (serverVersion.is(comparison, target)) {
            first.accept(this, value);
        } else {
            second.accept(this, value);
        }
    }

    public <R> List<R> readList(Reader<R> reader) {
        int size = readVarInt();
        if (size < 0 || size > buf().readableBytes()) {
            throw new RuntimeException("List size " + size + " exceeds the readable bytes");
        }
        List<R> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(reader.apply(this));
        }
        return list;
    }

    public <R> void writeList(List<R> list, Writer<R> writer) {
        writeVarInt(list.size());
        for (R value : list) {
            writer.accept(this, value);
        }
    }

    public <K, V> Map<K, V> readMap(Reader<K> keyReader, Reader<V> valueReader) {
        int size = readVarInt();
        if (size < 0 || size > buf().readableBytes()) {
            throw new RuntimeException("Map size " + size + " exceeds the readable bytes");
        }
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            K key = keyReader.apply(this);
            map.put(key, valueReader.apply(this));
        }
        return map;
    }

    public <K, V> void writeMap(Map<K, V> map, Writer<K> keyWriter, Writer<V> valueWriter) {
        writeVarInt(map.size());
        for (Map.Entry<K, V> entry : map.entrySet()) {
            keyWriter.accept(this, entry.getKey());
            valueWriter.accept(this, entry.getValue());
        }
    }

    // ---- NBT

    /** A compound in the network format, or null when none is sent. */
    public NBTCompound readNBT() {
        NBT tag = readNBTRaw();
        if (tag != null && !(tag instanceof NBTCompound)) {
            throw new RuntimeException("Expected a compound tag, got " + tag.getType());
        }
        return (NBTCompound) tag;
    }

    public void writeNBT(NBTCompound compound) {
        writeNBTRaw(compound);
    }

    /**
     * Any tag in the network format: gzipped with a short length before 1.8, named before 1.20.2,
     * nameless from then on. Null when none is sent. Tells the listeners with an NBTDecodeEvent.
     */
    public NBT readNBTRaw() {
        NBT tag;
        try {
            if (serverVersion.isOlderThan(ServerVersion.V_1_8)) {
                short length = readShort();
                if (length < 0) {
                    return null;
                }
                byte[] compressed = readBytes(length);
                try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(compressed)))) {
                    tag = NBTSerializer.read(in, true);
                }
            } else {
                boolean named = serverVersion.isOlderThan(ServerVersion.V_1_20_2);
                tag = NBTSerializer.read(new DataInputStream(new ByteBufInputStream(buf())), named);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (tag != null && event != null) {
            callEvent(new NBTDecodeEvent(event, tag));
        }
        return tag;
    }

    public void writeNBTRaw(NBT tag) {
        try {
            if (serverVersion.isOlderThan(ServerVersion.V_1_8)) {
                if (tag == null) {
                    writeShort(-1);
                    return;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
                    NBTSerializer.write(out, tag, true);
                }
                writeShort(bytes.size());
                writeBytes(bytes.toByteArray());
            } else {
                boolean named = serverVersion.isOlderThan(ServerVersion.V_1_20_2);
                NBTSerializer.write(new DataOutputStream(new ByteBufOutputStream(buf())), tag, named);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- item stacks

    /** An item stack: id, amount and NBT (components from 1.20.5 are counted, not decoded). */
    public ItemStack readItemStack() {
        ItemStack stack = ItemStack.read(this);
        if (event != null && stack != null && !stack.isEmpty()) {
            ItemStackDecodeEvent decodeEvent = new ItemStackDecodeEvent(event, stack);
            callEvent(decodeEvent);
            stack = decodeEvent.getItemStack();
        }
        return stack;
    }

    public void writeItemStack(ItemStack stack) {
        ItemStack.write(this, stack);
    }

    private static void callEvent(PacketEvent event) {
        PacketEventsAPI api = PacketEvents.getAPI();
        if (api != null && api.getEventManager() != null) {
            api.getEventManager().callEvent(event);
        }
    }

    /** Reads one value from a wrapper. */
    @FunctionalInterface
    public interface Reader<R> extends Function<PacketWrapper<?>, R> {
    }

    /** Writes one value to a wrapper. */
    @FunctionalInterface
    public interface Writer<R> extends BiConsumer<PacketWrapper<?>, R> {
    }

    /** The packet type and its id on the wire (-1 when not known). */
    public static final class PacketTypeData {

        private final PacketTypeCommon packetType;
        private final int nativePacketId;

        public PacketTypeData(PacketTypeCommon packetType, int nativePacketId) {
            this.packetType = packetType;
            this.nativePacketId = nativePacketId;
        }

        public PacketTypeCommon getPacketType() {
            return packetType;
        }

        public int getNativePacketId() {
            return nativePacketId;
        }
    }
}
