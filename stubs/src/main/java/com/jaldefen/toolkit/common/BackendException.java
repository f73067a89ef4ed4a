// Stand-in for the product's back-end exception, which is not to be had (see README).
package com.jaldefen.toolkit.common;

public class BackendException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public BackendException() {
		this(0, null);
	}

	public BackendException(int errorCode) {
		this(errorCode, null);
	}

	public BackendException(String message) {
		this(0, message);
	}

	public BackendException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
