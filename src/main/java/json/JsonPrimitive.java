package json;

import java.math.BigInteger;
import jsoninternal.LazilyParsedNumber;
import jsoninternal.Preconditions;

public final class JsonPrimitive extends JsonElement {
	/**
	 * Types accepted by isPrimitiveOrString, matched with isAssignableFrom; booleans and
	 * characters are included despite the name.
	 */
	private static final Class<?>[] NUMBER_CLASSES = {
			int.class, long.class, short.class, float.class, double.class, byte.class,
			boolean.class, char.class, Integer.class, Long.class, Short.class,
			Float.class, Double.class, Byte.class, Boolean.class, Character.class
	};

	private Object value;

	/**
	 * Create a primitive containing a boolean value.
	 *
	 * @param bool the value to create the primitive with.
	 */
	public JsonPrimitive(Boolean bool) {
		setValue(bool);
	}

	/**
	 * Integral means BigInteger, Long, Integer, Short or Byte; a String value is never integral,
	 * even if it holds digits.
	 */
	private static boolean isIntegral(JsonPrimitive primitive) {
		if (primitive.value instanceof Number) {
			Number number = (Number) primitive.value;
			return number instanceof BigInteger || number instanceof Long || number instanceof Integer
					|| number instanceof Short || number instanceof Byte;
		}
		return false;
	}

	@SuppressWarnings("rawtypes")
	private static boolean isPrimitiveOrString(Object target) {
		if (target instanceof String) {
			return true;
		}

		Class<?> classOfPrimitive = target.getClass();
		for (Class standardPrimitive : NUMBER_CLASSES) {
			if (standardPrimitive.isAssignableFrom(classOfPrimitive)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Create a primitive containing a String value.
	 *
	 * @param string the value to create the primitive with.
	 */
	public JsonPrimitive(String string) {
		setValue(string);
	}

	JsonPrimitive(Object primitive) {
		setValue(primitive);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		JsonPrimitive other = (JsonPrimitive) obj;
		if (value == null) {
			return other.value == null;
		}
		// Integral values compare by long value, so Integer 1 equals Long 1.
		if (isIntegral(this) && isIntegral(other)) {
			return getAsNumber().longValue() == other.getAsNumber().longValue();
		}
		// Any other pair of numbers compares as doubles, so Integer 1 equals Double 1.0.
		if (value instanceof Number && other.value instanceof Number) {
			double a = getAsNumber().doubleValue();
			// Two NaN values are treated as equal here, unlike with ==.
			double b = other.getAsNumber().doubleValue();
			return a == b || (Double.isNaN(a) && Double.isNaN(b));
		}
		// Strings and booleans use their own equals, so the String "1" never equals the number 1.
		return value.equals(other.value);
	}

	@Override
	public String getAsString() {
		if (isNumber()) {
			return getAsNumber().toString();
		} else if (isBoolean()) {
			return getAsBooleanWrapper().toString();
		} else {
			return (String) value;
		}
	}


	@Override
	public int hashCode() {
		if (value == null) {
			return 31;
		}
		long value;
		// Integral values hash by their long value, so Integer 5 and Long 5 both hash to 5,
		// matching equals.
		if (isIntegral(this)) {
			value = getAsNumber().longValue();
		} else if (this.value instanceof Number) {
			value = Double.doubleToLongBits(getAsNumber().doubleValue());
		} else {
			return this.value.hashCode();
		}
		// Folds the 64 bits into 32 by xoring the high and low halves.
		return (int) (value ^ (value >>> 32));
	}

	/**
	 * convenience method to get this element as a boolean value.
	 *
	 * @return get this element as a primitive boolean value.
	 */
	public boolean getAsBoolean() {
		if (isBoolean()) {
			return getAsBooleanWrapper();
		} else {
			// Any non-boolean value yields true only for the string "true" in any case; a number
			// yields false.
			return Boolean.parseBoolean(getAsString());
		}
	}

	Boolean getAsBooleanWrapper() {
		return (Boolean) value;
	}

	/**
	 * convenience method to get this element as a double.
	 *
	 * @return get this element as a primitive double.
	 */
	public double getAsDouble() {
		// A String value is parsed here and throws NumberFormatException if it is not numeric.
		return isNumber() ? getAsNumber().doubleValue() : Double.parseDouble(getAsString());
	}

	/**
	 * convenience method to get this element as an integer.
	 *
	 * @return get this element as a primitive integer.
	 */
	public int getAsInt() {
		return isNumber() ? getAsNumber().intValue() : Integer.parseInt(getAsString());
	}


	/**
	 * convenience method to get this element as a long.
	 *
	 * @return get this element as a primitive long.
	 */
	public long getAsLong() {
		return isNumber() ? getAsNumber().longValue() : Long.parseLong(getAsString());
	}

	/**
	 * check whether this primitive contains a boolean value.
	 *
	 * @return true if this primitive contains a boolean value, false otherwise.
	 */
	public boolean isBoolean() {
		return value instanceof Boolean;
	}

	/**
	 * check whether this primitive contains a Number.
	 *
	 * @return true if this primitive contains a Number, false otherwise.
	 */
	public boolean isNumber() {
		return value instanceof Number;
	}

	/**
	 * check whether this primitive contains a String.
	 *
	 * @return true if this primitive contains a String, false otherwise.
	 */
	public boolean isString() {
		return value instanceof String;
	}


	void setValue(Object primitive) {
		// A Character is stored as a one-character String, so isString is true for it afterwards.
		if (primitive instanceof Character) {
			// convert characters to strings since in JSON, characters are represented as a single
			// character string
			char c = (Character) primitive;
			this.value = String.valueOf(c);
		} else {
			// Other types fail the argument check; null throws NullPointerException from getClass
			// in isPrimitiveOrString.
			Preconditions.checkArgument(primitive instanceof Number || isPrimitiveOrString(primitive));
			this.value = primitive;
		}
	}

	/**
	 * Create a primitive containing a number.
	 *
	 * @param number the value to create the primitive with.
	 */
	public JsonPrimitive(Number number) {
		setValue(number);
	}

	/**
	 * returns the value as a {@link Number}; a String value is wrapped in a lazily parsed number.
	 *
	 * @return the value as a {@link Number}.
	 */
	public Number getAsNumber() {
		// A new LazilyParsedNumber is built on every call; parsing of the text is deferred until a
		// value is requested.
		return value instanceof String ? new LazilyParsedNumber((String) value) : (Number) value;
	}

}
