// The packet library's filter mask type (FilterMaskType), as FilterMask names its three kinds.
package it.jalvedex.check;

public enum FilterType {
    PASS_THROUGH,
    FULLY_FILTERED,
    PARTIALLY_FILTERED
}
