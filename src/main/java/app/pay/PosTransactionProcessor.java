/*
 * Drives card sales, voids and cancellations on a POS terminal. startPayment reserves the next
 * serial number, saves it on the payment in a card receipt JSON and sends a sale request. On
 * acceptance it fills the receipt from the terminal reply; on any failure it sends a cancel for
 * that serial, and the returned Revert cancels the same serial later. executePayment reads the
 * serial and transaction numbers back from that receipt to send a void. Each terminal exchange
 * opens its own connection and closes it in finally.
 */
package app.pay;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;

import app.entity.InvoicePayment;
import app.enums.PaymentTerminal;
import app.money.BillingException;
import app.money.InvoiceNumber;
import app.pos.TerminalException;
import app.printer.HoldMessage;
import app.printer.PosTerminalClient;
import app.printer.PrintResponse;
import app.printer.ResponseListener;
import app.settings.AppSettings;
import app.terminal.ResponseCode;
import app.util.NotificationHelper;
import app.util.PosTerminalHelper;
import error.AppException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PosTransactionProcessor {

    /**
     * May be null; only cancelTransaction checks it, while the other requests pass it to
     * transactWithListener as is.
     */
    private ResponseListener listener;

    public PosTransactionProcessor(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Sends a cancel on a best-effort basis. The terminal reply is ignored, and TerminalException
     * or AppException failures are swallowed. With a listener they are reported as a hold message
     * and an alert notification; without one they pass silently.
     */
    private void cancelTransaction(int transid) {

        PosTerminalClient posTerminalClient = null;
        try {

            posTerminalClient = PosTerminalHelper.createConnection();

            if (listener != null) {
                posTerminalClient.transactWithListener(PosTerminalHelper.createCancelRequest(transid), listener);
            } else{
                posTerminalClient.transact(PosTerminalHelper.createCancelRequest(transid));
            }
        } catch (TerminalException|AppException c) {
            if (listener != null) {
                listener.onHold(new HoldMessage.Builder().setPayload(PantheonRAApplication.getContext().getString(R.string.error_pos_canceling_transaction).getBytes()).build());
                NotificationHelper.showAlertNotification(PantheonRAApplication.getContext().getString(R.string.label_pos_transaction),
                        PantheonRAApplication.getContext().getString(R.string.error_pos_canceling_transaction));
            }
        } finally {
            if (posTerminalClient != null) {
                posTerminalClient.close();
            }
        }
    }

    /**
     * Sends a void for a payment recorded by startPayment, using the serial and transaction
     * numbers from its receipt JSON. Any status other than format error, refused or communication
     * error is returned for the caller to judge.
     */
    public PrintResponse executePayment(InvoicePayment payment) throws AppException {

        PrintResponse response;
        PosTerminalClient posTerminalClient = null;
        int posSerialNumber;
        int transid;

        try {
            final InvoicePayment.CardReceipt receipt = InvoicePayment.CardReceipt.fromJson(new JSONObject(payment.paymentNumber));
            // Both numbers must parse as int; a missing or non-numeric value throws
            // NumberFormatException, which is not turned into an AppException.
            posSerialNumber = Integer.parseInt(receipt.serialNumber);
            transid = Integer.parseInt(receipt.transactionNumber);
        } catch (JSONException j) {
            throw new BillingException(R.string.error_pos_read_data, j);
        }

        try {
            posTerminalClient = PosTerminalHelper.createConnection();
            // Only TerminalException is mapped here; the connection is closed in finally before
            // the reply is checked.
            response = posTerminalClient.transactWithListener(PosTerminalHelper.createVoidRequest(posSerialNumber,transid, payment.amount), listener);
        } catch (TerminalException e) {
            throw new AppException(R.string.error_pos_payment, e);
        } finally {
            if (posTerminalClient != null) {
                posTerminalClient.close();
            }
        }

        if (response == null) {
            throw new AppException(R.string.error_pos_payment);
        }

        if (response.getStatus() == ResponseCode.FORMAT_ERROR) {
            throw new AppException(R.string.error_pos_format);
        }

        if (response.getStatus() == ResponseCode.REFUSED) {
            throw new AppException(R.string.error_pos_refused);
        }

        if (response.getStatus() == ResponseCode.COMMUNICATION_ERROR) {
            throw new AppException(R.string.error_pos_communication);
        }

        return response;
    }

    /**
     * Returns true at the first payment PosTerminalHelper accepts as valid; an empty list gives
     * false.
     */
    public boolean hasPendingTransaction(ArrayList<InvoicePayment> payments) {
        for (InvoicePayment payment : payments) {
            if (PosTerminalHelper.hasValidPayment(payment)) {
                return true;
            }
        }
        return false;
    }

    public PayTask.Revert startPayment(final InvoicePayment payment) throws AppException {

        final int serialNumber;
        PrintResponse response = null;
        PosTerminalClient posTerminalClient = null;

        try {
            // The serial is reserved and saved with the payment before any terminal traffic, so
            // the stored payment already names the serial that later cancels use.
            serialNumber = (int)InvoiceNumber.nextSequentialNumberPos(AppSettings.getPosDevice().deviceId ).getNumber();
            final InvoicePayment.CardReceipt receipt = new InvoicePayment.CardReceipt();
            receipt.cardProcessorDevice = PaymentTerminal.ASSECO_POS;
            receipt.serialNumber = String.valueOf(serialNumber);
            payment.paymentNumber = receipt.toJson().toString();
            payment.saveInTransaction();
        } catch (BillingException|JSONException e) {
            throw new BillingException(R.string.error_pos_next_sn, e);
        }

        try {
            posTerminalClient = PosTerminalHelper.createConnection();
            response = posTerminalClient.transactWithListener(PosTerminalHelper.createSaleRequest(serialNumber, payment.amount), listener);

        } catch (TerminalException e) {
            // A catch block runs before finally, so this cancel opens a second connection while
            // the sale connection is still open.
            cancelTransaction(serialNumber);
            throw new AppException(R.string.error_pos_payment, e);
        } catch (AppException e) {
            cancelTransaction(serialNumber);
            throw e;
        } finally {
            if (posTerminalClient != null) {
                posTerminalClient.close();
            }
        }

        if (response == null) {
            cancelTransaction(serialNumber);
            throw new AppException(R.string.error_pos_payment);
        }

        // Only the two accepted statuses record the sale. Every other status, including ones not
        // tested below, cancels the serial and throws PaymentFailureException carrying the reply.
        if (response.getStatus() == ResponseCode.ACCEPTED_WITH_AUTHORIZATION || response.getStatus() == ResponseCode.ACCEPTED_WITHOUT_AUTHORIZATION) {
            try {
                // Reloads the receipt saved above so serialNumber is kept, then overwrites the
                // other fields from the reply getters. transactionNumber comes from getMessage,
                // and executePayment later parses it as an int.
                final InvoicePayment.CardReceipt receipt = InvoicePayment.CardReceipt.fromJson(new JSONObject(payment.paymentNumber));
                receipt.cardProcessorDevice = PaymentTerminal.ASSECO_POS;
                receipt.transactionNumber = response.getMessage();
                receipt.batchNumber = response.getTerminalId();
                receipt.cardNumber = response.getDescription();
                receipt.authCode = response.getReference();
                receipt.terminalId = response.getAmount();
                receipt.merchantId = response.getTimestamp();
                receipt.date = response.getMerchant();
                receipt.time = response.getSequence();
                receipt.emvData = response.getSignature();
                receipt.signatureLinePrint = response.isSuccess();
                receipt.cardDataSource = response.getResult();
                receipt.transactionFlag = response.getStatus();
                payment.paymentNumber = receipt.toJson().toString();
                payment.paymentTypeName = response.getDetail();
                payment.saveInTransaction();
            } catch (JSONException e) {
                cancelTransaction(serialNumber);
                throw new AppException(R.string.error_pos_save_data, e);
            }
        } else {

            if (response.getStatus() == ResponseCode.FORMAT_ERROR) {
                cancelTransaction(serialNumber);
                throw new PaymentFailureException(R.string.error_pos_format, response);
            }

            if (response.getStatus() == ResponseCode.REFUSED) {
                cancelTransaction(serialNumber);
                throw new PaymentFailureException(R.string.error_pos_refused, response);
            }

            if (response.getStatus() == ResponseCode.COMMUNICATION_ERROR) {
                cancelTransaction(serialNumber);
                throw new PaymentFailureException(R.string.error_pos_communication, response);
            }

            cancelTransaction(serialNumber);
            throw new PaymentFailureException(R.string.error_pos_payment, response);
        }

        // Undo cancels by the serial number, not by the transaction number stored in the receipt.
        return new PayTask.Revert() {
            @Override
            public void undo() {
                cancelTransaction(serialNumber);
            }
        };
    }
}
