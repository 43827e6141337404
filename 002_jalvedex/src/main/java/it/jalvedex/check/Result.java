// adventure-nbt's ListBinaryTag (not served): what TypedBuilder builds.
package it.jalvedex.check;

interface Result extends Tag2 {
}
