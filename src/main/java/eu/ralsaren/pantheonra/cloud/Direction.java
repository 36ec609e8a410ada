/*
 * Lists three transfer directions: upload only, download only, or both.
 */
package eu.ralsaren.pantheonra.cloud;

public enum Direction {
	UPLOAD,DOWNLOAD,BOTH
}
