/*
 * Bukkit listener that turns server events into the plugin's protocol checks, looking up each
 * player's ProtocolPlayer in the manager's registry and reading settings from the manager's data
 * store. It throttles portal teleports and shearing, flags printer-style block placing, caps arrow
 * speed, runs command checks and closes inventories on block break. Join, quit and login handlers
 * send the update notice, uninject players from the registry and hand old-version logins to
 * LoginListener. A few text constants are kept enciphered in a static table and decrypted on
 * demand by decrypt, which is reached through lazily linked call sites whose handles and failures
 * are cached in VolatileWrapper cells.
 */
package it.jalvedex.check;

import it.jalvedex.anticheat.LoginListener;
import it.jalvedex.anticheat.LpxPluginImpl;
import it.jalvedex.anticheat.PacketLimitCheck;
import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.player.PrinterData;
import it.jalvedex.lpx.api.player.PrinterStatus;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.VersionComparison;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class ProtocolListener implements Listener {
   private final LpxPluginImpl manager;
   /**
    * Root of every key in the class: each method XORs it with its own constant, and decrypt
    * derives its table index from the low 15 bits of the key it is given.
    */
   private static final long BASE_KEY;
   /**
    * Ciphertext for each constant, filled by the static initializer; decrypt reads it at the same
    * index it uses for DECRYPTED.
    */
   private static final String[] ENCRYPTED;
   /**
    * Lazy cache parallel to ENCRYPTED; a null slot means that entry has not been decrypted yet.
    */
   private static final String[] DECRYPTED;
   /**
    * Cipher, key factory and zero IV for each thread, keyed by thread id, so each calling thread
    * reuses its own Cipher.
    */
   private static final Map<Long, Object[]> CIPHERS;

   static {
      try {
         BASE_KEY = 87624857478204L;
         CIPHERS = new HashMap<>(13);
         long key = BASE_KEY ^ 0x52be03b61913L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         // DES takes an 8-byte key: byte i is the i-th byte of the long counted from the top, so
         // 0x0102030405060708L yields bytes 01 through 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, the same IV decrypt uses.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] strings = new String[2];
         int count = 0;
         String data = "";
         int length = ""
                 .length();
         // each chunk is prefixed by its length
         char chunk = ' ';
         int offset = -1;
         while (true) {
            offset++;
            // Each chunk is read as Latin-1 so every char maps to exactly one byte, then
            // decrypted, decoded with decodeUtf8 and interned.
            String value = decodeUtf8(cipher.doFinal(data.substring(offset, offset + chunk).getBytes("ISO-8859-1"))).intern();
            strings[count++] = value;
            // Advancing past the chunk lands offset on the next length char; reaching the end of
            // data stops the loop.
            if ((offset += chunk) >= length) {
               break;
            }

            chunk = data.charAt(offset);
         }

         ENCRYPTED = strings;
         DECRYPTED = new String[2];
      } catch (Throwable thrown) {
         // Any failure, checked or not, propagates unwrapped out of class initialization through
         // sneakyThrow.
         throw sneakyThrow(thrown);
      }
   }

   public ProtocolListener(LpxPluginImpl manager) {
      this.manager = manager;
   }

   @EventHandler(
           priority = EventPriority.HIGHEST
   )
   public void onPlayerJoin(PlayerJoinEvent event) {
      long key = BASE_KEY ^ 0xd10bca73d96L;
      long injectKey = key ^ 0x4c7bbdf63c2dL;
      boolean active = FlowState.isActive();
      Player player = event.getPlayer();
      long firstJoinTime = this.manager.getFirstJoinTime();
      if (!active) {
         // fallback path: only the stored first join time is looked at
         if (firstJoinTime != 0L) {
            player.sendMessage(this.manager.getConfigHolder(new Object[0]).getMessages(new Object[0]).getUpdateMessage(new Object[0]));
         }

         FallbackEntry.run(new String[5]);
         return;
      }

      // Only set when the stored value is zero, so the first active join keeps its timestamp and
      // later joins leave it.
      if (firstJoinTime == 0L) {
         this.manager.setFirstJoinTime(System.currentTimeMillis());
      }

      // LoginInjector injected the player at login, through the packet library
      if (!this.manager.getRegistry().getPlayer(player).isPresent()) {
         return;
      }

      // The update notice needs all three: update checks enabled in the data store, manager not
      // marked updated, and the permission whose name permissionString resolves from its
      // enciphered constant.
      if (this.manager.getConfigHolder(new Object[0]).getDataStore(new Object[0]).isUpdateCheckEnabled(new Object[0])
              && !this.manager.isUpdated()
              && player.hasPermission(permissionString(20629, 0x6866bee647279a97L ^ key))) {
         player.sendMessage(this.manager.getConfigHolder(new Object[0]).getMessages(new Object[0]).getUpdateMessage(new Object[0]));
      }
   }

   @EventHandler(
           priority = EventPriority.MONITOR
   )
   public void onPlayerQuit(PlayerQuitEvent event) {
      long key = BASE_KEY ^ 0x3d371b9c2eddL;
      long uninjectKey = key ^ 0x123598304ea4L;
      // the uninjection that LoginInjector also asks for when the user disconnects: the later call finds nothing
      this.manager.getRegistry().getPlayer(event.getPlayer()).ifPresent(player -> this.manager.getRegistry().uninject(player.getUser()));
   }

   @EventHandler
   public void onPlayerLogin(PlayerLoginEvent login) {
      // LoginListener kicks a login without an address, up to 1.8.8
      if (PacketEvents.getAPI().getServerManager().getVersion().is(VersionComparison.OLDER_THAN_OR_EQUALS, ServerVersion.V_1_8_8)) {
         // A fresh LoginListener is made for each login; newer servers skip this delegation
         // entirely.
         new LoginListener(this.manager).onPlayerLogin(login);
      }
   }

   /**
    * Runs at MONITOR on uncancelled placements, so it only observes the outcome. When
    * FlowState.isInactive() is false, placements count only if printer-check alerts are on, the
    * player is registered and not already flagged as using a printer; once the count from
    * increaseBlocksPlaced reaches the configured threshold the player is switched to AUTOMATIC
    * printer mode.
    */
   @EventHandler(
           ignoreCancelled = true,
           priority = EventPriority.MONITOR
   )
   public void onBlockPlace(BlockPlaceEvent place) {
      long key = BASE_KEY ^ 0x1d3d2c84f86aL;
      long modeKey = key ^ 0x4578ee8cff6cL;
      long position = key ^ 0x236999054e24L;
      int x = (int) (position >>> 32);
      int y = (int) (position << 32 >>> 48);
      int z = (int) (position << 48 >>> 48);
      long blocksKey = key ^ 0x6e244701ba74L;
      boolean inactive = FlowState.isInactive();
      Object target = this.manager.getConfigHolder(new Object[0]).getDataStore(new Object[0]).getPrinterCheck(new Object[0]);
      if (!inactive) {
         if (!((PacketLimitCheck) target).isAlertsEnabled(new Object[0])) {
            return;
         }

         target = this.manager.getRegistry().getPlayer(place.getPlayer()).orElse(null);
      }

      ProtocolPlayer p = (ProtocolPlayer) target;
      if (!inactive && p == null) {
         return;
      }

      PrinterData data = p.getPrinterData();
      // The last-place time is refreshed before the printer test, so players already flagged still
      // update it.
      data.updateLastPlace();
      int placed = data.isUsingPrinter() ? 1 : 0;
      if (!inactive) {
         if (placed != 0) {
            return;
         }

         placed = data.increaseBlocksPlaced();
      }

      // The threshold is inclusive: with threshold 5, a returned count of 4 returns here and a
      // count of 5 falls through to set the mode.
      if (placed < this.manager.getConfigHolder(new Object[0]).getDataStore(new Object[0]).getPrinterCheck(new Object[0]).getThreshold(new Object[0])) {
         return;
      }

      data.setPrinterMode(PrinterStatus.AUTOMATIC);
   }

   /**
    * Command checks run at HIGHEST on uncancelled commands; when FlowState.isActive() is true,
    * unregistered players and players who ignore checks are skipped.
    */
   @EventHandler(
           ignoreCancelled = true,
           priority = EventPriority.HIGHEST
   )
   public void commandExecute(PlayerCommandPreprocessEvent event) {
      long key = BASE_KEY ^ 0x709fd436bc2aL;
      long checkKey = key ^ 0x73da1400c2aL;
      long ignoreKey = key ^ 0x7210322b28f9L;
      boolean active = FlowState.isActive();
      ProtocolPlayer player = (ProtocolPlayer) this.manager.getRegistry().getPlayer(event.getPlayer()).orElse(null);
      if (active && (player == null || player.ignoreChecks())) {
         return;
      }

      // Checks are dispatched by the event's runtime class; only a DENY result cancels, any other
      // result lets the command through.
      if (player.handleChecks(event.getClass(), event) == CheckResult.DENY) {
         event.setCancelled(true);
      }
   }

   /**
    * Applies the configured portal cooldown when FlowState.isInactive() is false: only END_PORTAL,
    * NETHER_PORTAL and one more cause matched by name are considered, and players who ignore
    * checks pass freely.
    */
   @EventHandler(
           ignoreCancelled = true,
           priority = EventPriority.HIGHEST
   )
   public void portalTeleport(PlayerTeleportEvent event) {
      long key = BASE_KEY ^ 0x1be9d82a1a5dL;
      long ignoreKey = key ^ 0x19663e378e8eL;
      boolean inactive = FlowState.isInactive();
      if (!this.manager.getConfigHolder(new Object[0]).getDataStore(new Object[0]).isPortalCheckEnabled(new Object[0])) {
         return;
      }

      PlayerTeleportEvent.TeleportCause cause = event.getCause();
      Object target = cause;
      if (!inactive) {
         if (cause != PlayerTeleportEvent.TeleportCause.END_PORTAL
                 && cause != PlayerTeleportEvent.TeleportCause.NETHER_PORTAL
                 && !cause.name().equals(causeString(10817, 0xf8cc4db66d4789L ^ key))) {
            return;
         }

         target = this.manager.getRegistry().getPlayer(event.getPlayer()).orElse(null);
      }

      ProtocolPlayer p = (ProtocolPlayer) target;
      if (!inactive && p == null) {
         return;
      }

      int comparison = p.ignoreChecks() ? 1 : 0;
      if (!inactive) {
         if (comparison != 0) {
            return;
         }

         // Elapsed time against cooldown: cooldown 3000 ms and last portal 2000 ms ago gives
         // compare(2000, 3000) = -1 and a cancel; at exactly 3000 ms the result 0 still cancels;
         // at 3500 ms it is 1 and the teleport is allowed.
         comparison = Long.compare(System.currentTimeMillis() - p.getLastPortalTeleport(),
                 this.manager.getConfigHolder(new Object[0]).getDataStore(new Object[0]).getPortalCooldown(new Object[0]));
      }

      // still within the cooldown
      if (comparison <= 0) {
         event.setCancelled(true);
         // Returning after a cancel leaves the timestamp untouched, so the cooldown counts from
         // the last allowed portal teleport, not the last attempt.
         if (!inactive) {
            return;
         }
      }

      p.updateLastPortalTeleport();
   }

   /**
    * Runs at MONITOR after the other handlers, so only teleports that survived cancellation,
    * including those passed by portalTeleport, refresh the last-teleport time.
    */
   @EventHandler(
           ignoreCancelled = true,
           priority = EventPriority.MONITOR
   )
   public void teleportEvent(PlayerTeleportEvent event) {
      this.manager.getRegistry().getPlayer(event.getPlayer()).ifPresent(ProtocolPlayer::updateLastTeleport);
   }

   /**
    * A respawn is recorded as a teleport too, through the same updateLastTeleport call.
    */
   @EventHandler(
           ignoreCancelled = true,
           priority = EventPriority.MONITOR
   )
   public void respawnEvent(PlayerRespawnEvent event) {
      this.manager.getRegistry().getPlayer(event.getPlayer()).ifPresent(ProtocolPlayer::updateLastTeleport);
   }

   /**
    * When the arrow check is enabled and FlowState.isInactive() is false, only arrows are
    * inspected and other projectiles launch untouched.
    */
   @EventHandler(
           ignoreCancelled = true,
           priority = EventPriority.HIGHEST
   )
   public void projectileLaunch(ProjectileLaunchEvent event) {
      boolean inactive = FlowState.isInactive();
      if (!this.manager.getConfigHolder(new Object[0]).getDataStore(new Object[0]).isArrowCheckEnabled(new Object[0])) {
         return;
      }

      Entity entity = event.getEntity();
      boolean cancel = entity instanceof Arrow;
      if (!inactive) {
         if (!cancel) {
            return;
         }

         // The squared speed is compared against the configured value as is, so the setting is in
         // squared units: a velocity of (3, 0, 4) has lengthSquared 25 and is cancelled when the
         // limit is 20.
         cancel = entity.getVelocity().lengthSquared() > this.manager.getConfigHolder(new Object[0]).getDataStore(new Object[0]).getMaxArrowVelocity(new Object[0]);
      }

      if (cancel) {
         event.setCancelled(true);
      }
   }

   /**
    * Mirrors portalTeleport with the shears cooldown when FlowState.isActive() is true: the shears
    * check must be enabled, and the player registered and not ignoring checks.
    */
   @EventHandler(
           ignoreCancelled = true,
           priority = EventPriority.HIGHEST
   )
   public void shearEntity(PlayerShearEntityEvent event) {
      long key = BASE_KEY ^ 0x14ace7c2d178L;
      long ignoreKey = key ^ 0x162301df45abL;
      boolean active = FlowState.isActive();
      Object target = this.manager.getConfigHolder(new Object[0]).getDataStore(new Object[0]);
      if (active) {
         if (!((LpxConfig) target).isShearsCheckEnabled(new Object[0])) {
            return;
         }

         target = this.manager.getRegistry().getPlayer(event.getPlayer()).orElse(null);
      }

      ProtocolPlayer p = (ProtocolPlayer) target;
      if (active && p == null) {
         return;
      }

      int comparison = p.ignoreChecks() ? 1 : 0;
      if (active) {
         if (comparison != 0) {
            return;
         }

         // Same inclusive cooldown as portals: cooldown 1000 ms and last shearing 1000 ms ago
         // gives compare 0, so the shearing is cancelled.
         comparison = Long.compare(System.currentTimeMillis() - p.getLastShears(),
                 this.manager.getConfigHolder(new Object[0]).getDataStore(new Object[0]).getShearsCooldown(new Object[0]));
      }

      // still within the cooldown
      if (comparison <= 0) {
         event.setCancelled(true);
         // A cancelled shearing returns before updateLastShears, so blocked attempts do not extend
         // the cooldown.
         if (active) {
            return;
         }
      }

      p.updateLastShears();
   }

   /**
    * Handles block breaks despite its name, overloading the respawn handler by parameter type;
    * Bukkit registers each annotated method by its event parameter. Runs at MONITOR on uncancelled
    * breaks and closes the breaker's inventory when the data store's close-inventory option is on.
    */
   @EventHandler(
           ignoreCancelled = true,
           priority = EventPriority.MONITOR
   )
   public void respawnEvent(BlockBreakEvent event) {
      boolean active = FlowState.isActive();
      Player player = event.getPlayer();
      if (!this.manager.getConfigHolder(new Object[0]).getDataStore(new Object[0]).isCloseInventoryOnBreak(new Object[0])) {
         return;
      }

      if (active) {
         // With FlowState.isActive() true, a null open-inventory view skips the close.
         if (player.getOpenInventory() == null) {
            return;
         }

         player = event.getPlayer();
      }

      player.closeInventory();
   }

   // reads bytes in a modified UTF-8 form
   private static String decodeUtf8(byte[] bytes) {
      // Bytes below 0xC0 become chars directly, 0xC0 to 0xDF start a two-byte char and 0xE0 upward
      // a three-byte char; no four-byte form is handled.
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];
      for (int index = 0; index < length; index++) {
         int value;
         if ((value = 0xff & bytes[index]) < 192) {
            chars[count++] = (char) value;
         } else if (value < 224) {
            // Two-byte form: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
            char high = (char) ((char) (value & 0x1f) << 6);
            index++;
            char result = (char) (high | (char) (bytes[index] & 0x3f));
            chars[count++] = result;
         } else if (index < length - 2) {
            // Three-byte form: 0xE2 0x82 0xAC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
            char high = (char) ((char) (value & 0xf) << 12);
            index++;
            char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
            index++;
            char result = (char) (middle | (char) (bytes[index] & 0x3f));
            chars[count++] = result;
         }
      }

      // count can be below the input length because a multi-byte sequence yields one char, so only
      // the filled prefix is used.
      return new String(chars, 0, count);
   }

   // decrypts a string constant on first use and caches it
   private static String decrypt(int id, long key) {
      try {
         // The index mixes the id with the key's low 15 bits, so a caller reaches its slot only
         // with the matching id and key pair.
         int index = id ^ (int) (key & 0x7fffL) ^ 0x13a9;
         if (DECRYPTED[index] == null) {
            Object[] cipherData;
            try {
               // A Cipher carries state between init and doFinal, so each thread gets its own set.
               Long threadId = Thread.currentThread().getId();
               cipherData = CIPHERS.get(threadId);
               if (cipherData == null) {
                  cipherData = new Object[3];
                  cipherData[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  cipherData[1] = SecretKeyFactory.getInstance("DES");
                  cipherData[2] = new IvParameterSpec(new byte[8]);
                  CIPHERS.put(threadId, cipherData);
               }
            } catch (Exception e) {
               throw new RuntimeException("", e);
            }

            // Same big-endian key layout as the static initializer, but built from the caller's
            // key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
               keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) cipherData[1]).generateSecret(spec);
            ((Cipher) cipherData[0]).init(2, secretKey, (IvParameterSpec) cipherData[2]);
            // Latin-1 turns each stored char back into the byte it stands for.
            byte[] encoded = ENCRYPTED[index].getBytes("ISO-8859-1");
            DECRYPTED[index] = decodeUtf8(((Cipher) cipherData[0]).doFinal(encoded));
         }

         return DECRYPTED[index];
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // resolves the string once, then binds the call site to the constant
   private static Object link(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      // args holds the int id and long key collected on the call site's first invocation.
      String value = decrypt(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
      // Retargets the site to a constant that ignores its int and long arguments, so later calls
      // through this site return the same string without decrypting.
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
      return value;
   }

   /**
    * Makes a site whose first target funnels (int, long) arguments into link as an Object[], with
    * lookup, site and name prepended; explicitCastArguments boxes them to match the site type.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkHandle()
                 .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception e) {
         // The failure message carries the site name and type.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                 .append(" : ").append(type.toString()).toString(), e);
      }
   }

   /**
    * Lets a checked Throwable escape undeclared; the RuntimeException return type only lets
    * callers write throw sneakyThrow(...), since it never returns.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Links cell 0 once to a site made by the bootstrap method, then invokes it with the exact
    * (int, long)String type; a LinkageError during linking is cached so every later call rethrows
    * it.
    */
   private static String permissionString(int id, long key) {
      VolatileWrapper linked = VolatileWrapper.cells.get(0);
      if (linked == null) {
         try {
            linked = VolatileWrapper.keep(0, VolatileWrapper.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = VolatileWrapper.keep(0, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw VolatileWrapper.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the bootstrap handle found by findStatic on this class with bootstrapType's
    * signature; reflective failures become the matching LinkageError through failure and are
    * cached like successes.
    */
   private static MethodHandle bootstrapHandle() {
      VolatileWrapper linked = VolatileWrapper.cells.get(1);
      if (linked == null) {
         try {
            linked = VolatileWrapper.keep(1, MethodHandles.lookup().findStatic(ProtocolListener.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = VolatileWrapper.keep(1, null, VolatileWrapper.failure(error));
         } catch (LinkageError error) {
            linked = VolatileWrapper.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same linking as permissionString but on cell 2, giving this caller its own call site.
    */
   private static String causeString(int id, long key) {
      VolatileWrapper linked = VolatileWrapper.cells.get(2);
      if (linked == null) {
         try {
            linked = VolatileWrapper.keep(2, VolatileWrapper.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = VolatileWrapper.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw VolatileWrapper.pass(thrown);
      }
   }

   /**
    * Cell 3 holds the link handle, which bootstrap asks for on every new site.
    */
   private static MethodHandle linkHandle() {
      VolatileWrapper linked = VolatileWrapper.cells.get(3);
      if (linked == null) {
         try {
            linked = VolatileWrapper.keep(3, MethodHandles.lookup().findStatic(ProtocolListener.class, "", linkType()), null);
         } catch (ReflectiveOperationException error) {
            linked = VolatileWrapper.keep(3, null, VolatileWrapper.failure(error));
         } catch (LinkageError error) {
            linked = VolatileWrapper.keep(3, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType linkType() {
      // Matches link's signature: lookup, site, name and the collected argument array.
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Holds a linked value or the LinkageError raised while linking, so a failure is remembered
    * rather than retried.
    */
   private static final class VolatileWrapper {
      /**
       * Slot 0 is the permission site, 1 the bootstrap handle, 2 the cause site and 3 the link
       * handle.
       */
      static final AtomicReferenceArray<VolatileWrapper> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      VolatileWrapper(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static VolatileWrapper keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored wrapper; a racing thread's wrapper is discarded
         // and it gets the winner's from cells.get.
         cells.compareAndSet(cell, null, new VolatileWrapper(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         }

         return this.value;
      }

      /**
       * arguments are lookup, name and type, so arguments[2] is the MethodType the site's target
       * must equal.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Requires a Lookup first and at least two parameters, then runs the bootstrap and
            // passes its result through identity on the class in arguments[2].
            if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is reused as is; otherwise the exception type picks
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         // IncompatibleClassChangeError for the rest.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }

         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if (thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }

         if (thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }

         if (thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }

         // The cause is the original cause when present, else the reflective exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same undeclared rethrow as sneakyThrow, used for failures from invokeExact.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
