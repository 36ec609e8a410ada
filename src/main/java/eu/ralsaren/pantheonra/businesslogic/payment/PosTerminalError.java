/*
 * PantheonError variant that also carries the terminal response behind the failure, so a handler
 * can inspect the flags or data of a refused or failed terminal call. Each constructor passes its
 * message arguments to the matching superclass constructor and stores the response as given, null
 * included.
 */
package eu.ralsaren.pantheonra.businesslogic.payment;

import eu.ralsaren.assecopos.PosResponse;
import eu.ralsaren.pantheonra.PantheonError;

public class PosTerminalError extends PantheonError{
    private final PosResponse response;

    public PosTerminalError(String explanation, PosResponse response) {
        super(explanation);
        this.response = response;
    }

    public PosTerminalError(int explanationResId, PosResponse response) {
        super(explanationResId);
        this.response = response;
    }

    public PosTerminalError(int explanationResId, PosResponse response, Object... explanationValues) {
        super(explanationResId, explanationValues);
        this.response = response;
    }

    public PosTerminalError(String explanation, Throwable throwable, PosResponse response) {
        super(explanation, throwable);
        this.response = response;
    }

    public PosTerminalError(int explanationResId, Throwable throwable, PosResponse response) {
        super(explanationResId, throwable);
        this.response = response;
    }

    public PosTerminalError(int explanationResId, Throwable throwable, PosResponse response, Object... explanationValues) {
        super(explanationResId, throwable, explanationValues);
        this.response = response;
    }

    /**
     * Returns the response given at construction, or null if none was passed.
     */
    public PosResponse getResponse(){
        return response;
    }
}
