/*
 * An AppException built from a string resource id and format arguments.
 */
package api;

import error.AppException;

public class CloudResourceException extends AppException {
    public CloudResourceException(int resId, Object... formatArgs) {
        super(resId, formatArgs);
    }
}
