/*
 * Checked exception that carries a message and, through the second constructor, an underlying
 * cause.
 */
package work.exceptions;

public class WrappedException extends Exception{
    public WrappedException(String message){
        super(message);
    }
    public WrappedException(String message, Throwable t){
        super(message, t);
    }
}
