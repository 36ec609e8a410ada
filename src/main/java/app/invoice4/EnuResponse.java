/*
 * Response to a TCR registration; FiscalService fills enuCode from the reply's TCRCode element.
 */
package app.invoice4;

public class EnuResponse
extends ResponseBase {
    public String enuCode;

    @Override
    public String toString() {
        return "ENU odgovor(enuCode=" + this.enuCode + ", " + super.toString() + ")";
    }
}
