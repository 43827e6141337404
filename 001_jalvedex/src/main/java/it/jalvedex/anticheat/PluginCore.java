/*
 * Builds and holds the plugin's shared components. initialize takes the plugin and a long key in
 * an argument array, XORs the key with a fixed seed, and splits it into separate keys for the
 * string holder, config store, access filter and settings. reload reloads the config, rebuilds
 * these components through initialize, reloads every check's options and every player's check
 * containers, then runs the shutdown handler.
 */
package it.jalvedex.anticheat;

import it.jalvedex.check.ConfigSection;
import it.jalvedex.check.LpxConfig;
import it.jalvedex.lpx.api.LPXPlugin;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

public class PluginCore {

    private EncryptedStringHolder holder;
    private LpxConfig dataStore;
    private Settings controller;
    private AccessFilter packetHandler;

    private static boolean disabled;

    private static final long seed = 5267590864134L;


    static {
        if(isDisabled()) setDisabled(true);
    }

    public PluginCore(LPXPlugin plugin) {
        plugin.saveDefaultConfig();
    }

    /**
     * args[0] must be an LPXPlugin and args[1] a Long, or the casts throw ClassCastException.
     */
    public void initialize(Object[] args) {
        LPXPlugin plugin=(LPXPlugin)args[0];
        long _seed=((Long)args[1]).longValue();
        
        
        _seed=_seed^seed;
        
        // the caller's key is split into the keys each component is built with
        long _holderSeed=_seed^0x47221dcd57f8L;
        long _packetSeed=_seed^0x6e2b9bc7abaL;
        // The packet key is cut into three fields: the top 16 bits, the next 16, and the low 32.
        // For example, 0x0001000200000003 gives 1, 2 and 3.
        short _pingMax=(short)(_packetSeed>>>48);
        short _pingHigh=(short)((_packetSeed<<16)>>>48);
        int _pingDiff=(int)((_packetSeed<<32)>>>32);
        long _dataSeed=_seed^0x42218f537f07L;
        // The data key is cut the same way: the high 32 bits, then bits 16 to 31, then the low 16.
        int _dataIV=(int)(_dataSeed>>>32);
        short _dataOffset=(short)((_dataSeed<<32)>>>48);
        short _dataETag=(short)((_dataSeed<<48)>>>48);
        long _ctrlSeed=_seed^0x78f6b62a9e30L;
        String _signature=ConfigSection.getMarker();
        // The holder is built first because the store, filter and settings all receive it.
        holder=new EncryptedStringHolder(plugin,_holderSeed);
        
        dataStore=new LpxConfig(_dataIV,holder,_dataOffset,plugin,_dataETag);
    
    try{
        packetHandler=new AccessFilter(_pingMax,_pingHigh,holder,_pingDiff,plugin);
        
        controller=new Settings(_ctrlSeed,holder,plugin);
            if(PacketWrapper.TY()==null)
                ConfigSection.setMarker("n4vQfb");
    }catch(RuntimeException error$){ throw passThrough(error$); }
    }

    public void reload(Object[] args) {
        LpxPluginImpl impl=(LpxPluginImpl)args[0];long key=((Long)args[1]).longValue();
        
        key^=seed;

        long shutdownKey=key ^ 0x67365e1254d3l, initKey=key ^ 0x6ce6590e0461l;
        // The config is reloaded before initialize runs, so the rebuilt components read the new
        // values.
        impl.getPlugin().reload();
        String _signature=ConfigSection.getMarker();

        initialize(new Object[]{impl.getPlugin(),initKey});

        impl.getCheckManager().getChecks().values().forEach(checks -> {

            checks.forEach(registeredCheck -> {
                registeredCheck.getOptions().reload();
            });

        });

        impl.getRegistry().getPlayers().values().forEach(player -> {

            player.getChecks().values().forEach(containerList ->{
                containerList.forEach(container ->{
                    container.reload();
                });

            });



        });

        // The shutdown handler runs last, after every check is reloaded, with its own derived key.
        impl.getShutdownHandler(new Object[0]).execute(new Object[]{shutdownKey});
    }


    
    /**
     * The getters ignore args and return null until initialize has run.
     */
    public LpxConfig getDataStore(Object[] args) {
        return dataStore;
    }

    
    public EncryptedStringHolder getMessages(Object[] args) {
        return holder;
    }

    
    public AccessFilter getPacketHandler(Object[] args) {
        return packetHandler;
    }

    
    public Settings getSettings(Object[] args) {
        return controller;
    }

    /**
     * Returns its argument unchanged, so callers can write throw passThrough(e).
     */
    private static RuntimeException passThrough(RuntimeException error) {
    return error;
}
    public static boolean isEnabled() {
        boolean enabled=!isDisabled();
        try
        {
            return enabled;

        }catch(RuntimeException error$){ throw passThrough(error$); }
    }

    public static void setDisabled(boolean disabled) {
        PluginCore.disabled = disabled;
    }
    public static boolean isDisabled() {
        return disabled;
    }
}
