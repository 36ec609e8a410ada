/*
 * Declares a single callback that receives a status as a string.
 */
package eu.ralsaren.pantheonra.cloud;

public interface IsyncStatusUpdatable {

	void updateSyncStatus(String status);
}
