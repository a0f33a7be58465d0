/*
 * Offers three static ordering helpers on a class that extends BaseComparisons. Each passes its
 * arguments unchanged to the ComparisonFunctions method of the same name and returns that result.
 */
package ordering;

import d9.l_2;

import java.util.Comparator;

public final class Comparators extends BaseComparisons {
  public static Comparator compound(l_2... keyExtractors) {
    return ComparisonFunctions.compound(keyExtractors);
  }

  public static int compareValues(Comparable first, Comparable second) {
    return ComparisonFunctions.compareValues(first, second);
  }

  public static Comparator naturalOrder() {
    return ComparisonFunctions.naturalOrder();
  }
}
