/*
 * Carries the Enu data from which FiscalService builds a RegisterTCRRequest.
 */
package app.invoice4;

import eu.ralsaren.fiscalization.me.FiskalME;

public class EnuRequest
extends RequestBase {
    public FiskalME.Enu enu;

    public EnuRequest(FiskalME.Enu enu) {
        this.enu = enu;
    }
}
