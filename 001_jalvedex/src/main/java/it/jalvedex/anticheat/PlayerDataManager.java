/*
 * Tracks the current InventoryMenu and ConfigProvider for each Bukkit player in two HashMaps. It
 * picks an InventoryFiller for an inventory type by asking fillers whether they accept it: extra
 * fillers added through addProviders are searched first, and the two built-in fillers only when
 * InventoryMenu.getStage() is non-zero. Map writes and the lookup of players by menu take effect
 * only while InventoryMenu.stageCode() is zero. registerListeners hooks a ProviderRegistrar, given
 * this manager, into the plugin's events.
 */
package it.jalvedex.anticheat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerDataManager {
	final JavaPlugin plugin;
	private final PluginManager pluginManager;
	final Map<Player, InventoryMenu> playerStates;
	final Map<Player, ConfigProvider> playerSessions;
	private final List<InventoryFiller> checkProviders;
	private final List<InventoryFiller> extraProviders;
	private static final long key = 42849241409170L;

	public PlayerDataManager(JavaPlugin plugin) {
		this.plugin = plugin;
		pluginManager = Bukkit.getPluginManager();
		playerStates = new HashMap<>();
		playerSessions = new HashMap<>();
		// Fixed-size list; further fillers go into extraProviders instead.
		checkProviders = Arrays
				.asList(new InventoryFactory(), new InventoryMenuOpener());
		extraProviders = new ArrayList<>();
	}

	public void registerListeners(Object[] oo) {
		pluginManager.registerEvents(new ProviderRegistrar(this), plugin);
	}

	public Optional<InventoryFiller> findProviderFor(Object[] oo) {
		long _key = (long) oo[0];
		InventoryType type = (InventoryType) oo[1];

		_key ^= key;

		int stage = InventoryMenu.getStage();

		Optional<InventoryFiller> filler =
			extraProviders
				.stream()
				.filter(f -> f.isFull(new Object[] {PlayerDataManager.key ^ 0x3809a3b093aeL ^ 0x3f044b458b39L, type}))
				.findAny();

		// Example: stage 0 with no matching extra filler returns an empty Optional; stage 1 falls
		// back to the built-in fillers.
		if (stage != 0 && !filler.isPresent()) {
			filler = 
				checkProviders
					.stream()
					.filter(f -> f.isFull(new Object[] {PlayerDataManager.key ^ 0x335862ae4e54L ^ 0x34558a5b56c3L, type}))
					.findAny();
		}

		return filler;
	}

	public void addProviders(Object...oo) {
		InventoryFiller[] args = (InventoryFiller[]) oo[0];
		// Appends in argument order and keeps duplicates; oo[0] must be an InventoryFiller[] or
		// the cast throws.
		this.extraProviders.addAll(Arrays.asList(args));
	}

	public List findPlayersByState(Object[] oo) {
		InventoryMenu menu = (InventoryMenu) oo[0];

		List<Player> players = new ArrayList<>();

		playerStates.forEach((player, state) -> {
			long key = PlayerDataManager.key ^ 0x1dd1a94242c8L;

			int stage = InventoryMenu.stageCode();

			// Uses equals, so every player whose stored menu equals the given one is collected; a
			// non-zero stage yields an empty list.
			if (menu.equals(state) && stage == 0) {
				players.add(player);
			}
		});
		
		return players;
	}

	public Optional getState(Object[] oo) {
		Player player = (Player) oo[0];

		return Optional.ofNullable(playerStates.get(player));
	}

	protected void setState(Object[] oo) {
		Player player = (Player) oo[0];
		InventoryMenu menu = (InventoryMenu) oo[1];
		long _key = (long) oo[2];

		_key ^= key;

		int stage = InventoryMenu.stageCode();

		// A null menu removes the entry instead of storing null, so getState then returns an empty
		// Optional; a non-zero stage leaves the map unchanged.
		if (stage == 0 && menu == null) {
			playerStates.remove(player);
		} else if (stage == 0) {
			playerStates.put(player, menu);
		}
	}

	public Optional getSession(Object[] oo) {
		Player player = (Player) oo[0];

		return Optional.ofNullable(playerSessions.get(player));
	}

	protected void setSession(Object[] oo) {
		Player player = (Player) oo[0];
		long _key = (long) oo[1];
		ConfigProvider session = (ConfigProvider) oo[2];

		_key ^= key;

		int stage = InventoryMenu.stageCode();

		// Same rule as setState: null removes, otherwise the session replaces any earlier one.
		if (stage == 0 && session == null) {
			playerSessions.remove(player);
		} else if (stage == 0) {
			playerSessions.put(player, session);
		}
	}
}
