/*
 * Runs its body inside a database transaction, and the end call sits in finally so it runs even
 * when the body throws.
 */
package fiscal;

import db.DbSession;

public class FiscalTransaction {
	
	public void processTransaction(FiscalContext context)
	{
		DbSession.beginTransaction2();
		try {

			FiscalResult result = context.result;
			throw new NullPointerException();
			
	    } finally {
	    	DbSession.endTransaction2();
	    }
	}
}
