/*
 * Implements d82.encode so that every call throws: a null value casts sink to e82 and then throws
 * a NullPointerException, and any other value gets a ClassCastException. The static block calls
 * oo2.t on oo2.o pairings of b34.class with h24 tags 1, 2 and 3.
 */
package unnamed;

public final class MessageEncoder implements d82 {
    public static final MessageEncoder INSTANCE = new MessageEncoder();

    @Override
    public final void encode(Object value, Object sink) {
        // No value type is accepted: null fails after the context type check, anything else is rejected
        if (value == null) {
            e82 context = (e82) sink;
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        oo2.t(
            oo2.o(b34.class, new h24(1, y24.DEFAULT))
        );
        oo2.t(
            oo2.o(b34.class, new h24(2, y24.DEFAULT))
        );
        oo2.t(
            oo2.o(b34.class, new h24(3, y24.DEFAULT))
        );
    }
}
