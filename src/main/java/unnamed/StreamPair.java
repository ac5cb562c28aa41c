/*
 * Immutable pair holding one PrimaryPart and one SecondaryPart, set once in the constructor.
 */
package unnamed;

public final class StreamPair {

   public final PrimaryPart first;
   public final SecondaryPart second;

   public StreamPair(PrimaryPart left, SecondaryPart right) {
      this.first = left;
      this.second = right;
   }
}
