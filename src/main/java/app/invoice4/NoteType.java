/*
 * Lists the kinds of note, with codes 0 to 2.
 */
package app.invoice4;

public enum NoteType {
    CORRECTIVE(0),
    DEBIT(1),
    CREDIT(2);
    private int code;

    NoteType(int code){
        this.code = code;
    }
}
