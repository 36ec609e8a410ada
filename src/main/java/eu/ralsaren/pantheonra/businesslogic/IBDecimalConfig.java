package eu.ralsaren.pantheonra.businesslogic;

/**
 * Configuration for BDecimal creation, like precision.
 */
public interface IBDecimalConfig {

	/**
	 * Number of digits after comma
	 *
	 */
	int getPrecision();

	/*
	 * Default rounding mode for calculations.
	 */
	int getDefaultRoundingMode();

	/*
	 * Divisor for item precision.
	 */
	BDecimal getDivisor();

	/**
	 * Precision used for item values, separate from getPrecision and getCalculusPrecision.
	 */
	int getItemsPrecision();

	/*
	 * Precision for internal calculations.
	 */
	int getCalculusPrecision();
}
