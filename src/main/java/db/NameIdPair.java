/*
 * Holds a name and an id. Equality and hashing cover both fields, so equal pairs behave as one key
 * in hash-based collections, and toString prints "name:id".
 */
package db;

public class NameIdPair
{

	private String name;

	private long id;

	public NameIdPair( String name, long id )
	{
		this.name = name;
		this.id = id;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( obj == null )
		{
			return false;
		}
		if( getClass() != obj.getClass() )
		{
			return false;
		}
		NameIdPair other = (NameIdPair)obj;
		if( id != other.id )
		{
			return false;
		}
		// Two pairs with null names are equal if their ids match. A null name never equals a
		// non-null one.
		if( name == null )
		{
			if( other.name != null )
			{
				return false;
			}
		}
		else if( !name.equals( other.name ) )
		{
			return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by XOR-ing its high and low halves.
		result = prime * result + (int)(id ^ (id >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
	}

	@Override
	public String toString()
	{
		return name + ":" + id;
	}

}
