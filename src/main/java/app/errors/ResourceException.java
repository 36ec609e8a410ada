/*
 * Checked exception carrying a message string plus a freely settable public integer code.
 */
package app.errors;

class ResourceException
    extends Exception
{
    public int errorCode;

    public ResourceException( String command )
    {
        super( command );
    }
}
