package sedi.tinytinarytormatter;

import java.util.Arrays;

/**
 * An array read by TinyFormatter without a target class: its elements in decoded form (see
 * BinaryObject). TinyFormatter.Deserialize(BinaryArray, Class) turns it into a typed array.
 */
public final class BinaryArray {
    final Object[] items;

    BinaryArray(Object[] items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "BinaryArray" + Arrays.toString(items);
    }
}
