package hr.belralio.pa.transaction;

import hr.belralio.pa.transaction.validator.AuthorizationResponseGroup;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Two-character authorization response codes. Each is tied to a group, and the group drives the
 * approval and decline checks below.
 */
public enum AuthorizationResponseCode {
	/** The SAF Request (SAF Conf.) contains a chip-detected Offline Decline indicator */
	OFFLINE_DECLINED_NOT_PROCESSED	("Z0", AuthorizationResponseGroup.OFFLINE_DECLINED),
	/** The SAF Request contains a chip-requested Offline Decline indicator */
	OFFLINE_DECLINED				("Z1", AuthorizationResponseGroup.OFFLINE_DECLINED),
	/** Reserved */
	OFFLINE_DECLINED_RESERVED		("Z2", AuthorizationResponseGroup.OFFLINE_DECLINED),
	/** Set by the terminal when it is ready to go online and it cannot modify the
	cryptogram, so it requests Offline Decline. It is not sent to the Acquirer. It is used by
	the terminal to fill the proper position in the F55. */
	OFFLINE_DECLINED_UNABLE_TO_GO_ONLINE ("Z3", AuthorizationResponseGroup.OFFLINE_DECLINED),
	/** The card forced Offline Decline when the terminal requested Online Approval */
	ONLINE_APPROVAL_REJECTED_BY_CARD("Z4", AuthorizationResponseGroup.OFFLINE_DECLINED),
	/** The terminal rebuilds the F55 in order to send an Offline Decline in F39 towards the Acquirer when it does not receive any response from the card */
	ONLINE_APPROVAL_REJECTED_BY_TERMINAL ("Z5", AuthorizationResponseGroup.OFFLINE_DECLINED),

	/** The SAF Request contains a chip-requested Offline Approval indicator */
	OFFLINE_APPROVED				("Y1", AuthorizationResponseGroup.OFFLINE_APPROVED),
	/** Reserved */
	OFFLINE_APPROVED_RESERVED		("Y2", AuthorizationResponseGroup.OFFLINE_APPROVED),
	/** Set by the terminal when it is ready to go online and it cannot modify the
	cryptogram so it requests Offline Approval. It is not sent to the Acquirer. It is used by
	the terminal to fill the proper position in the F55 */
	OFFLINE_APPROVED_UNABLE_TO_GO_ONLINE ("Y3", AuthorizationResponseGroup.OFFLINE_APPROVED),

	/** An issuer-defined response code (except "00") indicates decline. */
	ONLINE_DECLINED					("**", AuthorizationResponseGroup.ONLINE_DECLINED),
	/** An issuer-defined response code of "00" indicates approval. */
	ONLINE_APPROVED					("00", AuthorizationResponseGroup.ONLINE_APPROVED);

	private static final String ONLINE_DECLINED_CODE_TEMPLATE = "**";
			
	private static final Map<String,AuthorizationResponseCode> lookupByCode = new HashMap<String, AuthorizationResponseCode>();
	private static final Map<String,AuthorizationResponseCode> lookupByName = new HashMap<String, AuthorizationResponseCode>();
		
	/**
	 * Matches the constant name exactly and is case-sensitive. Unknown names return null.
	 */
	public static AuthorizationResponseCode getByName(String name) {
		return lookupByName.get(name);
	}
	
	/**
	 * Any code missing from the table maps to ONLINE_DECLINED, including null and every
	 * issuer-defined decline such as "05". This method never returns null.
	 */
	public static AuthorizationResponseCode getByCode(String code) {
		AuthorizationResponseCode authorizationResponseCode = lookupByCode.get(code);
		if (authorizationResponseCode == null) {
			return ONLINE_DECLINED;
		}
		return authorizationResponseCode;
	}

    static {
    	// Both maps are filled once during class initialization and only read afterwards. Codes
    	// are distinct, so no entry overwrites another.
    	for (AuthorizationResponseCode authorizationResponseCode : EnumSet.allOf(AuthorizationResponseCode.class)) {
    		lookupByCode.put(authorizationResponseCode.code, authorizationResponseCode);
    		lookupByName.put(authorizationResponseCode.name(), authorizationResponseCode);
    	}
    }
	
	private String code;
	private AuthorizationResponseGroup authorizationResponseGroup;
		
	AuthorizationResponseCode(String code, AuthorizationResponseGroup authorizationResponseGroup) {
		this.code = code;
		this.authorizationResponseGroup = authorizationResponseGroup;
	}
	
	public String getCode() {
		return code;
	}
			
	/**
	 * Identifies approval authorization response codes.
	 * @return True if this authorization response code interprets as approval.
	 */
	public boolean isApprovalCode() {
		// True for both the offline and the online approval groups.
		return isOfflineApprovalCode() || isOnlineApprovalCode();
	}

	public boolean isOfflineApprovalCode() {
		return authorizationResponseGroup == AuthorizationResponseGroup.OFFLINE_APPROVED;		
	}

	public boolean isOnlineApprovalCode() {
		return authorizationResponseGroup == AuthorizationResponseGroup.ONLINE_APPROVED;
	}

	public boolean isOfflineDeclineCode() {
		return authorizationResponseGroup == AuthorizationResponseGroup.OFFLINE_DECLINED;
	}

	public boolean isOnlineDeclinedCode() {
		// Defined as the complement of the other three groups, so any code outside them counts as
		// an online decline.
		return isOfflineApprovalCode() == false && isOfflineDeclineCode() == false && isOnlineApprovalCode() == false;
	}
}
