/*
 * Builds messages from a prefix, a number, a middle text and a second number.
 */
package unnamed;

public final class Messages {

    private Messages() {
    }

    public static String format(int index, int length, String prefix, String middle) {
        return prefix + index + middle + length;
    }
}
