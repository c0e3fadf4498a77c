/*
 * Keeps ints in an array that doubles when full, with size counting the valid entries at the
 * front.
 */
package unnamed;

/**
 * Growable list of ints; data may be longer than size.
 */
final class IntList {
    public int[] data;
    public int size;

    public IntList(int capacity) {
        data = new int[capacity > 0 ? capacity : 1];
        size = 0;
    }

    public void add(int value) {
        if (size == data.length) {
            int[] grown = new int[data.length * 2];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        data[size++] = value;
    }

    public void removeAt(int index) {
        // Shifts the later entries down by one; index must lie below size.
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        size--;
    }
}
