/*
 * Receives one result as a map from string keys to string values.
 */
package app.invoice;

import java.util.Map;

public interface ProductResultCallback {
    void onResult(Map<String, String> document);
}
