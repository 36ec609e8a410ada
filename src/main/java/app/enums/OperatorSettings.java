/*
 * Holds the operator choices and the one used by default.
 */
package app.enums;

public class OperatorSettings {

	public static final Operator defaultOperator = Operator.TELEKOM_SLOVENIA;

	public enum Operator {
		TELEKOM_SLOVENIA, TELEKOM_A1;
	}
}
