/*
 * Drives card sales and voids on a payment terminal through a PosClient, and records each sale's
 * terminal data as JSON in the invoice payment's payment_number field. processCardTransaction
 * reserves the next sequential number and saves it first. It then runs the sale, and on success
 * overwrites payment_number with the terminal's full response; on any failure after the
 * reservation it asks the terminal to cancel that sequential number. cancelCardTransaction later
 * reads the sequential and transaction numbers back from that JSON to void the sale. Each terminal
 * call opens a fresh client and closes it in a finally block, and the listener given to the
 * constructor receives the terminal's messages.
 */
package eu.ralsaren.pantheonra.businesslogic.payment;

import eu.ralsaren.assecopos.IPosListener;
import eu.ralsaren.assecopos.PosClient;
import eu.ralsaren.assecopos.PosHold;
import eu.ralsaren.assecopos.PosResponse;
import eu.ralsaren.assecopos.enums.TransactionFlag;
import work.exceptions.WrappedException;
import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.InvoiceNumber;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.enums.CardProcessorDevice;
import eu.ralsaren.pantheonra.util.NotificationUtil;
import eu.ralsaren.pantheonra.util.PosTerminalHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Ict220Processor {
    /**
     * Receives terminal messages during each call; cancelPosTransaction falls back to a plain
     * start when it is null.
     */
    private IPosListener posListener;

    public Ict220Processor(IPosListener posListener) {
        this.posListener = posListener;
    }

    /**
     * Voids an earlier sale described by the JSON in ipt.payment_number, which must hold the
     * sequential and transaction numbers written by processCardTransaction. It throws for a null
     * response or a format, refusal or communication flag, and returns any other response,
     * accepted or not, to the caller.
     */
    public PosResponse cancelCardTransaction(final InvoicePaymentType ipt) throws PantheonError {
        int sNumber;
        int tNumber;

        try {
            JSONObject json = new JSONObject(ipt.payment_number);
            InvoicePaymentType.TransactionData data = InvoicePaymentType.TransactionData.fromJson(json);
            // A missing or non-numeric stored number makes parseInt throw the unchecked
            // NumberFormatException, which propagates to the caller.
            sNumber = Integer.parseInt(data.sequentialNumber);
            tNumber = Integer.parseInt(data.transactionNumber);
        } catch (JSONException e) {
            throw new BusinessError(R.string.error_pos_read_data, e);
        }

        PosClient posClient = null;
        PosResponse response;
        try {
            posClient = PosTerminalHelper.getDefaultPosClient();
            // The void request is built from the two stored numbers and the payment's current
            // amount.
            response = posClient.startWithListener(PosTerminalHelper.getPosVoid(sNumber, tNumber, ipt.amount), posListener);
        } catch (WrappedException e) {
            throw new PantheonError(R.string.error_pos_payment, e);
        } finally {
            // posClient stays null when getDefaultPosClient itself failed, so only a client that
            // was actually opened gets closed.
            if(posClient!=null){
                posClient.close();
            }
        }

        if (response == null) {
            throw new PantheonError(R.string.error_pos_payment);
        } else if (response.getTransactionFlag() == TransactionFlag.FORMAT_ERROR) {
            throw new PantheonError(R.string.error_pos_format);
        } else if (response.getTransactionFlag() == TransactionFlag.REFUSED) {
            throw new PantheonError(R.string.error_pos_refused);
        } else if (response.getTransactionFlag() == TransactionFlag.COMMUNICATION_ERROR) {
            throw new PantheonError(R.string.error_pos_communication);
        }

        return response;
    }

    /**
     * Runs a sale for ipt.amount and returns a RevertStep that cancels it by sequential number, so
     * the caller can undo the sale after this method has succeeded.
     */
    public PayTask.RevertStep processCardTransaction(InvoicePaymentType ipt) throws PantheonError {
        int sNumber;

        try {
            // The sequential number is reserved and saved with the payment before the terminal is
            // contacted, so the attempt is recorded even if the sale never completes.
            sNumber = (int) InvoiceNumber.getNextSequentialNumberPos(AppSettings.getPosDevice().deviceNumber).getNumber();
            InvoicePaymentType.TransactionData data = new InvoicePaymentType.TransactionData();
            data.cardProcessorDevice = CardProcessorDevice.ASSECO_POS;
            data.sequentialNumber = String.valueOf(sNumber);
            ipt.payment_number = data.toJson().toString();
            ipt.saveAndCommit();
        } catch (BusinessError | JSONException e) {
            throw new BusinessError(R.string.error_pos_next_sn, e);
        }


        PosClient posClient = null;
        PosResponse response;
        try {
            posClient = PosTerminalHelper.getDefaultPosClient();
            response = posClient.startWithListener(PosTerminalHelper.getPosSale(sNumber, ipt.amount), posListener);
        } catch (WrappedException e) {
            // The terminal may already have started the sale when the call fails, so a cancel by
            // sequential number is attempted before the error is rethrown.
            cancelPosTransaction(sNumber);
            throw new PantheonError(R.string.error_pos_payment, e);
        } catch (PantheonError e2) {
            cancelPosTransaction(sNumber);
            throw e2;
        } finally {
            if(posClient!=null){
                posClient.close();
            }
        }

        // Only the two accepted flags fall through to saving. Every other outcome, including a
        // null response or an unlisted flag, cancels the sale and throws; PosTerminalError carries
        // the response so a handler can inspect it.
        if (response == null) {
            cancelPosTransaction(sNumber);
            throw new PantheonError(R.string.error_pos_payment);
        } else if (response.getTransactionFlag() == TransactionFlag.ACCEPTED_WITH_AUTHORIZATION || response.getTransactionFlag() == TransactionFlag.ACCEPTED_WITHOUT_AUTHORIZATION) {
        } else if (response.getTransactionFlag() == TransactionFlag.FORMAT_ERROR) {
            cancelPosTransaction(sNumber);
            throw new PosTerminalError(R.string.error_pos_format, response);
        } else if (response.getTransactionFlag() == TransactionFlag.REFUSED) {
            cancelPosTransaction(sNumber);
            throw new PosTerminalError(R.string.error_pos_refused, response);
        } else if (response.getTransactionFlag() == TransactionFlag.COMMUNICATION_ERROR) {
            cancelPosTransaction(sNumber);
            throw new PosTerminalError(R.string.error_pos_communication, response);
        } else {
            cancelPosTransaction(sNumber);
            throw new PosTerminalError(R.string.error_pos_payment, response);
        }

        try {
            // Reparses the JSON saved before the sale, so the sequential number is kept and the
            // terminal's response fields are added next to it.
            JSONObject json = new JSONObject(ipt.payment_number);
            InvoicePaymentType.TransactionData data = InvoicePaymentType.TransactionData.fromJson(json);
            data.cardProcessorDevice = CardProcessorDevice.ASSECO_POS;
            data.transactionNumber = response.getTransactionNumber();
            data.batchNumber = response.getBatchNumber();
            data.cardNumber = response.getCardNumber();
            data.authorizationCode = response.getAuthorizationCode();
            data.tid = response.getTidNumber();
            data.mid = response.getMidNumber();
            data.date = response.getTransactionDate();
            data.time = response.getTransactionTime();
            data.emv = response.getEmvData();
            data.signatureLinePrintFlag = response.isSignatureLinePrintFlag();
            data.cardDataSource = response.getCardDataSource();
            data.transactionFlag = response.getTransactionFlag();
            ipt.payment_number = data.toJson().toString();
            ipt.payment_type_name = response.getCompanyName();
            ipt.saveAndCommit();
        } catch (JSONException e) {
            // If the result cannot be turned into JSON, the accepted sale is cancelled so the
            // terminal and the stored payment do not disagree.
            cancelPosTransaction(sNumber);
            throw new PantheonError(R.string.error_pos_save_data, e);
        }

        // The step captures sNumber, so revert cancels exactly this sale and can be called at any
        // later time.
        return new PayTask.RevertStep() {
            @Override
            public void revert() {
                cancelPosTransaction(sNumber);
            }
        };
    }

    /**
     * Cancels by sequential number and never throws. When a listener is present, a failure is
     * shown on the terminal display and as a notification; without one, the failure produces no
     * report.
     */
    private void cancelPosTransaction(int sNumber) {
        PosClient posClient = null;
        try {
            posClient = PosTerminalHelper.getDefaultPosClient();
            if (posListener != null) {
                posClient.startWithListener(PosTerminalHelper.getPosCancel(sNumber), posListener);
            } else {
                posClient.start(PosTerminalHelper.getPosCancel(sNumber));
            }
        } catch (WrappedException | PantheonError e) {
            if(posListener!=null){
                // PosHold takes display text as bytes, built here from the localized error string
                // with the platform default charset.
                posListener.posMessage(new PosHold.Builder().setDisplayMessage(PantheonRAApplication.getContext().getString(R.string.error_pos_canceling_transaction).getBytes()).build());
                NotificationUtil.showNotificationAlert(PantheonRAApplication.getContext().getString(R.string.label_pos_transaction), PantheonRAApplication.getContext().getString(R.string.error_pos_canceling_transaction));
            }
        } finally {
            if (posClient != null) {
                posClient.close();
            }
        }
    }

    /**
     * Returns true at the first payment that PosTerminalHelper.isTransactionSignature flags; an
     * empty list returns false.
     */
    public boolean hasSignatureTransactions(ArrayList<InvoicePaymentType> ipts) {
        for (InvoicePaymentType ipt : ipts) {
            if (PosTerminalHelper.isTransactionSignature(ipt)) {
                return true;
            }
        }
        return false;
    }
}
