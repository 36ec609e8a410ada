package eu.ralsaren.pantheonra.cloud;

/**
 * EventBus event posted by SyncDataService / SyncDataWorker when a sync ends: type 0 = ok,
 * 1 = finished with a message, 2 = failed. Subscribers show the message.
 */
public class SyncResult {

    public final String message;
    public final int type;

    public SyncResult(String message, int type) {
        this.message = message;
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }
}
