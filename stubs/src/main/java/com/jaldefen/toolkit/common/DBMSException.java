// Stand-in for the product's database exception, which is not to be had (see README).
package com.jaldefen.toolkit.common;

public class DBMSException extends BackendException {

	private static final long serialVersionUID = 1L;

	public DBMSException(int errorCode) {
		super(errorCode);
	}

	public DBMSException(int errorCode, String message) {
		super(errorCode, message);
	}
}
