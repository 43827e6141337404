// The packet library's attribute modifier operation (PropertyModifier.Operation), as Transaction holds it: it only
// keeps it.
package it.jalvedex.check;

public enum Kind {
}
