/*
 * Lists the reasons for working offline, with codes 0 to 4 in declaration order.
 */
package app.invoice4;

public enum OfflineReason {
    NOINTERNET(0),
    BOUNDBOOK(1),
    SERVICE(2),
    TECHNICALERROR(3),
    BUSINESSNEEDS(4);
    private int code;

    OfflineReason(int code){
        this.code = code;
    }
}
