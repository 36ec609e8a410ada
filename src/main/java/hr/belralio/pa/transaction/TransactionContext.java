/*
 * Holds a transaction's data elements as text keyed by Element, and moves them to and from
 * BER-TLV. Each constructor decodes TLV data, drops tags with no matching Element and passes every
 * kept value through addElement. addElement pads the value to whole bytes for its format,
 * validates it, stores it and notifies listeners. toTlvListBin turns the text back into bytes per
 * format. An optional referenced context is exposed in toNameValueMap under prefixed names.
 */
package hr.belralio.pa.transaction;

import hr.belralio.pa.transaction.exception.ValidationException;
import hr.belralio.pa.transaction.validator.AlphanumericExtendedValidator;
import hr.belralio.pa.transaction.validator.AlphanumericValidator;
import hr.belralio.pa.transaction.validator.CharacterClassValidator;
import hr.belralio.pa.transaction.validator.CompressedNumericValidator;
import hr.belralio.pa.transaction.validator.HexadecimalValidator;
import hr.belralio.pa.transaction.validator.NumericValidator;
import hr.belralio.pa.transaction.validator.Validator;
import hr.belralio.util.HexConverter;
import hr.belralio.util.ber.Tlv;
import hr.belralio.util.string.Repeater;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TransactionContext {

	public interface OnContextUpdatedListener {
		void onElementAdded(TransactionContext context, Element element);
	}

	/**
	 * Prepended to names taken from the referenced context, so element X appears as R!X and cannot
	 * overwrite this context's own X.
	 */
	private static final String REFERENCED_TRANSACTION_CONTEXT_VARIABLE_NAME_PREFIX = "R!";

	/**
	 * Values are hex digits for the BINARY, NUMERIC and COMPRESSED_NUMERIC formats and plain
	 * characters for the alphanumeric formats. ConcurrentHashMap holds no null keys or values.
	 */
	protected Map<Element, String> elements;
	protected TransactionContext referencedTransactionContext;
	/**
	 * Notified after each stored element. The concurrent queue lets listeners register or
	 * unregister while a notification loop is running.
	 */
	protected Queue<OnContextUpdatedListener> listeners;

	public TransactionContext() {
		elements = new ConcurrentHashMap<Element, String>();
		listeners = new ConcurrentLinkedQueue<OnContextUpdatedListener>();
	}
	
	/**
	 * The hex text becomes bytes and is then handled as in the byte-array constructor. A later
	 * duplicate tag overwrites an earlier one, and a ValidationException from any element aborts
	 * construction.
	 */
	public TransactionContext(String tlvListAsciiEncoded) throws ValidationException {
		this();
		
		byte[] tlvList = HexConverter.toBytes(tlvListAsciiEncoded);
		List<Tlv> elements = Tlv.decode(tlvList);
		for (Tlv element : elements) {
			Element e = Element.getByTag(element.getTag().getValue());
			if (e != null) {
				addElement(e, asciiEncodeValue(e, element.getValue()));
			}
		}
	}

	public TransactionContext(byte[] tlvList) throws ValidationException {
		this();
		
		List<Tlv> tlvElements = Tlv.decode(tlvList);
		for (Tlv tlvElement : tlvElements) {
			Element element = Element.getByTag(tlvElement.getTag().getValue());
			if (element != null) {
				addElement(element, asciiEncodeValue(element, tlvElement.getValue()));
			}
		}
	}

	public TransactionContext(byte[] tlvList, int offset, int length) throws ValidationException {
		this();
		
		// Only the given slice of the array is decoded.
		List<Tlv> tlvElements = Tlv.decode(tlvList, offset, length);
		for (Tlv tlvElement : tlvElements) {
			Element element = Element.getByTag(tlvElement.getTag().getValue());
			if (element != null) {
				addElement(element, asciiEncodeValue(element, tlvElement.getValue()));
			}
		}
	}

	public TransactionContext(List<Tlv> tlvList) throws ValidationException {
		this();
		
		List<Tlv> elements = tlvList;
		for (Tlv element : elements) {
			Element e = Element.getByTag(element.getTag().getValue());
			if (e != null) {
				addElement(e, asciiEncodeValue(e, element.getValue()));
			}
		}
	}

	/**
	 * Returns the live map, not a copy. Writes through it skip padding, validation and listeners.
	 */
	public final Map<Element, String> getMap() {
		return elements;
	}
	
	public Map<String, String> toNameValueMap() {

		Map<String, String> convertedContext = new HashMap<String, String>();
		
		// Own values are copied as stored, so COMPRESSED_NUMERIC values keep their F padding here.
		for (Element element: elements.keySet()) {
			convertedContext.put(element.name(), elements.get(element));
		}

		if (referencedTransactionContext != null) {

			Map<Element, String> referencedContext = referencedTransactionContext.getMap();
			
			for (Element element: referencedContext.keySet()) {
				// Referenced values go through getElement, so COMPRESSED_NUMERIC padding is
				// removed for them, unlike for own values.
				convertedContext.put(REFERENCED_TRANSACTION_CONTEXT_VARIABLE_NAME_PREFIX + element.name(), referencedTransactionContext.getElement(element));
			}
			
		}
		
		return convertedContext;
		
	}
	
	public void clear() {
		elements.clear();
	}
	
	public void addElement(Element element, String value) throws ValidationException {

		// Data elements are always stored in byte arrays
		String normalizedValue = value;
		// NUMERIC pads on the left. For minLength 6 and value 1234, the value stays even, then
		// needs 12 digits and becomes 000000001234. For value 123 it first becomes 0123.
		if (element.getFormat() == Element.Format.NUMERIC) {
			if (value.length() % 2 != 0) {
				normalizedValue = "0" + normalizedValue;
			}
			
			// Ensure length
			if ((element.getMinLength() * 2) > value.length()) {
				normalizedValue = Repeater.repeat("0", (element.getMinLength() * 2) - normalizedValue.length()) + normalizedValue;
			}
		}
		else if (element.getFormat() == Element.Format.COMPRESSED_NUMERIC) {
			if (value.length() % 2 != 0) {
				// A trailing F fills the last nibble, so 12345 becomes 12345F.
				normalizedValue = normalizedValue + "F";
			}
		}
		else if (element.getFormat() == Element.Format.BINARY) {
			if (value.length() % 2 != 0) {
				// An odd binary value gets a trailing 0, so ABC becomes ABC0.
				normalizedValue = normalizedValue + "0";
			}
		}
		
		// Element value validation
		Validator elementValidator = getValidator(element);
		if (elementValidator != null) {
			// Validation runs on the padded value, so lengths are counted in padded hex digits.
			elementValidator.validate(element, normalizedValue);
		}
		
		// Replaces any previous value. When validation fails, nothing is stored and no listener is
		// called.
		elements.put(element, normalizedValue);

		// Listeners run on the calling thread. If one throws, the exception leaves addElement
		// after the value is already stored.
		notifyElementAdded(element);
		
	}
	
	public String getElement(Element element) {
		String value = elements.get(element);
		if (value == null || value.isEmpty()) {
			return value;
		}

		if (element.getFormat() == Element.Format.COMPRESSED_NUMERIC) {
			// Strips every F, so 12345F returns 12345. A missing element returns null.
			return value.replace("F", "");
		}

		return value;
	}

	public boolean contains(Element element) {
		return elements.containsKey(element);
	}

	public void update(TransactionContext context) {
		// Copies the raw values without validation or notifications; the referenced context is not
		// copied.
		elements.putAll(context.elements);
	}

	public String toTlvList() {
		return toTlvList(elements.keySet());
	}

	public String toTlvList(Set<Element> elements) {		
		return HexConverter.toString(toTlvListBin(elements));
	}

	public byte[] toTlvListBin(Set<Element> elements) {

		if (elements == null) {
			throw new IllegalArgumentException("Set of elements not specified");
		}

		// Initialize emit list
		List<Tlv> tlvList = new LinkedList<Tlv>();

		// Add transaction elements to emit list
		for (Element element : elements) {
			if (element == null) {
				continue;
			}
			// Elements without a tag (-1) are never emitted.
			if (element.getTag() == -1) {
				continue;
			}
			if (this.elements.containsKey(element) == false) {
				continue;
			}
			
			Tlv tlv = null;
			String elementValue = this.elements.get(element);
			
			if (elementValue != null) {
				switch (element.getFormat()) {
					case BINARY:
					{
						tlv = new Tlv(element.getTag(), HexConverter.toBytes(elementValue));
						break;
					}
					case COMPRESSED_NUMERIC:
					{
						tlv = new Tlv(element.getTag(), HexConverter.toBytes(elementValue));
						break;
					}
					case NUMERIC:
					{
						// Values placed through getMap or update skipped normalization, so odd
						// numeric text is padded again here.
						if (elementValue.length() % 2 != 0) {
							elementValue = "0" + elementValue;
						}						
						tlv = new Tlv(element.getTag(), HexConverter.toBytes(elementValue));
						break;
					}
					case ALPHANUMERIC:
					case ALPHANUMERIC_SPECIAL:
					case ALPHANUMERIC_CONTROL:
					{
						// getBytes uses the platform default charset; formats not listed produce
						// no TLV.
						tlv = new Tlv(element.getTag(), elementValue.getBytes());
						break;
					}
					default:
					{
						break;
					}
				}
			}
			
			if (tlv != null) {
				tlvList.add(tlv);
			}
			
		}
		
		// Entries follow the iteration order of the given set.
		return Tlv.encode(tlvList);
		
	}

	public void registerListener(OnContextUpdatedListener listener) {
		listeners.add(listener);
	}

	public void unregisterListener(OnContextUpdatedListener listener) {
		listeners.remove(listener);
	}
	
	public void setReferencedTransactionContext(TransactionContext referencedTransactionContext) {
		this.referencedTransactionContext = referencedTransactionContext;
	}

	public TransactionContext getReferencedTransactionContext() {
		return referencedTransactionContext;
	}

	protected void notifyElementAdded(Element element) {
		for (OnContextUpdatedListener listener : listeners) {
			listener.onElementAdded(this, element);
		}
	}	

	/**
	 * Reverses toTlvListBin. Bytes 12 34 5F for COMPRESSED_NUMERIC give 12345F and then 12345,
	 * with only one trailing F removed. Other text formats use the default charset, and null or
	 * empty input gives an empty string.
	 */
	protected String asciiEncodeValue(Element element, byte[] value) {
		if (value != null && value.length != 0) {
			switch (element.getFormat()) {
				case BINARY:
				{
					return HexConverter.toString(value);
				}
				case COMPRESSED_NUMERIC:
				{
					String encodedValue = HexConverter.toString(value);
					if (encodedValue.endsWith("F")) {
						encodedValue = encodedValue.substring(0, encodedValue.length() - 1);
					}
					return encodedValue;
				}
				case NUMERIC:
				{
					return HexConverter.toString(value);
				}
				default:
				{
					return new String(value);
				}
			}
		}
		
		return "";
		
	}
	
	protected Validator getValidator(Element element) {
		// Returns null, meaning no check, when the lengths are inconsistent or the maximum is 0.
		if (element.getMinLength() > element.getMaxLength() || element.getMaxLength() == 0) {
			return null;
		}
		switch (element.getFormat()) {
			case ALPHANUMERIC:
			{
				return new AlphanumericValidator(element.getMinLength(), element.getMaxLength());
			}
			case ALPHANUMERIC_SPECIAL:
			{
				return new AlphanumericExtendedValidator(element.getMinLength(), element.getMaxLength());
			}
			case BINARY:
			{
				// Element lengths are in bytes, so hex formats double them: min 3 and max 6 allow
				// 6 to 12 hex digits. Alphanumeric formats use the lengths as they are.
				return new HexadecimalValidator(element.getMinLength() * 2, element.getMaxLength() * 2);
			}
			case COMPRESSED_NUMERIC:
			{
				return new CompressedNumericValidator(element.getMinLength() * 2, element.getMaxLength() * 2);
			}
			case NUMERIC:
			{
				return new NumericValidator(element.getMinLength() * 2, element.getMaxLength() * 2);
			}
			case ALPHANUMERIC_CONTROL:
			{
				return new CharacterClassValidator(element.getMinLength(), element.getMaxLength(), ".");
			}
			default:
			{
				return null;
			}
		}		
	}

}
