/*
 * Enum of server error codes, grouped by hundreds: 1xx for parameters, users, auth keys and device
 * logins, 2xx for groups and members, 3xx for places.
 */
package com.elvivan.brown.util;

/**
 * Error codes the server names in a 422 answer (codeName is the constant name), each with its numeric code.
 */
public enum ErrorCode {
	INVALID_PARAMETER(100),
	INVALID_USER(101),
	INVALID_AUTH_KEY(102),
	MULTI_DEVICE_LOGIN(103),
	MEMBER_NUMBER_EXCEED(200),
	GROUP_NUMBER_EXCEED(201),
	GROUP_MODIFICATION_EXCEPTION(202),
	PLACE_NUMBER_EXCEED(300),
	DUPLICATED_PLACE_NAME(301),
	DUPLICATED_PLACE_COORDINATE(302);

	private final int fCode;

	private ErrorCode(final int code) {
		fCode = code;
	}

	public int getCode() {
		return fCode;
	}
}
