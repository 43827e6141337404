/*
 * Holds the per-connection state an anticheat keeps for one player: the packet library's user, the
 * check containers the check manager builds for it, printer data, a lazily found Bukkit player,
 * and timestamps of recent events. Incoming data is routed by key to a check container, where
 * handleChecks runs the checks in order and merges their results into allow, change or deny. Flags
 * and punishments go to the plugin's alert and punish manager, and kicks go through the plugin's
 * disconnect call. A static guard flag, cleared during class initialization, switches several
 * methods to a shorter path that skips their usual tests.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.abstraction.Check;
import it.jalvedex.lpx.api.check.abstraction.CheckManager;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.api.player.PrinterData;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.CheckContainer;
import it.jalvedex.lpx.api.protocol.ReceivedPacket;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class ProtocolPlayerImpl implements ProtocolPlayer {

    private final LpxPluginImpl lpx;
    /**
     * Built once in the constructor by the check manager; getChecks(key) selects a container from
     * it by whatever key object callers use.
     */
    private final Map<Object, CheckContainer<?>> checks;
    private final User user;
    private final PrinterData printerData;
    /**
     * Filled by getPlayer the first time Bukkit finds an online player with the user's UUID, and
     * null until then.
     */
    @Nullable
    private Player player;
    /**
     * Read only when getPlayer resolves the player, so it is not refreshed if permissions change
     * later, and stays false before that.
     */
    private boolean exemptPermission;
    /**
     * Set by kick so that a second kick returns early.
     */
    private boolean kicked;
    private boolean bedrock;
    private boolean sentPayload;
    private ReceivedPacket lastReceivedPacket;
    /**
     * These hold TimeUtil.now values written by the matching update methods and stay 0 until first
     * updated.
     */
    private long lastAlert;
    private long lastPunish;
    private long lastTeleport;
    private long lastPortalTeleport;
    private long lastShears;
    private long lastContainerInteract;
    private long packetCount;

    /**
     * Static, so one value is shared by every player instance.
     */
    private static boolean guarded;

    private static final long key;
    /**
     * Permission that exempts a player, produced once in the static block below.
     */
    private static final String bypassPermission;

    static {
        try {
            key = 17327641495353L;
            long desKey = key ^ 0xbf3adf20bc0L;
            setGuarded(false);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // Split the derived long into the 8 DES key bytes, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the higher bytes, then >>>56 keeps byte i; for i=1
                // the second-highest byte lands in keyBytes[1].
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            // The IV is fixed, so decrypting the same bytes always yields the same text.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // decode turns the plain bytes into chars, and intern makes the permission a single
            // shared string instance.
            bypassPermission = decode(cipher.doFinal(""
                    .getBytes("ISO-8859-1"))).intern();
        } catch (Throwable t) {
            // Any failure, checked crypto exceptions included, is rethrown unchanged and makes
            // class initialization fail.
            throw sneakyThrow(t);
        }
    }

    public ProtocolPlayerImpl(LpxPluginImpl lpx, long k, User user) {
        // The passed value is XORed with the class key and then a constant to form the value
        // handed to PrinterDataImpl.
        k = key ^ k;
        long k1 = k ^ 0x443703a5f3dcL;
        boolean flagged = isGuarded();
        this.exemptPermission = false;
        this.kicked = false;
        this.bedrock = false;
        this.sentPayload = false;
        this.packetCount = 0L;
        this.lpx = lpx;
        this.user = user;
        // The containers are created while the constructor runs, before printerData is assigned.
        this.checks = lpx.getCheckManager().createPlayerChecks(this);
        this.printerData = new PrinterDataImpl(lpx, k1, this);
        if (flagged) {
            PacketWrapper.JJ(new String[3]);
        }
    }

    @Override
    public Optional<Player> getPlayer() {
        boolean flagged = isGuarded();
        // On the normal path a cached player is returned without asking Bukkit again.
        if (!flagged && player != null) return Optional.of(player);

        UUID uuid = user.getUUID();
        if (!flagged && uuid == null) return Optional.empty();

        Player found = Bukkit.getPlayer(uuid);
        // Only the normal path caches the player and reads the bypass permission; with the guard
        // set nothing is stored.
        if (!flagged) {
            if (found == null) return Optional.empty();

            this.player = found;
            this.exemptPermission = found.hasPermission(bypassPermission);
        }

        return Optional.of(found);
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public String getUsername() {
        return user.getName();
    }

    @Override
    public UUID getUniqueId() {
        return user.getUUID();
    }

    @Override
    public PrinterData getPrinterData() {
        return printerData;
    }

    @Override
    public boolean isBedrock() {
        return bedrock;
    }

    @Override
    public void setBedrock(boolean b) {
        this.bedrock = b;
    }

    @Override
    public boolean hasSentPayload() {
        return sentPayload;
    }

    @Override
    public void setSentPayload(boolean b) {
        this.sentPayload = b;
    }

    public LpxPluginImpl getLpx(Object[] args) {
        return lpx;
    }

    @Override
    public Map<Object, CheckContainer<?>> getChecks() {
        return checks;
    }

    @Override
    public CheckContainer<?> getChecks(Object key) {
        // A missing key gives null; on the normal path it becomes CheckManager.EMPTY_CONTAINER so
        // callers can iterate without a null test.
        CheckContainer<?> container = checks.get(key);
        if (isUnguarded()) container = container != null ? container : CheckManager.EMPTY_CONTAINER;

        return container;
    }

    @Override
    public boolean hasAnyCheck(Object key, boolean preVia) {
        // Normal path: true if any check under the key has the requested preVia, false for none or
        // an empty container. Guarded: the first check's preVia is returned.
        boolean unguarded = isUnguarded();

        for (Check<?> it : getChecks(key)) {
            boolean checkPreVia = it.isPreVia();
            if (!unguarded) return checkPreVia;
            if (checkPreVia == preVia) return true;
        }

        return false;
    }

    @Override
    public CheckResult handleChecks(Object key, Object data) {
        // Passes preVia false, so only checks not marked preVia run.
        return this.handleChecks(key, data, false);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CheckResult handleChecks(Object key, Object data, boolean preVia) {
        // Example: matching checks return CHANGE, ALLOW, DENY; the result becomes CHANGE, stays
        // CHANGE, then DENY is returned at once. A DENY from the first matching check is returned
        // when the next matching check comes up, or by the final return if none does.
        boolean unguarded = isUnguarded();

        CheckResult result = CheckResult.ALLOW;
        for (Check it : getChecks(key)) {
            if (it.isPreVia() != preVia) continue;
            // With the guard set the loop stops at the first matching check and returns ALLOW
            // without running it.
            if (!unguarded) break;
            if (result == CheckResult.DENY) return result;
            if (result == CheckResult.ALLOW) {
                result = it.handle(data);
                continue;
            }

            // Once a check changed the packet, later checks can only deny it
            if (result == CheckResult.CHANGE && it.handle(data) == CheckResult.DENY) {
                return CheckResult.DENY;
            }
        }

        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Check<T> getCheck(Object key, CheckType type, LPX ignoredLImpl) {
        // Returns the first check of the given type, or null if none matches; the LPX argument is
        // unused. Guarded, the first check is returned whatever its type. The cast is unchecked.
        boolean unguarded = isUnguarded();

        for (Check<?> it : getChecks(key)) {
            if (!unguarded || it.getType() == type) {
                return (Check<T>) it;
            }
        }

        return null;
    }

    @Override
    public ReceivedPacket getLastReceivedPacket() {
        return lastReceivedPacket;
    }

    @Override
    public long getLastAlert() {
        return lastAlert;
    }

    @Override
    public long getLastPunish() {
        return lastPunish;
    }

    @Override
    public long getLastTeleport() {
        return lastTeleport;
    }

    @Override
    public long getLastPortalTeleport() {
        return lastPortalTeleport;
    }

    @Override
    public long getLastShears() {
        return lastShears;
    }

    @Override
    public long getLastContainerInteract() {
        return lastContainerInteract;
    }

    @Override
    public void setLastReceivedPacket(ReceivedPacket packet) {
        this.lastReceivedPacket = packet;
    }

    @Override
    public void updateLastPunish() {
        this.lastPunish = TimeUtil.now(new Object[0]);
    }

    @Override
    public void updateLastAlert() {
        this.lastAlert = TimeUtil.now(new Object[0]);
    }

    @Override
    public void updateLastTeleport() {
        this.lastTeleport = TimeUtil.now(new Object[0]);
    }

    @Override
    public void updateLastPortalTeleport() {
        this.lastPortalTeleport = TimeUtil.now(new Object[0]);
    }

    @Override
    public void updateLastShears() {
        this.lastShears = TimeUtil.now(new Object[0]);
    }

    @Override
    public void updateLastContainerInteract() {
        this.lastContainerInteract = TimeUtil.now(new Object[0]);
    }

    @Override
    public long incrementPacketCount() {
        // Pre-increment, so the first call returns 1.
        return ++packetCount;
    }

    @Override
    public long getPacketCount() {
        return packetCount;
    }

    @Override
    public void flag(Check<?> check, Object data, FlagInfo... info) {
        // A value derived from the class key goes to the manager with this player, the check and
        // the flag info; data is not forwarded.
        long k = key ^ 0x25bc4546b6bbL;
        long k1 = k ^ 0x6a579ac8236L;
        AlertPunishManager handler = lpx.getShutdownHandler(new Object[0]);
        handler.handleFlag(new Object[]{this, k1, check, info});
    }

    @Override
    public void punish(Check<?> check) {
        long k = key ^ 0x2760a8ac2b6aL;
        long k1 = k ^ 0x51acdb2074b6L;
        // The derived 64-bit value is split into its top 32 bits, the next 16 bits and the lowest
        // 16 bits, the last narrowed through short.
        int high = (int) (k1 >>> 32);
        int middle = (int) (k1 << 32 >>> 48);
        int low = (int) (k1 << 48 >>> 48);
        AlertPunishManager handler = lpx.getShutdownHandler(new Object[0]);
        handler.punish(new Object[]{high, middle, this, (int) (short) low, check});
    }

    @Override
    public void kick(String reason) {
        long k = key ^ 0x6c41f198609L;
        long k1 = k ^ 0x440bac29cf75L;
        boolean flagged = isGuarded();
        // Normal path: a player already counted as kicked, including one no longer online, is not
        // disconnected again, and kicked is set before disconnectUser runs. Guarded,
        // disconnectUser runs on every call.
        if (!flagged) {
            if (this.isKicked()) return;

            this.kicked = true;
        }

        lpx.disconnectUser(new Object[]{this, reason, k1});
    }

    @Override
    public boolean isKicked() {
        if (isGuarded()) return kicked;
        if (kicked) return true;

        // A failed Bukkit lookup counts as kicked, so an offline player reads as kicked even if
        // kick was never called.
        return !getPlayer().isPresent();
    }

    @Override
    public boolean ignoreChecks() {
        // Guarded, only the bedrock flag decides.
        if (!isUnguarded()) return bedrock;
        if (bedrock) return true;

        // The exempt permission counts only when the config enables it, and its value is the one
        // cached by getPlayer.
        if (!lpx.getConfigHolder(new Object[0]).getDataStore(new Object[0]).isExemptPermissionEnabled(new Object[0])) {
            return false;
        }

        return hasExemptPermission();
    }

    @Override
    public boolean hasExemptPermission() {
        return exemptPermission;
    }

    /**
     * Public and static, so a change affects every player instance at once.
     */
    public static void setGuarded(boolean value) {
        guarded = value;
    }

    public static boolean isGuarded() {
        return guarded;
    }

    public static boolean isUnguarded() {
        return !isGuarded();
    }

    // Decodes modified UTF-8 style bytes (1 to 3 bytes per char) into a string
    private static String decode(byte[] bytes) {
        // A byte below 192 becomes one char, 192 to 223 takes one following byte, and 224 or more
        // takes two only while two bytes remain, else it is dropped. Example: C3 A9 gives
        // (3<<6)|0x29 = 0xE9.
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            int value = 0xff & bytes[index];
            if (value < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char c = (char) ((char) (value & 0x1f) << 6);
                index++;
                chars[count++] = (char) (c | (char) (bytes[index] & 0x3f));
            } else if (index < length - 2) {
                char c = (char) ((char) (value & 0xf) << 12);
                index++;
                c = (char) (c | (char) (bytes[index] & 0x3f) << 6);
                index++;
                chars[count++] = (char) (c | (char) (bytes[index] & 0x3f));
            }
        }
        // chars is sized to the byte count, the most chars possible; only the first count are
        // used.
        return new String(chars, 0, count);
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked exception passes through
     * undeclared; the RuntimeException return is never produced.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
