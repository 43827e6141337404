/*
 * Orders any Comparable by its own compareTo, so a null first argument throws.
 */
package it.jalvedex.check;

import java.util.Comparator;

final class NaturalOrderComparator implements Comparator<Comparable> {
   @Override
   public int compare(Comparable first, Comparable second) {
      return first.compareTo(second);
   }

}
