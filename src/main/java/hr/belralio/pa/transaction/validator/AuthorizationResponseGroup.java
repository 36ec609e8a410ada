/*
 * Names four outcomes, combining offline or online with approved or declined.
 */
package hr.belralio.pa.transaction.validator;

public enum AuthorizationResponseGroup {
	OFFLINE_APPROVED,
	OFFLINE_DECLINED,
	ONLINE_APPROVED,
	ONLINE_DECLINED;
}
