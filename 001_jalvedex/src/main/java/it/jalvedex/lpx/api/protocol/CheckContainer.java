package it.jalvedex.lpx.api.protocol;

import it.jalvedex.lpx.api.check.abstraction.Check;

import java.util.ArrayList;

/**
 * The checks of one player that run on the same kind of object, in the order they run.
 * @param <T> The type of object the checks inspect.
 */
public class CheckContainer<T> extends ArrayList<Check<T>> {
    public CheckContainer() {
    }
}
