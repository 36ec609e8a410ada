/*
 * Callback contract that delivers a result as string key-value pairs to handleResult.
 */
package eu.ralsaren.pantheonra.view.register;

import java.util.Map;

public interface ReceiverCallBack {
    public void handleResult(Map<String, String> response);
}
