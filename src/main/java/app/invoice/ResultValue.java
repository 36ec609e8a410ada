/*
 * Pairs a ProcessStatus with an optional TlvDataSet in final fields; null means no data.
 */
package app.invoice;

import emv.ProcessStatus;
import emv.TlvDataSet;

import validation.ElementValueException;

public class ResultValue {
    private final ProcessStatus type;
    private final TlvDataSet value;

    public ResultValue(ProcessStatus type) {
        this(type, null);
    }

    public TlvDataSet getValue() {
        return value;
    }

    public ProcessStatus getType() {
        return type;
    }

    public ResultValue(ProcessStatus type, TlvDataSet value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Maps the code through ProcessStatus.fromCode and parses a non-empty string into a
     * TlvDataSet; null or "" gives a null value.
     */
    public ResultValue(int code, String value) throws ElementValueException {
        this(ProcessStatus.fromCode(code), value != null && !value.isEmpty() ? new TlvDataSet(value) : null);
    }
}
