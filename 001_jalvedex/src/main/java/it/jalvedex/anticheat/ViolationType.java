package it.jalvedex.anticheat;

/**
 * Why an NBT scan was refused: the tree was too deep, or it held too many tags.
 */
public enum ViolationType {
    MAX_DEPTH_EXCEEDED,
    MAX_COUNT_EXCEEDED
}
