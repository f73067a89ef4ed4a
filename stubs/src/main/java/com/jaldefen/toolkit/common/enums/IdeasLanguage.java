// Stand-in for the product's languages (see README): ISO 639-1 codes; a code that is not
// listed resolves to UNUSED.
package com.jaldefen.toolkit.common.enums;

public enum IdeasLanguage {
	UNUSED("none"), EN("en"), IT("it"), FR("fr"), DE("de"), ES("es"), PT("pt"), NL("nl"), JA("ja"), ZH("zh");

	private final String code;

	IdeasLanguage(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public static IdeasLanguage get(String code) {
		for (IdeasLanguage l : values()) {
			if (l.code.equalsIgnoreCase(code)) {
				return l;
			}
		}
		return UNUSED;
	}
}
