package app.json;

import app.json2.LazyNumber;
import app.json2.Preconditions;

import java.math.BigInteger;

/**
 * A class representing a primitive value in Json. A primitive can either be a String, a primitive or a 
 * primitive wrapper type.
 */
public final class PrimitiveValue extends JsonElement {
	/**
	 * Matched with isAssignableFrom against the runtime class of a value, so a boxed value matches
	 * its wrapper entry.
	 */
	private static final Class<?>[] PRIMITIVE_TYPES = { 
		int.class, long.class, short.class, float.class, double.class, 
		byte.class, boolean.class, char.class, Integer.class, Long.class,
		Short.class, Float.class, Double.class, Byte.class, Boolean.class, Character.class };

	/**
	 * Holds only a String, Boolean or Number, because setValue admits nothing else and turns a
	 * Character into a String.
	 */
	private Object value;

	/**
	 * Create a primitive containing a Boolean param
	 * @param bool - param value
	 */
	public PrimitiveValue(Boolean bool) {
		setValue(bool);
	}

	/**
	 * Create a primitive containing a Number param
	 * @param number - param value
	 */
	public PrimitiveValue(Number number) {
		setValue(number);
	}

	/**
	 * Create a primitive containing a String param
	 * @param string - param value
	 */
	public PrimitiveValue(String string) {
		setValue(string);
	}

	/**
	 * Accepts any type setValue admits; a null argument reaches isPrimitiveType and throws
	 * NullPointerException there.
	 */
	PrimitiveValue(Object primitive) {
		setValue(primitive);
	}

	/*
	 * Returns true if this primitive holds an integral number type
	 */
	private static boolean isIntegral(PrimitiveValue primitive) {
		if (primitive.value instanceof Number) {
			Number num = (Number) primitive.value;
			// BigDecimal, Float and Double are not integral here, so equals compares them as
			// doubles.
			return num instanceof BigInteger || num instanceof Long || num
					instanceof Integer || num instanceof Short
					|| num instanceof Byte;
		}
		return false;
	}

	/*
	 * Returns true if the passed object is a String, a primitive type or any of its
	 * wrapper classes
	 */
	private static boolean isPrimitiveType(Object source) {
		if (source instanceof String) {
			return true;
		}
		Class<?> classOfSrc = source.getClass();

		for (Class<?> standardPrimitive : PRIMITIVE_TYPES) {
			if (standardPrimitive.isAssignableFrom(classOfSrc)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String getAsString() {
		if (isNumber()) {
			return getAsNumber().toString();
		} else if (isBoolean()) {
			return getBooleanObject().toString();
		} else {
			// Neither number nor boolean leaves only a String.
			return (String) value;
		}
	}	

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		PrimitiveValue other = (PrimitiveValue) obj;
		if (value == null) {
			return other.value == null;
		}
		// Integral values of different wrapper types compare by long value, so Integer 1 equals
		// Long 1.
		if (isIntegral(this) && isIntegral(other)) {
			return getAsNumber().longValue() == other.getAsNumber().longValue();
		}
		// Mixed or floating values compare as doubles, so Integer 1 equals Double 1.0.
		if (value instanceof Number && other.value instanceof Number) {
			double a = getAsNumber().doubleValue();
			double b = other.getAsNumber().doubleValue();
			// two NaN values count as equal
			return (a == b) || (Double.isNaN(a) && Double.isNaN(b));
		}
		return value.equals(other.value);
	}

	@Override
	public int hashCode() {
		if (value == null) {
			return 31;
		}
		long hashCode;
		if (isIntegral(this)) {
			long value = getAsNumber().longValue();
			hashCode = value;
		} else if (value instanceof Number) {
			// doubleToLongBits maps every NaN to one bit pattern, so the NaNs that equals treats
			// as equal also hash alike.
			hashCode = Double.doubleToLongBits(getAsNumber().doubleValue());
		} else {
			return value.hashCode();
		}
		// Folds the 64-bit value into 32 bits the same way Long.hashCode does.
		return (int) (hashCode ^ (hashCode >>> 32));
	}	
	
	public boolean getAsBoolean() {
		if (isBoolean()) {
			return getBooleanObject();
		}
		// Text other than "true", ignoring case, gives false.
		return Boolean.parseBoolean(getAsString());
	}

	Boolean getBooleanObject() {
		return (Boolean) value;
	}

	public double getAsDouble() {
		return isNumber() ? getAsNumber().doubleValue() : Double.parseDouble(getAsString());
	}

	public int getAsInt() {
		// String values go through Integer.parseInt, which throws NumberFormatException on text
		// such as "1.5".
		return isNumber() ? getAsNumber().intValue() : Integer.parseInt(getAsString());
	}

	public long getAsLong() {
		return isNumber() ? getAsNumber().longValue() : Long.parseLong(getAsString());
	}

	public Number getAsNumber() {
		// Wrapping a String in LazyNumber lets numeric text be read as a Number.
		return value instanceof String ? new LazyNumber((String) value) : (Number) value;
	}

	public boolean isBoolean() {
		return value instanceof Boolean;
	}

	public boolean isNumber() {
		return value instanceof Number;
	}

	public boolean isString() {
		return value instanceof String;
	}

	void setValue(Object primitive) {
		if (primitive instanceof Character) {
			// convert characters to strings since in JSON, characters are
			// represented as a single character string
			char c = ((Character) primitive).charValue();
			value = String.valueOf(c);
		} else {
			// Any other type fails the check.
			Preconditions.checkArgument(primitive instanceof Number|| isPrimitiveType(primitive));
			value = primitive;
		}
	}

}
