/*
 * Callbacks through which CompanyRegClient reports call start, end, result and errors.
 */
package app.companyreg;

public interface CompanyRegListener {
	public void onStart();
	public void onEnd();
	public void onResult(String method, Object object);
	public void onError(Exception error);
}
