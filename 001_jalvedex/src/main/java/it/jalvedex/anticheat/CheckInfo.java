/*
 * Holds a check's name, description and enabled flag, fixed at construction; each getter ignores
 * its args array and returns the stored value.
 */
package it.jalvedex.anticheat;

class CheckInfo {
   private final String name;
   private final String description;
   private final boolean enabled;

   CheckInfo(String name, String description, boolean enabled) {
      this.name = name;
      this.description = description;
      this.enabled = enabled;
   }

   final String getName(Object[] args) {
      return this.name;
   }

   final String getDescription(Object[] args) {
      return this.description;
   }

   final boolean isEnabled(Object[] args) {
      return this.enabled;
   }
}
