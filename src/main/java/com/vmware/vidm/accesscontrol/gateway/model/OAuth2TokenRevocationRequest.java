/*
 * Immutable holder for one OAuth2 client UUID, which is set only through the constructor.
 */
package com.vmware.vidm.accesscontrol.gateway.model;

import java.util.UUID;

public class OAuth2TokenRevocationRequest {
	private UUID oauth2ClientId;

	public OAuth2TokenRevocationRequest(UUID oauth2ClientId) {
		this.oauth2ClientId = oauth2ClientId;
	}

	public UUID getOauth2ClientId() {
		return oauth2ClientId;
	}
}
