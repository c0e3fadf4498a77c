/*
 * Mutable holder that pairs an object with an int count; the no-argument form starts empty.
 */
package unnamed;

public final class Pair {
    public Object value;
    public int count;

    public Pair(Object value, int count) {
        this.count = count;
        this.value = value;
    }

    public Pair() {
        this.count = 0;
        this.value = null;
    }
}
