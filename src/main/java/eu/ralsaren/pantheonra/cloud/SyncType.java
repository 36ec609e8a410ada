/*
 * Passed together with a full-sync flag when SyncProgressHelper starts a sync.
 */
package eu.ralsaren.pantheonra.cloud;

public enum SyncType {
	UPLOAD,
	DOWNLOAD,
	BOTH;
}
