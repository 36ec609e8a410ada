/*
 * Runs card transactions on the POS terminal: submitInvoice makes a sale, sendInvoice voids an
 * earlier one, and rollback sends a cancel for a transaction number. submitInvoice takes that
 * number from the POS invoice counter and saves it in the payment's card JSON before calling the
 * terminal. On acceptance it merges the response into that JSON and saves again. Terminal errors,
 * non-accepted flags and failures while recording the response each call rollback, and a
 * successful sale returns a RevertAction that sends the same cancel. sendInvoice reads its numbers
 * back from the stored JSON. Each terminal call opens and closes its own client.
 */
package app.payment;

import eu.ralsaren.assecopos.enums.TransactionFlag;

import eu.ralsaren.pantheonra.enums.CardProcessorDevice;
import app.config.AppSettings;
import error.AppException;
import eu.ralsaren.assecopos.IPosListener;
import eu.ralsaren.assecopos.PosClient;
import eu.ralsaren.assecopos.PosHold;
import eu.ralsaren.assecopos.PosResponse;
import app.model.InvoicePayment;
import app.money.BillingException;
import app.money.InvoiceNumber;
import eu.ralsaren.pantheonra.util.PosTerminalHelper;
import app.util.NotificationHelper;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import work.exceptions.WrappedException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FiscalSubmitter {
    /**
     * Receives terminal messages. It may be null: rollback then starts the cancel without a
     * listener and reports nothing if it fails, while the other methods pass it to
     * startWithListener as it is.
     */
    private IPosListener callback;

    public FiscalSubmitter(IPosListener callback) {
        this.callback = callback;
    }

    /**
     * Sends a cancel for the given transaction number. Errors are not rethrown. With a listener
     * they appear as a terminal message and an alert notification; without one they are dropped,
     * so the caller is not told whether the cancel went through.
     */
    private void rollback(int fiscalTxnNumber) {
        PosClient client = null;
        try {
            client = PosTerminalHelper.getDefaultPosClient();
            if (callback != null) {
                client.startWithListener(PosTerminalHelper.getPosCancel(fiscalTxnNumber), callback);
            } else {
                client.start(PosTerminalHelper.getPosCancel(fiscalTxnNumber));
            }
        } catch (WrappedException | AppException e) {
            if (callback != null) {
                callback.posMessage(new PosHold.Builder().setDisplayMessage(PantheonRAApplication.getContext().getString(R.string.card_reverse_error).getBytes()).build());
                NotificationHelper.showAlertNotification(PantheonRAApplication.getContext().getString(R.string.payment_error_title), PantheonRAApplication.getContext().getString(R.string.card_reverse_error));
            }
        } finally {
            // The client is still null here if getDefaultPosClient threw.
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Voids a card sale using serialNumber and terminalNumber from the JSON that submitInvoice
     * stored in paymentNumber, plus payment.amount. It throws on a missing response or on a
     * format-error, refused or communication-error flag; any other flag is returned unchanged.
     */
    public PosResponse sendInvoice(final InvoicePayment payment) throws AppException {
        int fiscalTxnNumber;
        int saleAmount;
        try {
            // Both fields must parse as ints. Only JSONException is turned into a BillingException
            // here, so a non-numeric value throws NumberFormatException.
            InvoicePayment.CardPaymentInfo cardPaymentInfo = InvoicePayment.CardPaymentInfo.fromJson(new JSONObject(payment.paymentNumber));
            fiscalTxnNumber = Integer.parseInt(cardPaymentInfo.serialNumber);
            saleAmount = Integer.parseInt(cardPaymentInfo.terminalNumber);
        } catch (JSONException e) {
            throw new BillingException(R.string.card_data_invalid, e);
        }

        PosClient client = null;
        PosResponse result = null;

        try {
            client = PosTerminalHelper.getDefaultPosClient();
            result = client.startWithListener(PosTerminalHelper.getPosVoid(fiscalTxnNumber, saleAmount, payment.amount), callback);
        } catch (WrappedException e) {
            throw new AppException(R.string.connection_terminal_error, e);
        } finally {
            if (client != null) {
                client.close();
            }
        }

        // A null response is reported the same way as a lost connection.
        if (result == null) {
            throw new AppException(R.string.connection_terminal_error);
        }

        if (result.getTransactionFlag() == TransactionFlag.FORMAT_ERROR) {
            throw new AppException(R.string.card_format_error);
        } else if (result.getTransactionFlag() == TransactionFlag.REFUSED) {
            throw new AppException(R.string.card_accept_declined);
        } else if (result.getTransactionFlag() == TransactionFlag.COMMUNICATION_ERROR) {
            throw new AppException(R.string.card_communication_error);
        }

        return result;
    }

    /**
     * Returns true at the first payment that PosTerminalHelper reports as fiscal, and false for an
     * empty list.
     */
    public boolean containsFiscalItem(ArrayList<InvoicePayment> allPayments) {
        for (InvoicePayment ip : allPayments) {
            if (PosTerminalHelper.isFiscalPayment(ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Charges payment.amount on the terminal and returns an action that cancels that sale.
     */
    public PayTask.RevertAction submitInvoice(final InvoicePayment payment) throws AppException {
        // the serial number of the card transaction is taken from the POS invoice counter
        final int fiscalTxnNumber;
        CardProcessorDevice cardProcessorDevice;
        int posDevice;
        try {
            // The transaction number is reserved and saved into the payment before the terminal is
            // contacted. The stored payment therefore already names the transaction even if the
            // sale then fails.
            posDevice = AppSettings.getPosDevice().deviceNumber;
            fiscalTxnNumber = (int) InvoiceNumber.getPosInvoice(posDevice).getNumber();
            cardProcessorDevice = CardProcessorDevice.ASSECO_POS;

            InvoicePayment.CardPaymentInfo cardPaymentInfo = new InvoicePayment.CardPaymentInfo();
            cardPaymentInfo.cardProcessorDevice = cardProcessorDevice;
            cardPaymentInfo.serialNumber = String.valueOf(fiscalTxnNumber);
            payment.paymentNumber = cardPaymentInfo.toJson().toString();

            payment.saveInTransaction();
        } catch (BillingException | JSONException e) {
            throw new BillingException(R.string.fiscal_error, e);
        }

        PosResponse result = null;
        PosClient client = null;
        try {
            client = PosTerminalHelper.getDefaultPosClient();
            result = client.startWithListener(PosTerminalHelper.getPosSale(fiscalTxnNumber, payment.amount), callback);
        } catch (WrappedException e) {
            rollback(fiscalTxnNumber);
            throw new AppException(R.string.connection_terminal_error, e);
        } catch (AppException e) {
            rollback(fiscalTxnNumber);
            throw e;//just rethrow app exceptions
        } finally {
            if (client != null) {
                client.close();
            }
        }

        if (result == null) {
            rollback(fiscalTxnNumber);
            throw new AppException(R.string.connection_terminal_error);
        }

        // Only the two accepted flags continue. Every other flag, including ones not listed here,
        // cancels the sale and throws FiscalResponseException carrying the response.
        if (result.getTransactionFlag() == TransactionFlag.ACCEPTED_WITH_AUTHORIZATION || result.getTransactionFlag() == TransactionFlag.ACCEPTED_WITHOUT_AUTHORIZATION) {
            //successful
        } else if (result.getTransactionFlag() == TransactionFlag.FORMAT_ERROR) {
            rollback(fiscalTxnNumber);
            throw new FiscalResponseException(R.string.card_format_error, result);
        } else if (result.getTransactionFlag() == TransactionFlag.REFUSED) {
            rollback(fiscalTxnNumber);
            throw new FiscalResponseException(R.string.card_accept_declined, result);
        } else if (result.getTransactionFlag() == TransactionFlag.COMMUNICATION_ERROR) {
            rollback(fiscalTxnNumber);
            throw new FiscalResponseException(R.string.card_communication_error, result);
        } else {
            rollback(fiscalTxnNumber);
            throw new FiscalResponseException(R.string.connection_terminal_error, result);
        }

        try {
            // Re-reads the JSON saved above so serialNumber is kept while the terminal's fields
            // are added. terminalNumber receives the terminal's transaction number, which
            // sendInvoice later parses back.
            InvoicePayment.CardPaymentInfo cardPaymentInfo = InvoicePayment.CardPaymentInfo.fromJson(new JSONObject(payment.paymentNumber));
            cardPaymentInfo.cardProcessorDevice = cardProcessorDevice;
            cardPaymentInfo.terminalNumber = result.getTransactionNumber();
            cardPaymentInfo.batchNumber = result.getBatchNumber();
            cardPaymentInfo.cardNumber = result.getCardNumber();
            cardPaymentInfo.authCode = result.getAuthorizationCode();
            cardPaymentInfo.terminalId = result.getTidNumber();
            cardPaymentInfo.merchantId = result.getMidNumber();
            cardPaymentInfo.date = result.getTransactionDate();
            cardPaymentInfo.time = result.getTransactionTime();
            cardPaymentInfo.emvData = result.getEmvData();
            cardPaymentInfo.signaturePrint = result.isSignatureLinePrintFlag();
            cardPaymentInfo.cardDataSource = result.getCardDataSource();
            cardPaymentInfo.transactionFlag = result.getTransactionFlag();

            payment.paymentNumber = cardPaymentInfo.toJson().toString();
            payment.paymentTypeName = result.getCompanyName();

            payment.saveInTransaction();
        } catch (JSONException e) {
            rollback(fiscalTxnNumber);
            throw new AppException(R.string.print_dev_error, e);
        } catch (Exception e) {
            rollback(fiscalTxnNumber);
            throw e;
        }

        // Calling revert sends the cancel for this sale's transaction number.
        return new PayTask.RevertAction() {
            @Override
            public void revert() {
                rollback(fiscalTxnNumber);
            }
        };
    }
}
