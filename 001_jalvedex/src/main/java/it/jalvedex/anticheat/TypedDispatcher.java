/*
 * Pairs a Class with a Consumer. dispatch casts args[0] to T without checking, so a wrong type
 * fails only inside the consumer; getType ignores its argument.
 */
package it.jalvedex.anticheat;

import java.util.function.Consumer;

public class TypedDispatcher<T> {
    private final Class<T> type;
    private final Consumer<T> consumer;

    public TypedDispatcher(Class<T> type, Consumer<T> consumer) {
        this.type = type;
        this.consumer = consumer;
    }

    @SuppressWarnings("unchecked")
    public void dispatch(Object[] args) {
        consumer.accept((T) args[0]);
    }

    public Class<?> getType(Object[] args) {
        return type;
    }
}
