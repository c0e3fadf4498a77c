package unnamed;

/**
 * Growable array of objects; data may be longer than size.
 */
final class ObjectArray {
    public Object[] data;
    public int size;

    public ObjectArray() {
        this(10);
    }

    public ObjectArray(int capacity) {
        data = new Object[capacity > 0 ? capacity : 1];
        size = 0;
    }

    public void add(Object item) {
        if (size == data.length) {
            Object[] grown = new Object[data.length * 2];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        data[size++] = item;
    }
}
