/*
 * Wraps work in a database transaction, ending it in finally so it closes even when the body
 * throws.
 */
package app.fiscal2;

import db.DbSession;

public class ResourceGuard
{
    public void guard(FiscalTarget manager)
    {
        DbSession.beginTransaction2();

        try {
            throw new NullPointerException();
        } finally {
            DbSession.endTransaction2();
        }
    }
}
