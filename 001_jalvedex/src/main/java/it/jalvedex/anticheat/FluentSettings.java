/*
 * Declares a chainable settings contract: the with- methods return FluentSettings so calls can be
 * chained, and the rest read a count, a rank, flags or an optional lookup, all taking an Object[].
 */
package it.jalvedex.anticheat;

import java.util.Optional;

public interface FluentSettings {

    Optional findOptional(Object[] args);

    FluentSettings withSource(Object[] args);

    FluentSettings withHandler(Object[] args);

    FluentSettings withValue(Object[] args);

    FluentSettings withFilter(Object[] args);

    FluentSettings withAlias(Object[] args);

    int getCount(Object[] args);

    FluentSettings withPriority(Object[] args);

    int getRank(Object[] args);

    FluentSettings withTimeout(Object[] args);

    boolean isEnabled(Object[] args);

    boolean isVisible(Object[] args);

    boolean isEditable(Object[] args);

    FluentSettings withQuery(Object[] args);
}
