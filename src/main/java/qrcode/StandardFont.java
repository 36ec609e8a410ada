package qrcode;

/**
 *A class that represents any of the 14 standard font families and variants available in PDF.
 *These fonts are Courier and its variants, Helvetica and its variants, Times and its variants,
 *Symbol, and ZapfDingbats.
 */
public enum StandardFont {
	/**
	 * Declaration order fixes each ordinal; inserting or reordering constants shifts every later
	 * ordinal.
	 */
	COURIER,  
	COURIER_BOLD,  
	COURIER_OBLIQUE,  
	COURIER_BOLD_OBLIQUE,
	HELVETICA,  
	HELVETICA_BOLD,  
	HELVETICA_OBLIQUE,  
	HELVETICA_BOLD_OBLIQUE,  
	TIMES_ROMAN,  
	TIMES_BOLD,  
	TIMES_ITALIC,  
	TIMES_BOLD_ITALIC,
	SYMBOL,  
	ZAPF_DINGBATS,  
	
}
