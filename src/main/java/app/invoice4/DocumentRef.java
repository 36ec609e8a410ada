/*
 * Points to an earlier document by its number and issue date; noteType starts as CORRECTIVE unless
 * it is reassigned.
 */
package app.invoice4;

import java.util.Date;

public class DocumentRef {
    public NoteType noteType = NoteType.CORRECTIVE;
    public String number;
    public Date issueDate;

    public DocumentRef(String number, Date issueDate) {
        this.number = number;
        this.issueDate = issueDate;
    }
}
