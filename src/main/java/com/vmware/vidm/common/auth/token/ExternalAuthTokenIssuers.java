/*
 * Gives trusted external issuers keyed by iss value and checks a raw token's signature, yielding
 * the issuer on success.
 */
package com.vmware.vidm.common.auth.token;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface ExternalAuthTokenIssuers {

	Map<String, ExternalAuthTokenIssuer> getIssuers();

	CompletableFuture<Optional<ExternalAuthTokenIssuer>> validateSignature(String tokenValue);
}
