/*
 * Describes the supported scale models, each with a code, a display name and a page width, and
 * maps codes back to constants.
 */
package eu.ralsaren.pantheonra.enums;

import java.util.HashMap;

public enum ScaleModel implements INamed {
	G30("G30", "Libela G30",0);

	private String code;
	private String name;
	private int pageWidth;

	private static HashMap<String, ScaleModel> map = new HashMap<>();

	static {
		for (int i = 0; i < ScaleModel.values().length; i++) {
			map.put(ScaleModel.values()[i].code, ScaleModel.values()[i]);
		}
	}

	private ScaleModel(String code, String name, int pageWidth) {
		this.code = code;
		this.name = name;
		this.pageWidth = pageWidth;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getName() {
		return name;
	}

	public int getPageWidth() {
		return pageWidth;
	}

	/**
	 * fromCode("G30") gives G30, and any other code gives null.
	 */
	public static ScaleModel fromCode(String code) {
		return map.get(code);
	}
}
