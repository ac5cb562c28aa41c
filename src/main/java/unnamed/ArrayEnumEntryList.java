/*
 * Read-only EnumEntryList over an array of an enum's constants (as values() returns it).
 */
package unnamed;

import java.util.AbstractList;

public final class ArrayEnumEntryList<E extends Enum<E>> extends AbstractList<E> implements EnumEntryList<E> {

    private final E[] values;

    public ArrayEnumEntryList(E[] values) {
        this.values = values;
    }

    @Override
    public E get(int index) {
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }
}
