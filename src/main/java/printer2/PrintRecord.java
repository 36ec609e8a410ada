/*
 * Plain data holder pairing a response code with an amount, numeric code and message.
 */
package printer2;

import java.math.BigDecimal;

public class PrintRecord {

    public ResponseCode command;
    public BigDecimal amount;
    public int code;
    public String message;
}
