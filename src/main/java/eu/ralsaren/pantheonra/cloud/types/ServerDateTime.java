/*
 * Holds a status and the server's date and time, kept as unparsed text.
 */
package eu.ralsaren.pantheonra.cloud.types;

public class ServerDateTime {

    public String status;
    public String server_datetime;
}
