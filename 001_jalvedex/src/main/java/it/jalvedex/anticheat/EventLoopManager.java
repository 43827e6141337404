/*
 * Keeps per-Netty-event-loop state: a PacketStats and a PacketHistory for each loop, plus an
 * integer id read from the loop thread's name so a loop can be found again by id. Player UUIDs are
 * tracked on, or untracked from, the stats of the loop that serves them. setRunningAndReset flips
 * the running flag, starts or stops the LagSampler, and on stop clears all four maps. The static
 * mode picks between branches, and most methods take their arguments packed by position in an
 * Object[].
 */
package it.jalvedex.anticheat;

import io.netty.channel.EventLoop;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class EventLoopManager {

    /**
     * Static, so it is shared by every instance; getMode and modeFlag read it to choose branches.
     */
    private static int mode;
    private static final long KEY = 5772535499767L;

    static {
        // Mode starts at 0, so modeFlag is 83 here and mode stays 0 at class load.
        if (modeFlag() == 0) {
            setMode(112);
        }
    }

    private final LpxPluginImpl plugin;
    private final StateHolder settings;
    private final ConcurrentMap<EventLoop, PacketStats> threadStates = new ConcurrentHashMap<>();
    private final ConcurrentMap<EventLoop, PacketHistory> viewerSets = new ConcurrentHashMap<>();
    /**
     * threadIds and loopsById are inverse maps, filled together inside getOrCreateThreadState.
     */
    private final ConcurrentMap<EventLoop, Integer> threadIds = new ConcurrentHashMap<>();
    private final ConcurrentMap<Integer, EventLoop> loopsById = new ConcurrentHashMap<>();
    private final LagSampler task;
    /**
     * Starts false and is changed only by setRunningAndReset, so the first call with true is what
     * starts the sampler.
     */
    private boolean running = false;

    public EventLoopManager(long key, LpxPluginImpl plugin, StateHolder settings) {
        key = KEY ^ key;
        int currentMode = getMode();
        this.plugin = plugin;
        this.settings = settings;
        this.task = new LagSampler(key ^ 0x781B8411E75CL, plugin.getPlugin(), this, new StatsReporter(plugin.getPlugin(), this));
        if (currentMode != 0) {
            PacketWrapper.JJ(new String[4]);
        }
    }

    /**
     * Expects args[0] as the Thread and args[1] as the EventLoop; the id is parsed only on the
     * first call for a loop, so a later call from another thread keeps the first id, and a second
     * loop yielding the same id replaces the first in loopsById.
     */
    public PacketStats getOrCreateThreadState(Object[] args) {
        Thread thread = (Thread) args[0];
        EventLoop loop = (EventLoop) args[1];
        threadIds.computeIfAbsent(loop, eventLoop -> {
            long key = KEY ^ 0x4964A2076938L ^ 0x1892DA515872L;
            int id = NumberParser.extractInt(new Object[]{thread.getName(), key});
            loopsById.put(id, eventLoop);
            return id;
        });
        return threadStates.computeIfAbsent(loop, eventLoop -> new PacketStats());
    }

    /**
     * args[0] is the key handed to each PacketStats.snapshot; the result is a new HashMap, so
     * later changes to threadStates don't show in it.
     */
    public Map<EventLoop, PacketKeys> snapshotThreadStates(Object[] args) {
        long key = (Long) args[0];
        Map<EventLoop, PacketKeys> snapshot = new HashMap<>();
        threadStates.forEach((eventLoop, stats) -> {
            long snapshotKey = KEY ^ 0x662738B2277DL ^ 0x4C1C531CEA1AL;
            PacketKeys keys = stats.snapshot(new Object[]{key, snapshotKey});
            snapshot.put(eventLoop, keys);
        });
        return snapshot;
    }

    public PacketHistory getViewerSet(Object[] args) {
        EventLoop eventLoop = (EventLoop) args[0];
        return viewerSets.computeIfAbsent(eventLoop, k -> new PacketHistory());
    }

    /**
     * Returns the live map itself, so whatever a caller puts in or removes changes this manager's
     * state.
     */
    public ConcurrentMap<EventLoop, PacketHistory> getViewerMap(Object[] args) {
        return viewerSets;
    }

    /**
     * With mode 0 this resolves id to loop to history, giving null when the id is unknown or the
     * loop has no history yet.
     */
    public PacketHistory getViewerSetById(Object[] args) {
        int id = (Integer) args[0];
        long key = (Long) args[1];
        key ^= KEY;
        int currentMode = getMode();
        EventLoop loop = loopsById.get(id);
        if (currentMode != 0) {
            return (PacketHistory) (Object) loop;
        }
        return loop == null ? null : viewerSets.get(loop);
    }

    public Integer getThreadId(Object[] args) {
        EventLoop eventLoop = (EventLoop) args[0];
        return threadIds.get(eventLoop);
    }

    public EventLoop getEventLoopById(Object[] args) {
        int id = (Integer) args[0];
        return loopsById.get(id);
    }

    /**
     * Creates the loop's state and id if absent, then adds the UUID; cancelThreadTask is the same
     * path with untrack.
     */
    public void releaseThreadTask(Object[] args) {
        UUID uuid = (UUID) args[0];
        Thread thread = (Thread) args[1];
        EventLoop loop = (EventLoop) args[2];
        getOrCreateThreadState(new Object[]{thread, loop}).track(new Object[]{uuid});
    }

    public void cancelThreadTask(Object[] args) {
        UUID uuid = (UUID) args[0];
        Thread thread = (Thread) args[1];
        EventLoop loop = (EventLoop) args[2];
        getOrCreateThreadState(new Object[]{thread, loop}).untrack(new Object[]{uuid});
    }

    public StateHolder getSettings(Object[] args) {
        return settings;
    }

    public boolean isRunning(Object[] args) {
        return running;
    }

    /**
     * Trace with mode 0 and a positive key: running false and value true sets running, starts the
     * sampler and returns; value false then stops the sampler and clears every map; repeating the
     * current value returns at once. A key of zero or below only clears loopsById.
     */
    public void setRunningAndReset(Object[] args) {
        long key = (Long) args[0];
        boolean value = (Boolean) args[1];
        key ^= KEY;
        long key1 = key ^ 0x5C26B3522AD3L;
        long key2 = key ^ 0x2E4FB502ACEBL;
        int flag = modeFlag();
        boolean active;
        if (flag != 0) {
            if (running == value) {
                return;
            }
            if (key <= 0L) {
                loopsById.clear();
                return;
            }
            running = value;
            active = value;
        } else {
            active = running;
        }
        if (key > 0L) {
            if (active) {
                this.startTask(new Object[]{key1});
                if (flag != 0) {
                    return;
                }
            }
        } else if (active) {
            return;
        }
        // stopping: halt the sampler and drop all per-loop state
        this.stopTask(new Object[]{key2});
        threadStates.clear();
        viewerSets.clear();
        threadIds.clear();
        loopsById.clear();
    }

    private void startTask(Object[] args) {
        long key = (Long) args[0];
        key ^= KEY;
        key ^= 0x40F1ED2786EEL;

        // setRunningAndReset sets running before calling here, so with mode 0 the sampler starts
        // only on that path.
        if (getMode() == 0 && !running) return;

        task.start(new Object[]{key});
    }

    private void stopTask(Object[] args) {
        long key = (Long) args[0];
        key ^= KEY;
        key ^= 0x606491A50125L;

        task.stop(new Object[]{key});
    }

    /**
     * Always passes false, so whether the maps get cleared depends on the derived key being
     * positive.
     */
    public void stop(Object[] args) {
        long key = (Long) args[0];
        key ^= KEY;
        key ^= 0x5463496DB81BL;

        this.setRunningAndReset(new Object[]{key, false});
    }

    public static void setMode(int value) {
        mode = value;
    }

    public static int getMode() {
        return mode;
    }

    public static int modeFlag() {
        return getMode() == 0 ? 83 : 0;
    }
}
