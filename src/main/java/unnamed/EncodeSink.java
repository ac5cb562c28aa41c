/*
 * What an Encoder writes to.
 */
package unnamed;

public interface EncodeSink {
}
