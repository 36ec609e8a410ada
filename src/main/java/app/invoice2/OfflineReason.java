package app.invoice2;

/** Reason for OFFLINE mode: NOINTERNET, BOUNDBOOK, SERVICE, TECHNICALERROR, BUSINESSNEEDS */
public enum OfflineReason {
	/**
	 * Names only; no codes or labels are attached to these reasons.
	 */
	NOINTERNET, BOUNDBOOK, SERVICE, TECHNICALERROR, BUSINESSNEEDS
}
