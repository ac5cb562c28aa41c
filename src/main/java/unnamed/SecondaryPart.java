/*
 * The second side of a StreamPair.
 */
package unnamed;

public class SecondaryPart {
}
