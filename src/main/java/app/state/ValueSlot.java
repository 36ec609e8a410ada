/*
 * Contract for a slot holding values of E: read, replace, add, remove.
 */
package app.state;

public interface ValueSlot<E> {


	E getValue();

	void setValue(E values);

	void addValue(E value);
	
	void removeValue(E value);
	
	

}
