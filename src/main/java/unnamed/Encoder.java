/*
 * Writes a value to a sink (an EncodeSink).
 */
package unnamed;

public interface Encoder {
    void encode(Object value, Object sink);
}
