// The packet library's enchantment builder (Enchantment.Builder), as Enchantment.builder() returns it: nothing
// calls it further.
package it.jalvedex.check;

public class LevelBuilder {
}
