/*
 * The message type whose three field numbers MessageEncoder registers.
 */
package unnamed;

public final class EncodedMessage {
}
