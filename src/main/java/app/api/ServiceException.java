/*
 * Application error identified by a string resource id plus format arguments, both handed to
 * AppException unchanged.
 */
package app.api;

import error.AppException;

public class ServiceException extends AppException {
	
	public ServiceException(int errorStringId, Object...params) {
		super(errorStringId, params);
	}	
	
}
