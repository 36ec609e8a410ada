/*
 * Checked exception that carries only a message, with no cause attached.
 */
package work.exceptions;

public class MessageException extends Exception{
    public MessageException(String message){
        super(message);
    }
}
