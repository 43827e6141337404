// The hover-event value mode of the JSON options (JSONOptions.HoverEventValueMode upstream, not served), as Options
// names it.
package it.jalvedex.check;

public enum OptionMode {
    LEGACY_ONLY,
    MODERN_ONLY,
    BOTH
}
