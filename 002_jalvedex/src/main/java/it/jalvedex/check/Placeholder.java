/*
 * Declares an empty package-private class with no members or behavior.
 */
package it.jalvedex.check;

class Placeholder {
}
