/*
 * Implements Encoder.encode so that every call throws: a null value casts sink to EncodeSink and then throws
 * a NullPointerException, and any other value gets a ClassCastException. The static block calls
 * SchemaRegistry.register on SchemaRegistry.fieldFor pairings of EncodedMessage.class with FieldSpec tags 1, 2 and 3.
 */
package unnamed;

public final class MessageEncoder implements Encoder {
    public static final MessageEncoder INSTANCE = new MessageEncoder();

    @Override
    public final void encode(Object value, Object sink) {
        // No value type is accepted: null fails after the context type check, anything else is rejected
        if (value == null) {
            EncodeSink context = (EncodeSink) sink;
            throw new NullPointerException();
        }
        throw new ClassCastException();
    }

    static {
        SchemaRegistry.register(
            SchemaRegistry.fieldFor(EncodedMessage.class, new FieldSpec(1, FieldPolicy.DEFAULT))
        );
        SchemaRegistry.register(
            SchemaRegistry.fieldFor(EncodedMessage.class, new FieldSpec(2, FieldPolicy.DEFAULT))
        );
        SchemaRegistry.register(
            SchemaRegistry.fieldFor(EncodedMessage.class, new FieldSpec(3, FieldPolicy.DEFAULT))
        );
    }
}
