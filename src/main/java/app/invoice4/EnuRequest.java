package app.invoice4;

/**
 * Passed whole to generateEnuSoap, which builds the signed RegisterTCRRequest from it.
 */
public class EnuRequest
extends RequestBase {
    public RegistrationRequest enu;

    public EnuRequest(RegistrationRequest enu) {
        this.enu = enu;
    }
}
