/*
 * Pairs a name with a serial as a map or set key: equals needs the exact NamedKey class, the same
 * serial and the same name, null included, and hashCode mixes the same two fields so equal keys
 * hash alike. toString prints name:serial.
 */
package app.db;

public class NamedKey {
	private String name;
	private long serial;

	public NamedKey(String name, long serial) {
		this.name = name;
		this.serial = serial;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true; 
		if (obj == null) return false;

		if (NamedKey.class != obj.getClass())
			return false;

		NamedKey other = (NamedKey) obj;
		if (serial != other.serial)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (serial ^ (serial >>> 32));
		result = prime * result + (name == null ? 0 : name.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return name + ":" + serial;
	}
}
