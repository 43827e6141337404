// adventure-nbt's BinaryTagIO.Compression (not served), as TagWriter names it: only the default it passes.
package it.jalvedex.check;

enum WriteOption {
    DEFAULT
}
