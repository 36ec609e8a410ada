/*
 * General server reply with a status, a message, and an error id and text.
 */
package eu.ralsaren.pantheonra.cloud.types;

public class ServerResponse {

    public String error_id;
    public String error_message;
    public String message;
    public String status;
}
