/*
 * Holds seven separate raw-typed hash maps per instance and hands each out through its own getter.
 * Each getter ignores its argument array and returns the same live map every time, so callers
 * share and mutate one map; the constructor's id is not used.
 */
package it.jalvedex.anticheat;

import com.google.common.collect.Maps;

import java.util.Map;

public class MapRegistry {

    private final Map defaultMap = Maps.newHashMap();
    private final Map extraMap = Maps.newHashMap();
    private final Map cacheMap = Maps.newHashMap();
    private final Map pendingMap = Maps.newHashMap();
    private final Map windowMap = Maps.newHashMap();
    private final Map keyMap = Maps.newHashMap();
    private final Map dataMap = Maps.newHashMap();

    public MapRegistry(long id) {
    }

    public Map getDefaultMap(Object[] args) {
        return defaultMap;
    }

    public Map getExtraMap(Object[] args) {
        return extraMap;
    }

    public Map getCacheMap(Object[] args) {
        return cacheMap;
    }

    public Map getPendingMap(Object[] args) {
        return pendingMap;
    }

    public Map getWindowMap(Object[] args) {
        return windowMap;
    }

    public Map getKeyMap(Object[] args) {
        return keyMap;
    }

    public Map getDataMap(Object[] args) {
        return dataMap;
    }
}
