package it.jalvedex.lpx.api.check.abstraction;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import it.jalvedex.lpx.api.LPXPlugin;
import it.jalvedex.lpx.api.check.RegisteredCheck;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.CheckContainer;

import lombok.Getter;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Class that manages the creation of the checks.
 * Subclasses register the checks in the registerChecks() method.
 */
public abstract class CheckManager {
    /**
     * Shared placeholder container; it holds no checks of its own, so callers can use it where an
     * identifier has no registered checks.
     */
    public static final CheckContainer<?> EMPTY_CONTAINER = new CheckContainer<>();
    private final LPXPlugin plugin;
    @Getter
    private final Map<Object, List<RegisteredCheck<?>>> checks = Maps.newHashMap();

    protected CheckManager(LPXPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers a check in the registered checks list.
     * @param identifier A Java object that identifies the check.
     * @param checkFunction A function that instantiates a new check for a player.
     * @param checkType The type of the check.
     */
    public void register(Object identifier, CheckFunction checkFunction, CheckType checkType) {
        // Identifiers may repeat: each call appends another check to the same list, in
        // registration order, until sortByPriority reorders it.
        checks.computeIfAbsent(identifier, s -> Lists.newArrayList())
                .add(new RegisteredCheck<>(checkType, new CheckOptions(plugin, checkType), checkFunction));
    }

    /**
     * Sorts each check list by priority.
     */
    public void sortByPriority() {
        // Sorting is stable, so checks with equal priority keep their registration order; a lower
        // priority value comes first.
        checks.values().forEach(list -> list.sort(Comparator.comparingInt(c -> c.getType().getPriority())));
    }

    /**
     * Create player checks by using the registered list.
     * @param protocolPlayer Player instance to be passed through the creation of the checks.
     * @return A map of each identifier to its check container.
     */
    public Map<Object, CheckContainer<?>> createPlayerChecks(ProtocolPlayer protocolPlayer) {
        // A fresh map and fresh containers per call, so no two players share check instances.
        Map<Object, CheckContainer<?>> checkMap = Maps.newHashMap();

        this.checks.forEach((identifier, list) -> {
            CheckContainer container = new CheckContainer<>();

            for (RegisteredCheck<?> check : list) {
                // Each registered function is called once per player, and the options object
                // passed in is the one shared by every player for that check.
                container.add(check.getFunction().apply(protocolPlayer, check.getOptions()));
            }

            checkMap.put(identifier, container);
        });

        return checkMap;
    }

    /**
     * Registers every check of the current instance.
     */
    public abstract void registerChecks();

}
