/*
 * Signals a lone surrogate char, with a message built by Messages.format from the index and the
 * length.
 */
package unnamed;

/**
 * A {@linkplain Character#isSurrogate surrogate}
 * {@code char} value was found unpaired.
 */
public final class UnpairedSurrogateException extends IllegalArgumentException {
    public UnpairedSurrogateException(int index, int length) {
        super(Messages.format(index, length, "Unpaired surrogate at index ", " of "));
    }

}
