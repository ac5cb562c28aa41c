/*
 * The message type whose two field numbers ProtoEncoder registers.
 */
package unnamed;

public final class MessageType {
}
