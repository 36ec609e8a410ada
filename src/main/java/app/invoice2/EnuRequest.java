/*
 * Request wrapping BusinessPremises data, serialized as a RegisterTCRRequest.
 */
package app.invoice2;

public class EnuRequest extends Request {
	public BusinessPremises enuData;

	public EnuRequest(BusinessPremises enuData) {
		this.enuData = enuData;
	}
}
