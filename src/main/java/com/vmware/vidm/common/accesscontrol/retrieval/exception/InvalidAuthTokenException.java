/*
 * Unchecked exception for auth token problems met while fetching rules. Instances come only from
 * the static factories, and each factory pairs the exception with one fixed message constant.
 */
package com.vmware.vidm.common.accesscontrol.retrieval.exception;

public class InvalidAuthTokenException extends RuntimeException {

	public static final String INVALID_RULES_LINK_MESSAGE = "Rule re-fetch link is null or not present in the auth token.";
	public static final String NULL_AUTH_TOKEN_MESSAGE = "Auth token cannot be null.";
	public static final String INVLID_RULES_CLAIM_MESSAGE = "The rule claims is not valid.";
	public static final String INVALID_AUTH_TOKEN_TO_FETCH_RULES = "Cannot fetch rules from the AccessControl service.";
    public static final String INVALID_SERVICE_AUTH_TOKEN = "Invalid Service Auth Token";

	/**
	 * Private, so no other message can be supplied and getMessage() always equals one of the
	 * constants above.
	 */
	private InvalidAuthTokenException(String message) {
        super(message);
	}

	public static InvalidAuthTokenException invalidRuleLink()	{
		return new InvalidAuthTokenException(INVALID_RULES_LINK_MESSAGE);
	}

	public static InvalidAuthTokenException nullToken() {
		return new InvalidAuthTokenException(NULL_AUTH_TOKEN_MESSAGE);
	}

	public static InvalidAuthTokenException invalidRules() {
		return new InvalidAuthTokenException(INVLID_RULES_CLAIM_MESSAGE);
	}

	/**
	 * No cause is attached, so the stack trace ends here and does not show the underlying failure.
	 */
	public static InvalidAuthTokenException failedToFetchRules() {
		return new InvalidAuthTokenException(INVALID_AUTH_TOKEN_TO_FETCH_RULES);
	}
	
	public static InvalidAuthTokenException invalidServiceToken() {
		return new InvalidAuthTokenException(INVALID_SERVICE_AUTH_TOKEN);
	}
}
