/*
 * Shows, through log lines only, how a transaction begun on a second thread interacts with one
 * already open on the main thread. Main begins a transaction and saves a partner, then starts the
 * thread, which begins its own transaction, saves another partner and ends without marking
 * success. Main then sleeps, marks its own work successful and ends. A third transaction looks up
 * main's partner by its rowId and logs whatever it finds.
 */
package eu.ralsaren.pantheonra.test;

import db.DbSession;
import app.model.Partner;
import eu.ralsaren.pantheonra.monitor.Log;

public class DbSessionTest {

	public static void runTests() {
		// Test which demonstrates just how bad using threads for transactions are.
		
		Log.debug("eu.ralsaren.pantheonra", "run DbSession tests");
		
		Log.debug("eu.ralsaren.pantheonra", "== BAD CASE ==");
		
		// Thread which inserts just one partner
		Thread t = new Thread() {
			@Override
			public void run() {

				Log.debug("eu.ralsaren.pantheonra", ".. thread: begin transaction");
				// The thread is started only after main has saved, so this begin runs while main's
				// transaction is still open.
				DbSession.beginTransaction2();
				try {
					Log.debug("eu.ralsaren.pantheonra", ".. thread: save partner 'BAD:thread'");
					Partner partner = new Partner();
					partner.name = "BAD:thread";
					partner.save();
				
					Log.debug("eu.ralsaren.pantheonra", ".. thread: inserted ID=" + partner.rowId);
					
					Log.debug("eu.ralsaren.pantheonra", ".. thread: don't mark as successfull");
				} finally {
					
					Log.debug("eu.ralsaren.pantheonra", ".. thread: end transaction");
					DbSession.endTransaction2();
				}

			}
		};
		
		
		Log.debug("eu.ralsaren.pantheonra", ".. main: begin transaction");
		DbSession.beginTransaction2();
		Long partner_id;
		try {
			Log.debug("eu.ralsaren.pantheonra", ".. main: save partner 'BAD:main'");
			Partner partner = new Partner();
			partner.name = "BAD:main";
			partner.save();
			// If save throws, finally ends the transaction and the exception skips the lookup
			// below. So partner_id is always assigned when it is read.
			partner_id = partner.rowId;
			Log.debug("eu.ralsaren.pantheonra", ".. main: inserted ID=" + partner.rowId);

			Log.debug("eu.ralsaren.pantheonra", ".. main: wait 2 seconds for thread to do it's job...");
			t.start();
			try {
				// The 2000 ms sleep is the only ordering. Nothing joins the thread, so it may
				// still be running when main marks success.
				Thread.sleep(2000);
				Log.debug("eu.ralsaren.pantheonra", ".. main: done waiting");
			} catch (InterruptedException e) {
				Log.debug("eu.ralsaren.pantheonra", ".. main: interrupted");
				e.printStackTrace();
			}
			
			Log.debug("eu.ralsaren.pantheonra", ".. main: mark as successfull");
			DbSession.markTransactionSuccessful();
		} finally {
			Log.debug("eu.ralsaren.pantheonra", ".. main: end transaction");
			DbSession.endTransaction2();
		}
		
		// Open a new transaction to check if partner exists
		DbSession.beginTransaction2();
		try {
			Log.debug("eu.ralsaren.pantheonra", ".. main: get partner with ID " + partner_id);
			Partner partner = Partner.findByPartnerId(partner_id);
			Log.debug("eu.ralsaren.pantheonra", ".. main: expected to get null to prove BAD case, got partner " + partner);
			Log.debug("eu.ralsaren.pantheonra", ".. main: mark as successfull");
			DbSession.markTransactionSuccessful();
		} finally {
			Log.debug("eu.ralsaren.pantheonra", ".. main: end transaction");
			DbSession.endTransaction2();
		}
	}
	
}
