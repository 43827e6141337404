/*
 * Adapts the plugin's NMS base class to the server classes imported here, following the same
 * pattern as NmsV12 with its own packet ids, native accessor names and decoder argument order. No
 * checks are registered. Converters pair integer ids with wrapper builders, and the window-click
 * and creative-slot ones call getNBTs to flatten item NBT. getDecoder puts the plugin, player and
 * packed key into an array that createDecoder reads, split into three fields for DecoderV19. The
 * static block fills tagKey, the compound key whose children getNBTs lifts to the top level.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.check.abstraction.CheckManager;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.handlers.LPXAbstractDecoder;
import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedBlockPlace;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedPayload;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedPosition;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedSetSlot;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedTabComplete;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedWindowClick;
import it.jalvedex.lpx.api.server.NMS;
import it.jalvedex.lpx.api.server.NMSAccessor;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPosition;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.protocol.game.PacketPlayInCustomPayload;
import net.minecraft.network.protocol.game.PacketPlayInFlying;
import net.minecraft.network.protocol.game.PacketPlayInSetCreativeSlot;
import net.minecraft.network.protocol.game.PacketPlayInTabComplete;
import net.minecraft.network.protocol.game.PacketPlayInUseItem;
import net.minecraft.network.protocol.game.PacketPlayInWindowClick;
import net.minecraft.world.item.ItemStack;

import org.bukkit.craftbukkit.v1_19_R2.inventory.CraftItemStack;

public class NmsV19 extends NMS {

  /**
   * Set once in the static block; getNBTs compares every top-level NBT key against it.
   */
  private static final String tagKey;

  /**
   * Expects args as {LPX, ProtocolPlayer, Long key}; a different order or type throws
   * ClassCastException, and a null key throws NullPointerException on unboxing.
   */
  public PacketDecoder createDecoder(Object[] args) {
    LPX lpx = (LPX) args[0];
    ProtocolPlayer player = (ProtocolPlayer) args[1];
    // The XORed key is cut into its upper 32 bits, bits 16 to 31 and its low 16 bits; for
    // 0x0000000100020003 these are 1, 2 and 3, and here both 16-bit parts are cast to short, so
    // values above 0x7FFF turn negative.
    long key = (Long) args[2] ^ 0x2bb471ed97a2L;
    return new DecoderV19(
        lpx,
        (int) (key >>> 32),
        (short) (int) (key << 32 >>> 48),
        this,
        (short) (int) (key << 48 >>> 48),
        player);
  }

  /**
   * Left empty, so this adapter adds no checks to the manager.
   */
  @Override
  public void registerChecks(CheckManager manager) {}

  @Override
  protected void registerPacketConverters() {
    boolean flowFlag = flag;

    // Each call pairs an integer id with a wrapper class and a function that copies the needed
    // fields from the native packet.
    super.registerPacketConverter(
        8,
        WrappedTabComplete.class,
        (Function<PacketPlayInTabComplete, WrappedTabComplete>)
            packet ->
                new WrappedTabComplete(
                    packet,
                    packet.b(),
                    packet.c()));
    super.registerPacketConverter(
        10,
        WrappedWindowClick.class,
        (Function<PacketPlayInWindowClick, WrappedWindowClick>)
            click ->
                new WrappedWindowClick(
                    click,
                    click.c(),
                    click.g().ordinal(),
                    CraftItemStack.asBukkitCopy(click.e()),
                    getNBTs(click.e())));
    super.registerPacketConverter(
        12,
        WrappedPayload.class,
        (Function<PacketPlayInCustomPayload, WrappedPayload>)
            packet -> new WrappedPayload(packet, packet.c.toString(), packet.c()));
    super.registerPacketConverter(
        19,
        WrappedPosition.class,
        (Function<PacketPlayInFlying.PacketPlayInPosition, WrappedPosition>)
            object ->
                new WrappedPosition(object, object.a(), object.a(0.0), object.b(0.0), object.c(0.0)));
    super.registerPacketConverter(
        20,
        WrappedPosition.class,
        (Function<PacketPlayInFlying.PacketPlayInPositionLook, WrappedPosition>)
            object ->
                new WrappedPosition(
                    object,
                    object.a(),
                    object.a(0.0),
                    object.b(0.0),
                    object.c(0.0),
                    object.a(0.0F),
                    object.b(0.0F)));
    super.registerPacketConverter(
        21,
        WrappedPosition.class,
        (Function<PacketPlayInFlying.PacketPlayInLook, WrappedPosition>)
            object -> new WrappedPosition(object, object.a(), object.a(0.0F), object.b(0.0F)));
    super.registerPacketConverter(
        22,
        WrappedPosition.class,
        (Function<PacketPlayInFlying, WrappedPosition>)
            object -> new WrappedPosition(object, object.a()));
    super.registerPacketConverter(
        43,
        WrappedSetSlot.class,
        (Function<PacketPlayInSetCreativeSlot, WrappedSetSlot>)
            packet ->
                new WrappedSetSlot(
                    packet,
                    packet.b(),
                    CraftItemStack.asBukkitCopy(packet.c()),
                    getNBTs(packet.c())));
    super.registerPacketConverter(
        49,
        WrappedBlockPlace.class,
        (Function<PacketPlayInUseItem, WrappedBlockPlace>)
            packet -> {
              // The position comes from the hit result returned by c(), and only its three
              // coordinates are kept.
              BlockPosition position = packet.c().a();
              return new WrappedBlockPlace(
                  packet, position.u(), position.v(), position.w());
            });
    if (flowFlag) {
      WrappedPacket.counter++;
    }
  }

  @Override
  public Map getNBTs(Object nmsStack) {
    boolean flowFlag = flag;
    Map map = new HashMap();
    if (!flowFlag && nmsStack == null) return map;
    // A non-null argument that is not a native ItemStack throws ClassCastException.
    NBTTagCompound tag = ((ItemStack) nmsStack).u();
    if (!flowFlag && tag == null) return map;
    for (String key : tag.e()) {
      if (flowFlag) break;
      // Keys other than tagKey are copied unchanged together with their NBT value.
      if (!key.equals(tagKey)) {
        map.put(key, tag.c(key));
        continue;
      }
      // entries of the nested compound are stored under the combined key
      NBTTagCompound item = (NBTTagCompound) tag.c(key);
      // A missing nested compound is skipped, so the other keys still end up in the map.
      if (item == null) continue;
      for (String name : item.e()) {
        // The combined key is the compound key followed directly by the child name, with no
        // separator.
        map.put(key + "" + name, item.c(name));
      }
    }
    return map;
  }

  @Override
  protected NMSAccessor registerNmsAccessor() {
    // Each call creates a new accessor.
    return new NmsAccessorImpl4();
  }

  @Override
  public LPXAbstractDecoder getDecoder(LPX lpx, ProtocolPlayer protocolPlayer) {
    return createDecoder(
        new Object[] {lpx, protocolPlayer, 0x272d6d142126L ^ 0x3a7c395e7457L});
  }

  /**
   * Read into a local at the start of registerPacketConverters and getNBTs.
   */
  public static boolean flag;

  static {
    // Runs once when the class loads, before any getNBTs call, so tagKey stays fixed afterwards.
    char[] chars = "".toCharArray();
    int i = 0;
    // each char is XORed with a key repeating every seven positions
    do {
      int key;
      switch (i % 7) {
        case 0:
          key = 79;
          break;
        case 1:
          key = 32;
          break;
        case 2:
          key = 8;
          break;
        case 3:
          key = 70;
          break;
        case 4:
          key = 89;
          break;
        case 5:
          key = 50;
          break;
        default:
          key = 96;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);
    tagKey = new String(chars).intern();
  }
}
