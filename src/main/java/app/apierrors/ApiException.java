/*
 * Exception that carries a Status and builds its message from that Status's code and message text;
 * getStatus returns the stored Status.
 */
package app.apierrors;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.api.Status;

public class ApiException extends Exception {
    @Deprecated
    @RecentlyNonNull
    protected final Status status;

    public ApiException(@RecentlyNonNull Status status) {
        super(buildMessage(status));
        this.status = status;
    }

    /**
     * Joins the code, ": " and the status message, so code 8 with message "busy" gives "8: busy"
     * and a null message gives "8: ".
     */
    private static String buildMessage(Status status) {
        int code = status.getStatusCode();
        String s1;
        if (status.getStatusMessage() != null)
            s1 = status.getStatusMessage();
        else
            s1 = "";
        int l = s1.length();
        StringBuilder sb = new StringBuilder(l + 13);
        sb.append(code);
        sb.append(": ");
        sb.append(s1);
        return sb.toString();
    }

    public Status getStatus() {
        return this.status;
    }
}
