/*
 * Hashtable key whose hash and equality rest on hashValue alone; selected, enabled and payload are
 * carried along but never compared.
 */
package unnamed;

public final class HashKey {
	
	public boolean selected;
	public boolean enabled;
	public int hashValue;
	public Object[] payload;

	public HashKey(int hashCode, boolean selected, boolean enabled, Object[] payload) {
		this.hashValue = hashCode;
		this.selected = selected;
		this.enabled = enabled;
		this.payload = payload;
	}

	public final int hashCode() {
		return hashValue;
	}

	public final boolean equals(Object other) {
		if (other instanceof HashKey) {
			return ((HashKey) other).hashValue == this.hashValue;
		}
		return false;
	}
}
