/*
 * The first side of a StreamPair.
 */
package unnamed;

public class PrimaryPart {
}
