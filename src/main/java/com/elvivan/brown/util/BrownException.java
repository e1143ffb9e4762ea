/*
 * Unchecked exception carrying an ErrorCode; callers such as FacebookLoginHelper branch on
 * getErrorCode, and getCode gives the numeric value.
 */
package com.elvivan.brown.util;

/**
 * An error reported by the server (or found locally) with its ErrorCode; the message is the cause text, else the code name.
 */
public class BrownException extends RuntimeException {

	private static final long serialVersionUID = 6083562218745920187L;

	private final ErrorCode fErrorCode;

	public BrownException(final ErrorCode errorCode, final String cause) {
		// errorCode must not be null: its name is read when cause is null, and getCode reads it
		// later.
		super(cause != null ? cause : errorCode.name());
		fErrorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return fErrorCode;
	}

	public int getCode() {
		return fErrorCode.getCode();
	}
}
