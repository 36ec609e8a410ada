/*
 * Stand-in for the mStart payment app's transaction service (the binder the program binds to by its component), for
 * tests only: it reads the request's TLV (amount, currency), keeps it, and answers APPROVED with a result TLV of the
 * authorised amount, an authorisation code from its own counter, card brand and masked card number, the transaction's
 * date and time (now), its terminal and merchant ids, a chip entry mode, shift, batch, transaction-in-batch and
 * retrieval reference numbers from its own counters (a batch holds up to 9999 transactions, a shift up to 9999 batches),
 * the card's masked expiry and its application label and id (DECLINED while decline() is set).
 */
package eu.ralsaren.standin;

import android.os.RemoteException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import emv.DataElement;
import emv.TlvDataSet;
import payment.ResultListener;
import payment.TransactionService;
import validation.ElementValueException;

public class MStartAppStandIn extends TransactionService.TransactionServiceStub {

    /** Expiry (MM/YY) of the card it answers; the answer masks its digits. */
    private static final String CARD_EXPIRY = "12/29";

    private final List<String> amounts = new ArrayList<>();
    private int authorisations;
    private int shift = 1;
    private int batch = 1;
    private int inBatch;
    private long references;
    private volatile boolean decline;

    public void decline(boolean decline) {
        this.decline = decline;
    }

    /** Authorised amounts requested (minor units), in order. */
    public List<String> amounts() {
        synchronized (amounts) {
            return new ArrayList<>(amounts);
        }
    }

    @Override
    public void processTransaction(String tlvHex, ResultListener listener) throws RemoteException {
        try {
            TlvDataSet request = new TlvDataSet(tlvHex);
            String amount = request.getValue(DataElement.AMOUNT_AUTHORISED);
            synchronized (amounts) {
                amounts.add(amount);
            }
            if (decline) {
                listener.onTransactionResult(1, "", "");
                return;
            }
            TlvDataSet result = new TlvDataSet();
            result.setValue(DataElement.AMOUNT_AUTHORISED, amount);
            result.setValue(DataElement.AUTHORISATION_CODE, String.format(Locale.US, "A%05d", ++authorisations));
            result.setValue(DataElement.CARD_BRAND_NAME, "VISA");
            result.setValue(DataElement.PRIMARY_ACCOUNT_NUMBER_MASKED, "************4242");
            Date now = new Date();
            result.setValue(DataElement.TRANSACTION_DATE, new SimpleDateFormat("yyMMdd", Locale.US).format(now));
            result.setValue(DataElement.TRANSACTION_TIME, new SimpleDateFormat("HHmmss", Locale.US).format(now));
            result.setValue(DataElement.TID, "TERM0001");
            result.setValue(DataElement.MID, "MERCHANT001");
            result.setValue(DataElement.POS_ENTRY_MODE, "05");
            if (++inBatch > 9999) {
                inBatch = 1;
                if (++batch > 9999) {
                    batch = 1;
                    shift++;
                }
            }
            result.setValue(DataElement.SHIFT_NUMBER, String.format(Locale.US, "%04d", shift));
            result.setValue(DataElement.BATCH_NUMBER, String.format(Locale.US, "%04d", batch));
            result.setValue(DataElement.BATCH_TRANSACTION_NUMBER, String.format(Locale.US, "%04d", inBatch));
            result.setValue(DataElement.RETRIEVAL_REFERENCE_NUMBER, String.format(Locale.US, "%012d", ++references));
            result.setValue(DataElement.EXPIRATION_DATE_MASKED, CARD_EXPIRY.replaceAll("\\d", "*"));
            result.setValue(DataElement.APPLICATION_LABEL, "VISA CREDIT");
            result.setValue(DataElement.APPLICATION_IDENTIFIER_CARD, "A0000000031010");
            String hex = result.packAllHex();
            listener.onTransactionResult(0, hex, hex);
        } catch (ElementValueException e) {
            listener.onTransactionResult(2, "", "");
        }
    }
}
