// Stand-in for the product's date format (see README): the default pattern is dd/MM/yyyy and
// parsing is strict.
package com.jaldefen.toolkit.utility;

public class SimpleDateFormat extends java.text.SimpleDateFormat {

	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_PATTERN = "dd/MM/yyyy";

	public SimpleDateFormat() {
		this(DEFAULT_PATTERN);
	}

	public SimpleDateFormat(String pattern) {
		super(pattern);
		setLenient(false);
	}
}
