/*
 * Immutable event carrying a transaction's new status and, optionally, its context. It can be
 * built from ready objects, or from a numeric status code plus a context string.
 */
package eu.ralsaren.pantheonra.view.register;

import hr.belralio.pa.transaction.TransactionContext;
import hr.belralio.pa.transaction.TransactionStatus;
import hr.belralio.pa.transaction.exception.ValidationException;

public class TransactionStatusChangedEvent {
    private final TransactionStatus status;
    private final TransactionContext context;
    public TransactionStatusChangedEvent(TransactionStatus status) {
        this(status, null);
    }

    public TransactionStatusChangedEvent(TransactionStatus status, TransactionContext context) {
        this.status = status;
        this.context = context;
    }

    /**
     * The status comes from TransactionStatus.getByCode. A null or empty string gives a null
     * context. A ValidationException from these conversions is passed on to the caller.
     */
    public TransactionStatusChangedEvent(int status, String context) throws ValidationException {
        this(TransactionStatus.getByCode(status),context !=null && !context.isEmpty()? new TransactionContext(context):null);
    }

    public TransactionStatus getStatus() {
        return status;
    }

    public TransactionContext getContext() {
        return context;
    }
}
