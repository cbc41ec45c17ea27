package com.vmware.vidm.usergroup.model.exceptions.acs;

/**
 * Thrown when an OAuth 2.0 client is not found.
 */
public class OAuth2ClientNotFoundException extends RuntimeException {
}
