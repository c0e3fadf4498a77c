/*
 * Keeps objects in an ObjectArray in the order they were added. It serves both as a FIFO queue,
 * where remove takes the first item and shifts the rest down, and as a ring read by next, which
 * walks a head index round the items. get reads by index modulo the count, and remove keeps head
 * on the same item after the shift.
 */
package unnamed;

/*
 * 对象队列，支持队首出队和循环取值
 */
public final class ObjectQueue {
    /**
     * Index of the item that next() returns; clear resets it to 0.
     */
    private int head;
    ObjectArray items = new ObjectArray();

    public ObjectQueue(int capacity) {
        items = null;
        items = new ObjectArray(capacity);

    }

    public ObjectQueue() {
        this(10);
    }

    /**
     * Adds to the ObjectArray made by the field initializer rather than one of a given capacity.
     */
    public ObjectQueue(Object[] array) {
        for (int i = 0; i < array.length; ++i) {
            items.add(array[i]);
        }
    }

    public final void add(Object item) {
        items.add(item);
    }

    public final Object remove() {
        if (items == null)
            return null;
        // E.g. [a,b,c] with head 2 becomes [b,c] with head 1, which still points at c.
        if (items.count > 0) {
            Object item = items.data[0];
            // 移除队首元素，其余元素前移
            System.arraycopy(items.data, 1, items.data, 0, items.count - 1);
            items.data[--items.count] = null;
            // the cycle's next item moved down one place with the rest
            if (head > 0) {
                --head;
            }
            return item;
        }
        return null;
    }

    public final Object peek() {
        if (items == null)
            return null;
        if (items.count > 0) {
            return items.data[0];
        }
        return null;
    }

    /**
     * Wraps the index by count, e.g. index 7 with count 5 gives slot 2; throws when the queue is empty.
     */
    public final Object get(int index) {
        return items.data[index % items.count];
    }

    public final void clear() {
        // Nulls the references so removed items can be collected, then resets the count and head.
        for (int i = 0; i < items.count; ++i) {
            items.data[i] = null;
        }
        items.count = 0;
        head = 0;
    }

    public final Object next() {
        // Returns the item at head and advances head modulo the count: with 3 items, head 2
        // returns the third item and wraps to 0. With no items the modulo divides by zero and
        // throws ArithmeticException.
        Object item = items.data[head];
        ++head;
        head %= items.count;
        if (head > items.count - 1) {
            head = 0;
        }
        return item;
    }
}
