package unnamed;

/**
 * Hashtable key for a frame row, compared by value so that one instance can be reused as a probe.
 */
final class LookupKey {
    public int key;

    public LookupKey() {
    }

    public LookupKey(int key) {
        this.key = key;
    }

    /**
     * hashCode and equals use only key. key must not change while the instance is stored in a
     * table, or the entry can no longer be found.
     */
    public int hashCode() {
        return key;
    }

    public boolean equals(Object other) {
        return other instanceof LookupKey && ((LookupKey) other).key == key;
    }
}
