/*
 * Parses the server's backup status JSON and replaces each known server message with localized
 * text.
 */
package eu.ralsaren.pantheonra.cloud.types;

import lombok.SneakyThrows;
import eu.ralsaren.pantheonra.util.Format;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * This backup status describes if backup exists and what will happen if
 * data is recovered later.
 */
public class BackupStatus {

    /**
     * Each constant holds the exact text the server sends. toString looks up a string resource
     * named after the constant and falls back to that text.
     */
    private enum Status {
        OK("Backup je uspješno napravljen"),
        READY("Procedura oporavka je spremna."),
        NOT_FOUND("Ne postoji backup"),
        NOT_READY("Procedura oporavka nije spremna. Javite se u podršku."),
        NOT_SETUP("Procedura nije ispravno podešena. Javite se u podršku.");

        private String msg;

        Status(String message) {
            msg=message;
        }

        @Override
        public String toString() {
            // For example, NOT_FOUND becomes "enum_backup_message_not_found"; Locale.US keeps the
            // lowercasing independent of the device locale.
            String name = "enum_backup_message_" + super.toString().toLowerCase(Locale.US);
            int res = PantheonRAApplication.getContext().getResources().getIdentifier(name, "string", PantheonRAApplication.getContext().getPackageName());
            // getIdentifier returns 0 when no such resource exists, which selects the built-in
            // text.
            if (res != 0) {
                return PantheonRAApplication.getContext().getResources().getString(res);
            }
            return msg;
        }
    }

    public boolean is_ready;
    public Date backup_uts;
    public String message;

    @SneakyThrows
    public BackupStatus(JSONObject json) {
        is_ready = json.getBoolean("is_ready");
        backup_uts = Format.jsonDateTime(json.getString("backup_uts"));
        message = translateMessage(json.getString("message"));

    }

    /**
     * Matches by exact text; an unknown message is returned unchanged.
     */
    public String translateMessage(String msg){
        for (Status status: Status.values()) {
            if (status.msg.equals(msg)) {
                return status.toString();
            }
        }
        return msg;
    }
}
