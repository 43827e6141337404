/*
 * Adapts the plugin's NMS base class to the server classes imported here. It registers three
 * checks for legacy NBT packets, pairs integer ids with converters that wrap native incoming
 * packets, supplies an accessor, and flattens item-stack NBT into a map. getDecoder packs a long
 * key and passes it with the plugin and player through createDecoder, which splits the key into
 * three fields for DecoderV12. The window-click and creative-slot converters call getNBTs, so
 * flattening runs whenever those packets are wrapped, and getNBTs relies on tagKey being set by
 * the static block.
 */
package it.jalvedex.anticheat;

import it.jalvedex.check.BookNbtCheck;
import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.check.abstraction.CheckManager;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.handlers.LPXAbstractDecoder;
import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedBlockPlace;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedLegacyNBT;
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

import net.minecraft.server.v1_12_R1.BlockPosition;
import net.minecraft.server.v1_12_R1.ItemStack;
import net.minecraft.server.v1_12_R1.NBTTagCompound;
import net.minecraft.server.v1_12_R1.PacketPlayInCustomPayload;
import net.minecraft.server.v1_12_R1.PacketPlayInFlying;
import net.minecraft.server.v1_12_R1.PacketPlayInSetCreativeSlot;
import net.minecraft.server.v1_12_R1.PacketPlayInTabComplete;
import net.minecraft.server.v1_12_R1.PacketPlayInUseItem;
import net.minecraft.server.v1_12_R1.PacketPlayInWindowClick;

import org.bukkit.craftbukkit.v1_12_R1.inventory.CraftItemStack;

public class NmsV12 extends NMS {

  /**
   * Set once in the static block; getNBTs compares every top-level NBT key against it.
   */
  private static final String tagKey;

  /**
   * Expects args as {Long key, LPX, ProtocolPlayer}; a different order or type throws
   * ClassCastException, and a null key throws NullPointerException on unboxing.
   */
  public PacketDecoder createDecoder(Object[] args) {
    long key = (Long) args[0];
    LPX lpx = (LPX) args[1];
    ProtocolPlayer player = (ProtocolPlayer) args[2];
    // After the XOR the key is cut into its upper 32 bits, bits 16 to 31 and its low 16 bits; for
    // 0x0000000100020003 these come out as 1, 2 and 3, and a low part above 0x7FFF turns negative
    // when cast to short.
    key ^= 0x28ee95e814cL;
    return new DecoderV12(
        (int) (key >>> 32),
        lpx,
        this,
        player,
        (int) (key << 32 >>> 48),
        (short) (int) (key << 48 >>> 48));
  }

  /**
   * All three checks are keyed on WrappedLegacyNBT, each under its own CheckType, with a factory
   * that receives the player and options when the check is built.
   */
  @Override
  public void registerChecks(CheckManager manager) {
    manager.register(
        WrappedLegacyNBT.class,
        (player, options) -> new BookNbtCheck((ProtocolPlayer) player, (CheckOptions) options),
        CheckType.NETTY_B);
    manager.register(
        WrappedLegacyNBT.class,
        (player, options) -> new FloodStackCheck((ProtocolPlayer) player, (CheckOptions) options),
        CheckType.FLOOD_D);
    manager.register(
        WrappedLegacyNBT.class,
        (player, options) -> new BookItemCheck((ProtocolPlayer) player, (CheckOptions) options),
        CheckType.CREATIVE_E);
  }

  /**
   * Each call pairs an integer id with a wrapper class and a function that copies only the fields
   * the wrapper needs out of the native packet.
   */
  @Override
  protected void registerPacketConverters() {
    boolean flowFlag = flag;

    super.registerPacketConverter(
        1,
        WrappedTabComplete.class,
        (Function<PacketPlayInTabComplete, WrappedTabComplete>)
            object -> new WrappedTabComplete(object, 0, object.a()));
    super.registerPacketConverter(
        7,
        WrappedWindowClick.class,
        (Function<PacketPlayInWindowClick, WrappedWindowClick>)
            click ->
                new WrappedWindowClick(
                    click,
                    click.b(),
                    click.f().ordinal(),
                    CraftItemStack.asBukkitCopy(click.e()),
                    getNBTs(click.e())));
    super.registerPacketConverter(
        9,
        WrappedPayload.class,
        (Function<PacketPlayInCustomPayload, WrappedPayload>)
            payload -> new WrappedPayload(payload, payload.a(), payload.b()));
    super.registerPacketConverter(
        12,
        WrappedPosition.class,
        (Function<PacketPlayInFlying, WrappedPosition>)
            object -> new WrappedPosition(object, object.a()));
    super.registerPacketConverter(
        13,
        WrappedPosition.class,
        (Function<PacketPlayInFlying.PacketPlayInPosition, WrappedPosition>)
            object ->
                new WrappedPosition(object, object.a(), object.a(0.0), object.b(0.0), object.c(0.0)));
    super.registerPacketConverter(
        14,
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
        15,
        WrappedPosition.class,
        (Function<PacketPlayInFlying.PacketPlayInLook, WrappedPosition>)
            object -> new WrappedPosition(object, object.a(), object.a(0.0F), object.b(0.0F)));
    super.registerPacketConverter(
        27,
        WrappedSetSlot.class,
        (Function<PacketPlayInSetCreativeSlot, WrappedSetSlot>)
            click ->
                new WrappedSetSlot(
                    click,
                    click.a(),
                    CraftItemStack.asBukkitCopy(click.getItemStack()),
                    getNBTs(click.getItemStack())));
    super.registerPacketConverter(
        31,
        WrappedBlockPlace.class,
        (Function<PacketPlayInUseItem, WrappedBlockPlace>)
            object -> {
              // Only the block coordinates of the use-item packet are kept.
              BlockPosition position = object.a();
              return new WrappedBlockPlace(object, position.getX(), position.getY(), position.getZ());
            });
    if (flowFlag) {
      WrappedPacket.counter++;
    }
  }

  @Override
  protected NMSAccessor registerNmsAccessor() {
    // Each call creates a new accessor.
    return new NmsAccessorV12();
  }

  @Override
  public Map getNBTs(Object nmsStack) {
    boolean flowFlag = flag;
    Map map = new HashMap();
    if (!flowFlag && nmsStack == null) return map;
    // A non-null argument that is not a native ItemStack throws ClassCastException.
    NBTTagCompound tag = ((ItemStack) nmsStack).getTag();
    if (!flowFlag && tag == null) return map;
    for (String key : tag.c()) {
      if (flowFlag) break;
      // Keys other than tagKey are copied unchanged together with their NBT value.
      if (!key.equals(tagKey)) {
        map.put(key, tag.get(key));
        continue;
      }
      // entries of the nested compound are stored under the combined key
      NBTTagCompound item = (NBTTagCompound) tag.get(key);
      // A missing nested compound is skipped, so the other keys still end up in the map.
      if (item == null) continue;
      for (String i : item.c()) {
        // The combined key is the compound key followed directly by the child name, with no
        // separator.
        map.put(key + "" + i, item.get(i));
      }
    }
    return map;
  }

  @Override
  public LPXAbstractDecoder getDecoder(LPX lpx, ProtocolPlayer protocolPlayer) {
    // The key goes first in the array, matching the order createDecoder reads.
    return createDecoder(new Object[] {0x272d6d142126L ^ 0x677f8fd57079L, lpx, protocolPlayer});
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
          key = 111;
          break;
        case 1:
          key = 14;
          break;
        case 2:
          key = 111;
          break;
        case 3:
          key = 32;
          break;
        case 4:
          key = 95;
          break;
        case 5:
          key = 80;
          break;
        default:
          key = 84;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);
    tagKey = new String(chars).intern();
  }
}
