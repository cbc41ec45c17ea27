package com.vmware.vidm.usergroup.model.exceptions.acs;

/**
 * Thrown when an OAuth 2.0 token media is invalid.
 */
public class InvalidOAuth2TokenMediaException extends RuntimeException {
}
