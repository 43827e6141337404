/*
 * Creates the plugin's settings, listener and filter objects from an LPXPlugin and rebuilds them
 * on reload, giving each a long key formed from the caller's key XORed with fixed masks.
 * reloadPlugin first reloads the plugin itself, then replaces the three objects through
 * initServices. When flags is non-null and k is positive, it then walks every registered check
 * list to reload each check's options, and afterwards each player's check containers to reload
 * every check. That walk is written as labelled loops with stage variables, whose branches depend
 * on ConfigSection.getFlags() and on the sign of k.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.api.LPXPlugin;
import it.jalvedex.lpx.api.check.RegisteredCheck;
import it.jalvedex.lpx.api.check.abstraction.Check;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.CheckContainer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class PluginCore2 {

    private PluginSettings2 config;
    private LpxConfig listener;
    private PluginFilter reloader;

    /**
     * Static and shared by all instances; the static initializer makes sure it is non-null.
     */
    private static String pluginKey;
    /**
     * XORed into keys twice on the way to initServices, so it cancels out there.
     */
    private static final long seed;

    /**
     * Saves the default configuration before building the services. k is XORed with seed here and
     * again at the top of initServices, so initServices works with the caller's k XOR
     * 0x6946301f4699 alone.
     */
    public PluginCore2(LPXPlugin main, long k) {
        k = seed ^ k;
        k ^= 0x6946301f4699L;
        main.saveDefaultConfig();
        initServices(new Object[]{k, main});
    }

    /**
     * Unpacks the key and the plugin from param, then derives three inputs: configSeed for
     * PluginFilter, listenerKey for LpxConfig, and packed, which is split into a 48-bit key and a
     * 16-bit char for PluginSettings2.
     */
    private void initServices(Object[] param) {
        long p = (Long) param[0];
        LPXPlugin main = (LPXPlugin) param[1];
        p = seed ^ p;
        long configSeed = p ^ 0x68431bec51d0L;
        long packed = p ^ 0x34264774b617L;
        // The high 48 bits become the key and the low 16 bits the char: packed 0x0000123456789ABC
        // gives 0x12345678 and 0x9ABC.
        long configKey = packed >>> 16;
        int configChar = (int) ((packed << 48) >>> 48);
        long listenerKey = p ^ 0x3ac7fcea8c8fL;

        // config is built first because both LpxConfig and PluginFilter take it as an argument.
        config = new PluginSettings2(main, configKey, (char) configChar);
        listener = new LpxConfig(config, listenerKey, main);
        reloader = new PluginFilter(config, main, configSeed);
    }

    /**
     * Expects param[0] to be a ProtocolGuard and param[1] a Long key. From that key it derives the
     * keys for the plugin reload, the service rebuild and the option reloads, plus two ints for
     * the per-check reloads.
     */
    public void reloadPlugin(Object[] param) {
        ProtocolGuard guard = (ProtocolGuard) param[0];
        long k = (Long) param[1];
        k = seed ^ k;
        long servicesKey = k ^ 0x3b6c4dcad5f0L;
        long packed = k ^ 0x62d0c4d9aa26L;
        // Splits packed into two 32-bit halves: 0x0000000500000007 gives bytePriority 5 and
        // byteMessage 7.
        int bytePriority = (int) (packed >>> 32);
        int byteMessage = (int) ((packed << 32) >>> 32);
        long pluginReloadKey = k ^ 0x5cebe2a27d6L;
        long optionsReloadKey = k ^ 0x761711ff21f2L;
        // The plugin reload runs before initServices, so the new settings, listener and filter are
        // built after it.
        guard.getPlugin().reload(pluginReloadKey);
        // Only whether flags is null is tested below; its contents are never read.
        int[] flags = ConfigSection.getFlags();
        initServices(new Object[]{servicesKey, guard.getPlugin()});
        // reload the options of every registered check, then the checks of every player
        Iterator checkLists = guard.getCheckManager().getChecks().values().iterator();
        checkListLoop:
        while (true) {
            Object current = null;
            int stage;
            // Stage 0 handles one registered check list. Stage 1, reached once the lists run out,
            // switches to the collection of players.
            if (checkLists.hasNext()) {
                current = checkLists.next();
                stage = 0;
            } else {
                stage = 1;
            }
            Iterator elements;
            selectLoop:
            while (true) {
                if (stage != 0) {
                    current = guard.getInjector().getPlayers().values();
                    if (k < 0L) {
                        stage = 0;
                        continue;
                    }
                    elements = ((Collection) current).iterator();
                } else {
                    List<RegisteredCheck<?>> checks = (List) current;
                    elements = checks.iterator();
                    if (flags != null) {
                        Iterator registeredIterator = elements;
                        registeredLoop:
                        while (registeredIterator.hasNext()) {
                            Object element = registeredIterator.next();
                            do {
                                RegisteredCheck<?> registered = (RegisteredCheck) element;
                                // With k not negative and flags non-null, control goes straight
                                // back to registeredLoop, so each registered check in the list has
                                // its options reloaded once.
                                registered.getOptions().reload(optionsReloadKey);
                                if (flags == null) {
                                    continue checkListLoop;
                                }
                                current = flags;
                                if (k < 0L) {
                                    stage = 0;
                                    continue selectLoop;
                                }
                                if (current != null) {
                                    continue registeredLoop;
                                }
                                element = new String[1];
                            } while (k < 0L);
                            ArgumentHandler.handle((String[]) element);
                            break;
                        }
                        if (flags == null) {
                            stage = 1;
                            continue;
                        }
                        // After the list is exhausted, the outer loop moves on to the next list.
                        continue checkListLoop;
                    }
                }
                break;
            }
            // With flags non-null and k not negative, elements here iterates over the players'
            // values.
            Iterator players = elements;
            playerReset:
            while (true) {
                Iterator active = players;
                playerLoop:
                while (active.hasNext()) {
                    ProtocolPlayer player = (ProtocolPlayer) players.next();
                    Iterator containers = player.getChecks().values().iterator();
                    containerLoop:
                    while (true) {
                        Object container = null;
                        int containerStage;
                        if (containers.hasNext()) {
                            container = containers.next();
                            containerStage = 0;
                        } else {
                            containerStage = 1;
                        }
                        containerStep:
                        while (true) {
                            if (containerStage == 0) {
                                CheckContainer<?> checkContainer = (CheckContainer) container;
                                // active is rebound to the container's iterator here; continue
                                // playerReset later points it back at players before the next
                                // player is taken.
                                active = checkContainer.iterator();
                                if (flags != null) {
                                    Iterator checks = active;
                                    while (true) {
                                        Object check = null;
                                        int checkStage;
                                        if (checks.hasNext()) {
                                            check = checks.next();
                                            checkStage = 0;
                                        } else {
                                            checkStage = 1;
                                        }
                                        while (true) {
                                            if (checkStage != 0) {
                                                // Once a container's checks are exhausted, a
                                                // non-null flags with k not negative moves on to the
                                                // next container.
                                                check = flags;
                                                if (k >= 0L) {
                                                    if (check == null) {
                                                        containerStage = 1;
                                                        continue containerStep;
                                                    }
                                                    continue containerLoop;
                                                }
                                                checkStage = 0;
                                                continue;
                                            }
                                            Check<?> playerCheck = (Check) check;
                                            // Each check receives the two ints split from packed.
                                            playerCheck.reload(bytePriority, byteMessage);
                                            if (flags == null) {
                                                continue containerLoop;
                                            }
                                            container = flags;
                                            // With k positive and flags non-null, this break goes
                                            // back to fetch the next check in the same container.
                                            if (k > 0L) {
                                                if (container == null) {
                                                    checkStage = 1;
                                                    continue;
                                                }
                                                break;
                                            }
                                            containerStage = 0;
                                            continue containerStep;
                                        }
                                    }
                                }
                                continue playerLoop;
                            }
                            // When a player's containers are exhausted, a non-null flags with k
                            // not negative restarts playerReset with the players iterator, which
                            // continues from the next player.
                            container = flags;
                            if (k >= 0L) {
                                if (container == null) {
                                    return;
                                }
                                continue playerReset;
                            }
                            containerStage = 0;
                        }
                    }
                }
                // Reached when the players iterator has no more elements, which ends the reload.
                return;
            }
        }
    }

    /**
     * param is ignored by these getters; each returns the object set by the most recent
     * initServices call.
     */
    public LpxConfig getListener(Object[] param) {
        return listener;
    }

    public PluginSettings2 getConfig(Object[] param) {
        return config;
    }

    public PluginFilter getReloader(Object[] param) {
        return reloader;
    }

    public static void setPluginKey(String pluginKey) {
        PluginCore2.pluginKey = pluginKey;
    }

    public static String getPluginKey() {
        return pluginKey;
    }

    static {
        // Runs at class load before any constructor, so the keys XORed with seed in the
        // constructor and in reloadPlugin use this value. pluginKey gets a non-null value if it is
        // still unset.
        seed = 56537259673038L;

        if (getPluginKey() == null) {
            setPluginKey("");
        }
    }
}
