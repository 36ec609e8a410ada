package app.task;

/**
 * This class represents the result of a task execution.
 */
public class TaskResult {

    /**
     * True if the task was successful.
     */
    public boolean success;

    /**
     * A title describing the result of the task.
     */
    public String title;

    /**
     * A message with a more detailed result.
     */
    public String message;

    /**
     * Optional string with additional details of the result.
     */
    public String details;

    /**
     * Default constructor.
     */
    public TaskResult() {
    }

    /**
     * Constructor for a successful or failed task.
     * @param success true if the task was successful
     * @param title short title describing the result
     * @param message text message explaining the result
     * @param details optional string with additional details
     */
    public TaskResult(boolean success, String title, String message, String details) {
        // No argument is checked, so title, message and details can stay null; details is the
        // field callers are expected to treat as optional.
        this.success = success;
        this.title = title;
        this.message = message;
        this.details = details;
    }
}
