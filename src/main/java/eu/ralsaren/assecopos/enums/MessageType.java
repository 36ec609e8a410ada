/*
 * Names message kinds by a two-digit code. fromCode maps a received code to its kind through a map
 * filled at class load.
 */
package eu.ralsaren.assecopos.enums;

import java.util.HashMap;

public enum MessageType {
	REQUEST("ECR Request", "00"), RESPONSE("POS Response", "10"), HOLD("POS Hold", "20"),
	ERROR("POS Error", "22");
	
	private static HashMap<String, MessageType> map = new HashMap<String, MessageType>();
	static{
		for(int i=0; i<MessageType.values().length; i++) {
			MessageType it = MessageType.values()[i];
			map.put(it.code, it);
		}
	}
	
	private String name;
	private String code;
	
	/**
	 * Takes the name first and the code second, the reverse of the other enums here.
	 */
	MessageType(String name, String code) {
		this.name = name;
		this.code = code;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getNane() {
		return name;
	}
	
	/**
	 * Returns null for any code other than "00", "10", "20" or "22".
	 */
	public static MessageType fromCode(String code) {
		return map.get(code);
	}
}
