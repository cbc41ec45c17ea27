/*
 * Unchecked exception raised when a client-credential token request fails, carrying the HTTP
 * status (-1 when there was none) and a message in the form "{ statusCode = ..., errorCode = ...,
 * errorDetail = ... }". Unexpected errors use -1 and "unknown", unexpected statuses keep the
 * status with "unknown", and unauthorized responses keep both the status and the supplied error
 * code.
 */
package com.vmware.vidm.usergroup.provisioning.exceptions;

import com.vmware.vidm.common.http.client.exception.HttpServerException;

public class ClientCredentialAuthFailedException extends RuntimeException {

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	/**
	 * Returns this so each factory can chain it straight onto construction.
	 */
	public ClientCredentialAuthFailedException setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
		return this;
	}

	/**
	 * -1 means no HTTP status was received.
	 */
	private int httpStatusCode = -1;
	public ClientCredentialAuthFailedException(String message, Throwable ex) {
		super(message, ex);
	}

	private static final String UNKNOWN_ERROR_CODE = "unknown";

	public static ClientCredentialAuthFailedException forUnexpectedError(Throwable ex) {
		// A null ex.getMessage() appears as the text "null" in the built message, because string
		// concatenation renders null that way.
		return new ClientCredentialAuthFailedException(formatMessage(-1, UNKNOWN_ERROR_CODE, ex.getMessage()), ex).setHttpStatusCode(-1);
	}
	public static ClientCredentialAuthFailedException forUnexpectedStatusCode(HttpServerException ex, int statusCode, String errorDetail) {
		return new ClientCredentialAuthFailedException(formatMessage(statusCode, UNKNOWN_ERROR_CODE, errorDetail), ex).setHttpStatusCode(statusCode);
	}
	public static ClientCredentialAuthFailedException forUnauthorized(HttpServerException ex, int statusCode, String errorCode, String errorDetail) {
		return new ClientCredentialAuthFailedException(formatMessage(statusCode, errorCode, errorDetail), ex).setHttpStatusCode(statusCode);
	}

	/**
	 * For example, formatMessage(401, "invalid_client", "bad secret") gives "{ statusCode = 401,
	 * errorCode = invalid_client, errorDetail = bad secret }".
	 */
	private static String formatMessage(int statusCode, String errorCode, String errorDetail) {
		return "{ statusCode = "+statusCode+", errorCode = "+errorCode+", errorDetail = "+errorDetail+" }";
	}
}
