/*
 * Decides whether a token request passes fingerprint checks, as a future that fails when it does
 * not. For a refresh grant whose context carries a fingerprint, the fingerprint validator service
 * compares the user agent, request IP and tenant with that fingerprint. For other grants, if the
 * client names a network range, the tenant's org networks are loaded and the one with that UUID is
 * looked up. When that network has fingerprint ranges enabled, the request IP must fall inside its
 * ranges, and the network UUID is then recorded in the request context for claim generation.
 * Refresh grants return from their own branch and never reach the network check.
 */
package com.vmware.vidm.accesscontrol.tokengranter.fingerprint;

import com.tricipher.saas.to.net.IPAddress;
import com.tricipher.saas.to.net.IPAddressException;
import com.tricipher.saas.to.net.IPAddressRangeException;
import com.tricipher.saas.to.net.IPAddressRanges;
import com.vmware.horizon.restapi.manager.media.orgnetwork.OrgNetwork;
import com.vmware.horizon.tenant.TenantSettingsOperations;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidClientIPException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidFingerprintException;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2RequestContext;
import com.vmware.vidm.accesscontrol.model.TokenRequest;
import com.vmware.vidm.common.auth.token.fingerprint.AuthRequestContext;
import com.vmware.vidm.common.auth.token.fingerprint.AuthTokenFingerprintValidatorService;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FingerprintGenerationCriteriaValidator {

    private static final Logger log = LoggerFactory.getLogger(FingerprintGenerationCriteriaValidator.class);

    /**
     * Name passed to IPAddressRanges along with the org network's range data when the ranges are
     * parsed.
     */
    private static final String NETWORK_RANGES = "ranges";

    /**
     * Source of the tenant's org networks used for the network range check.
     */
    private final TenantSettingsOperations tenantSettingsOperations;
    private final AuthTokenFingerprintValidatorService authTokenFingerprintValidatorService;

    @Autowired
    public FingerprintGenerationCriteriaValidator(TenantSettingsOperations tenantSettingsOperations,
                                                  AuthTokenFingerprintValidatorService authTokenFingerprintValidatorService) {
        this.tenantSettingsOperations = tenantSettingsOperations;
        this.authTokenFingerprintValidatorService = authTokenFingerprintValidatorService;
    }

    /**
     * Public entry point; the only check it performs is the client IP and network range
     * validation.
     */
    public CompletableFuture<Void> validate(OAuth2AuthenticationContext oauth2AuthenticationContext,
                                            TokenRequest tokenRequest, OAuth2Client oAuth2Client) {
        return validateClientIpWithAssociatedNetworkRange(oauth2AuthenticationContext, tokenRequest,
                oAuth2Client);
    }

    CompletableFuture<Void> validateClientIpWithAssociatedNetworkRange(
                    OAuth2AuthenticationContext oAuth2AuthenticationContext, TokenRequest tokenRequest,
                    OAuth2Client oAuth2Client) {
        // Both outcomes of this branch return, so a refresh grant is judged only by its stored
        // fingerprint, never by the client's network range.
        if (tokenRequest.getGrantType().equals(GrantType.REFRESH_TOKEN)) {
            String refreshTokenFingerprint = oAuth2AuthenticationContext.getoAuth2ClientAuthenticationContext()
                            .getFingerprint();
            // Without a fingerprint there is nothing to compare, so the request passes.
            if (StringUtils.isBlank(refreshTokenFingerprint)) {
                log.debug("Fingerprint in refresh token context not found, skipping validation");
                return CompletableFuture.completedFuture(null);
            }
            log.debug("Validating ip address against refresh token context");
            return authTokenFingerprintValidatorService.validateFingerprint(tokenRequest.getTenantId(),
                            new AuthRequestContext(tokenRequest.getUserAgent(),
                                                   tokenRequest.getRequestIp())
                                                                   .withTenantId(tokenRequest.getTenantId()),
                            oAuth2AuthenticationContext.getoAuth2UserAuthenticationContext().getRefreshTokenId(),
                            refreshTokenFingerprint).thenAccept((isValid) -> {
                                // Only an explicit false fails the request; a true or null result
                                // lets it through. The exception thrown here completes the
                                // returned future exceptionally.
                                if (Boolean.FALSE.equals(isValid)) {
                                    log.warn("[validateClientIpWithAssociatedNetworkRange] Fingerprint validation "
                                                    + "in refresh token context failed");
                                    throw InvalidFingerprintException.invalidFingeprint();
                                }
                            });
        }
        // Clients without a configured network range skip the network check entirely.
        if (oAuth2Client.getFingerprintNetworkRange() == null) {
            log.debug("Network range validation not applicable. Skipping validation..");
            return CompletableFuture.completedFuture(null);
        }
        // Only the org network configured on the client is checked against the request IP
        return tenantSettingsOperations.forTenant(oAuth2Client.getTenantId())
                        .getOrgNetworks().exceptionally(e -> {
                            Throwable cause = ExceptionUtils.cleanse(e);
                            log.error("Could not get orgnetwork ", cause);
                            throw new ServiceCommunicationException(cause);
                        }).thenAccept(orgNetworks -> orgNetworks
                                        .getItems()
                                        .stream()
                                        .filter(orgNetwork -> oAuth2Client.getFingerprintNetworkRange()
                                                        .equals(orgNetwork.getUuid()))
                                        .findAny()
                                        .ifPresent((orgNetwork) -> isValidForNetwork(oAuth2AuthenticationContext,
                                                                                     orgNetwork,
                                                                                     tokenRequest.getRequestIp())));
    }

    /**
     * Checks run in order: the network's enable flag, IP parsing, range parsing, then range
     * membership. Any failure throws InvalidClientIPException, and the UUID is recorded only after
     * every check passes. Throws from inside thenAccept, so failures surface through the returned
     * future.
     */
    private void isValidForNetwork(OAuth2AuthenticationContext oAuth2AuthenticationContext, OrgNetwork orgNetwork,
                                   String requestIp) {
        if (!orgNetwork.isEnableTokenFingerprintRange()) {
            log.debug("EnableTokenFingerprintRange disabled. IP validation based on network range skipped");
            return;
        }
        long ip;
        try {
            // Any exception while parsing the request IP is treated as an invalid client IP rather
            // than passed through.
            ip = IPAddress.parseLong(requestIp);
        } catch (Exception ex) {
            log.warn("clientIp is not valid address: {}", requestIp);
            throw InvalidClientIPException.invalidIpException();
        }
        IPAddressRanges ranges;
        try {
            ranges = new IPAddressRanges(orgNetwork.getIpAddressRanges(), NETWORK_RANGES);
        } catch (IPAddressException | IPAddressRangeException | JSONException e) {
            log.warn("Error while resolving orgNetworks for ip: {}", requestIp, e);
            throw InvalidClientIPException.invalidIpException();
        }
        // An IP that parses but lies outside every configured range is rejected the same way as an
        // unparsable one.
        if (!ranges.isInRange(ip)) {
            throw InvalidClientIPException.invalidIpException();
        }
        setFingerprintUUIDForClaimGeneration(oAuth2AuthenticationContext, orgNetwork);
    }

    /**
     * Reuses the request context if one is already attached so its other settings are kept;
     * otherwise a new one is created. The org network UUID is set on that context.
     */
    private void setFingerprintUUIDForClaimGeneration(OAuth2AuthenticationContext oAuth2AuthenticationContext,
                                                      OrgNetwork orgNetwork) {
        OAuth2RequestContext oAuth2RequestContext =
                        oAuth2AuthenticationContext.getoAuth2RequestContext() != null
                                ? oAuth2AuthenticationContext.getoAuth2RequestContext() : new OAuth2RequestContext();
        oAuth2AuthenticationContext.withOAuth2RequestContext(
                                        oAuth2RequestContext.withFingerprintNetworkRange(orgNetwork.getUuid()));
    }

}
