/*
 * Immutable record tying a check type to its options and the function that runs it; the three
 * fields are set once in the constructor and only read through getters.
 */
package it.jalvedex.lpx.api.check;

import it.jalvedex.lpx.api.check.abstraction.CheckFunction;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.api.check.options.CheckOptions;

public class RegisteredCheck<T> {
    private final CheckType type;
    private final CheckOptions options;
    private final CheckFunction function;

    public RegisteredCheck(CheckType type, CheckOptions options, CheckFunction function) {
        this.type = type;
        this.options = options;
        this.function = function;
    }

    public CheckType getType() {
        return type;
    }

    public CheckOptions getOptions() {
        return options;
    }

    public CheckFunction getFunction() {
        return function;
    }
}
