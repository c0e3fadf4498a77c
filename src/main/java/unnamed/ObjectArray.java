/*
 * Keeps objects in an array that doubles when full, with count counting the valid entries at the
 * front.
 */
package unnamed;

/**
 * Growable array of objects; data may be longer than count.
 */
final class ObjectArray {
    public Object[] data;
    public int count;

    public ObjectArray() {
        this(10);
    }

    public ObjectArray(int capacity) {
        // A capacity of zero or less becomes one, so doubling always grows the array.
        data = new Object[capacity > 0 ? capacity : 1];
        count = 0;
    }

    public void add(Object item) {
        if (count == data.length) {
            Object[] grown = new Object[data.length * 2];
            System.arraycopy(data, 0, grown, 0, count);
            data = grown;
        }
        data[count++] = item;
    }
}
