/*
 * Attaches fingerprint data to a one-time token pair during redemption. It reads a per-tenant
 * on/off flag and a JSON fingerprint config from tenant configuration, resolves at most one
 * configured org network whose IP ranges contain the request IP, and builds a fingerprint claim
 * from the user agent, IP and that network. Each step is an asynchronous stage on the injected
 * executor. Config and org-network lookup failures fall back to defaults (flag false, empty
 * config, no network) instead of failing the chain. The token inside the pair is changed in place,
 * and the same pair is returned.
 */
package com.vmware.vidm.token;

import static java.lang.Boolean.parseBoolean;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.CompletableFuture.supplyAsync;

import com.google.common.annotations.VisibleForTesting;
import com.tricipher.saas.to.net.IPAddress;
import com.tricipher.saas.to.net.IPAddressException;
import com.tricipher.saas.to.net.IPAddressRangeException;
import com.tricipher.saas.to.net.IPAddressRanges;
import com.vmware.horizon.restapi.manager.media.orgnetwork.OrgNetwork;
import com.vmware.horizon.tenant.TenantSettingsOperations;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.fingerprint.config.TokenFingerprintConfig;
import com.vmware.vidm.common.auth.token.fingerprint.generate.FingerprintBuilder;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.config.ConfigOperations;
import com.vmware.vidm.token.datastore.model.FingerprintMetadata;
import com.vmware.vidm.token.exception.InvalidOtaTokenException;
import com.vmware.vidm.token.model.OneTimeTokenContext;
import com.vmware.vidm.token.model.OneTimeTokenRedemptionRequest;
import com.vmware.vidm.token.model.TokenPair;

import io.vertx.core.json.Json;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class TokenFingerprintService {
    private static final Logger log = LoggerFactory.getLogger(TokenFingerprintService.class);

    /**
     * Config key whose value is JSON decoded into TokenFingerprintConfig; a value that cannot be
     * fetched or decoded yields an empty config.
     */
    public static final String TOKEN_FINGERPRINT_CONFIG = "tokenFingerprintConfig";
    /**
     * Config key of the tenant flag; its string value goes through parseBoolean, so only "true" in
     * any letter case turns fingerprinting on.
     */
    public static final String ORG_ENABLE_TOKEN_FINGERPRINT = "orgEnableTokenFingerprint";
    /**
     * Name passed along with the org network's range data when building IPAddressRanges in
     * isValidForNetwork.
     */
    private static final String NETWORK_RANGES = "ranges";

    /**
     * Claim name under which the generated fingerprint is stored in the token's
     * OneTimeTokenContext.
     */
    public static final String FINGERPRINT_CLAIM = "fp";

    private final ConfigOperations configOperations;
    private final TenantSettingsOperations tenantSettingsOperations;
    /**
     * Runs every async stage of the chains below, so follow-up work never runs on the config or
     * tenant-settings threads.
     */
    private ContextPassingExecutor executor;

    @Autowired
    public TokenFingerprintService(TenantSettingsOperations tenantSettingsOperations, ConfigOperations configOperations,
            @Qualifier("businessOperationsExecutorToken") ContextPassingExecutor executor) {
        this.tenantSettingsOperations = tenantSettingsOperations;
        this.configOperations = configOperations;
        this.executor = executor;
    }


    public CompletableFuture<TokenPair> addFingerprintInfo(String tenantId, TokenPair otaTokenPair,
                                                           OneTimeTokenRedemptionRequest oneTimeTokenRedemptionRequest) {

        // With no request IP nothing is attached: no metadata, no claim, and no config lookup, and
        // the original pair comes back in an already completed future.
        if (StringUtils.isBlank(oneTimeTokenRedemptionRequest.getIpAddress())) {
            log.debug("Skipping adding fingerprint metadata & claim as IP Address is missing in OTA request");
            return completedFuture(otaTokenPair);
        }

        log.debug("Fetching {} for Tenant: {} from CDS", ORG_ENABLE_TOKEN_FINGERPRINT, tenantId);

        return getOrgFingerprintFlag(tenantId)
                .thenComposeAsync(isOrgEnableTokenFingerprint -> {
                    // This also covers a failed flag lookup, because getOrgFingerprintFlag turns
                    // errors into false. The token still gets metadata holding the request IP and
                    // user agent, but no network and no claim.
                    if (Boolean.FALSE.equals(isOrgEnableTokenFingerprint)) {
                        log.debug("Skipping adding fingerprint as Tenant:{} is not configured for fingerprint", tenantId);
                        otaTokenPair.getToken().withFingerprintMetadata(fingerprintMetadataFromRequest(oneTimeTokenRedemptionRequest));
                        return completedFuture(otaTokenPair);
                    }

                    // Config, then metadata, then claim, each composed in order because the
                    // metadata needs the config's session networks and the claim needs both.
                    return getTokenFingerprintConfig(tenantId)
                            .thenComposeAsync(tokenFingerprintConfig -> buildFingerprintMetadata(tenantId, oneTimeTokenRedemptionRequest, tokenFingerprintConfig)
                                    .thenComposeAsync(fingerprintMetadata ->
                                                    generateFingerprintClaim(tokenFingerprintConfig, fingerprintMetadata)
                                                            .thenApply(fingerprintClaimOptional -> {

                                                                // An empty Optional from the builder means no claim
                                                                // is added, but the metadata below is still recorded
                                                                // on the token.
                                                                if (fingerprintClaimOptional.isPresent()) {
                                                                    OneTimeTokenContext oneTimeTokenContext = (OneTimeTokenContext) otaTokenPair.getToken().getContext();
                                                                    // The cast assumes the token's context, when
                                                                    // present, is a OneTimeTokenContext; a token without
                                                                    // a context gets a new one so the claim has
                                                                    // somewhere to live.
                                                                    oneTimeTokenContext = oneTimeTokenContext == null ? new OneTimeTokenContext() : oneTimeTokenContext;
                                                                    oneTimeTokenContext.withClaim(FINGERPRINT_CLAIM, fingerprintClaimOptional.get());
                                                                    otaTokenPair.getToken().withContext(oneTimeTokenContext);
                                                                }

                                                                // Metadata is set whether or not a claim was
                                                                // produced, so the stored token always shows the IP,
                                                                // user agent and any resolved network.
                                                                otaTokenPair.getToken().withFingerprintMetadata(fingerprintMetadata);
                                                                return otaTokenPair;
                                                            }), executor),
                                    executor);
                }, executor);
    }


    /**
     * Builds the claim synchronously and wraps it in a completed future so it composes with the
     * other stages. The third builder flag is true only when IP fingerprinting is on and a network
     * was resolved; for example, IP enabled but no matching network gives false, so the claim
     * leaves out the network range.
     */
    private CompletableFuture<Optional<String>> generateFingerprintClaim(TokenFingerprintConfig tokenFingerprintConfig,  FingerprintMetadata fingerprintMetadata) {

        FingerprintBuilder fingerprintBuilder = new FingerprintBuilder(tokenFingerprintConfig.getUserAgent(),
                tokenFingerprintConfig.getIpAddress(),
                tokenFingerprintConfig.getIpAddress() && fingerprintMetadata.getOrgNetworkId() != null, //If IP Address & Org Network both enabled
                tokenFingerprintConfig.getMonitoringMode())
                .withUserAgent(fingerprintMetadata.getUserAgent()) //from request
                .withIpAddress(fingerprintMetadata.getIpAddress()) //from request
                .withNetworkRange(fingerprintMetadata.getOrgNetworkId()); //from org network

        return completedFuture(fingerprintBuilder.build());
    }

    private CompletableFuture<Boolean> getOrgFingerprintFlag(String tenantId) {
        // A failed lookup is logged and mapped to false, so a config outage disables
        // fingerprinting instead of failing redemption.
        return configOperations.getTenantConfigItem("vidm",
                tenantId, ORG_ENABLE_TOKEN_FINGERPRINT, true)
                .thenApply(orgEnableTokenFingerprint -> parseBoolean(orgEnableTokenFingerprint.getValue()))
                .exceptionally(e -> { Throwable throwable = ExceptionUtils.cleanse(e);
                    log.warn("Failed to fetch tenant config item for tenant: {}. Skipping fingerprint addition to token",
                            tenantId, throwable);
                    return false;
                });
    }

    private CompletableFuture<TokenFingerprintConfig> getTokenFingerprintConfig(String tenantId) {
        // Decode errors thrown inside thenApply also reach exceptionally, so malformed JSON
        // produces the same empty config as a failed fetch. An empty config has no session
        // networks, so no network is resolved.
        return configOperations.getTenantConfigItem("vidm",
                tenantId, TOKEN_FINGERPRINT_CONFIG, true)
                .thenApply(configItem -> {
                    return Json.decodeValue(configItem.getValue(), TokenFingerprintConfig.class);
                })
                .exceptionally(e -> { Throwable throwable = ExceptionUtils.cleanse(e);
                    log.warn("Failed to fetch tenant Fingerprint config for tenant: {}. Using Empty Fingerprint config.",
                            tenantId, throwable);
                    return new TokenFingerprintConfig();
                });
    }

    /**
     * Metadata holding only request data. It is used as-is when fingerprinting is disabled and as
     * the base that buildFingerprintMetadata adds a network id to.
     */
    private FingerprintMetadata fingerprintMetadataFromRequest(OneTimeTokenRedemptionRequest oneTimeTokenRedemptionRequest) {
        return new FingerprintMetadata()
                .withIpAddress(oneTimeTokenRedemptionRequest.getIpAddress())
                .withUserAgent(oneTimeTokenRedemptionRequest.getUserAgent());
    }

    @VisibleForTesting
    protected CompletableFuture<FingerprintMetadata> buildFingerprintMetadata(String tenantId,
                                                                    OneTimeTokenRedemptionRequest oneTimeTokenRedemptionRequest,
                                                                    TokenFingerprintConfig fingerprintConfig) {


        // Three stages: pick the configured network id, check it against the tenant's org networks
        // and the request IP, then build the metadata with the network id only if that check
        // passed.
        return supplyAsync(() -> {
            // No configured session networks means no network in the metadata; the later stages
            // just copy request data.
            if (fingerprintConfig.getSessionNetworks() == null || fingerprintConfig.getSessionNetworks().isEmpty()) {
                return Optional.empty();
            }

            // Only the first entry of the session network collection is used. A value that is not
            // UUID text makes UUID.fromString throw, which fails the returned future.
            UUID orgNetworkUuid = UUID.fromString(fingerprintConfig.getSessionNetworks().stream().findFirst().get());
            return Optional.of(orgNetworkUuid);

        }, executor ).thenComposeAsync(networkUuidFromConfig -> {
            // Skips the tenant-settings call entirely when no network was configured.
            if (!networkUuidFromConfig.isPresent()) {
                return completedFuture(Optional.empty());
            }

            //Keep the network only if it exists and the request IP falls in its ranges
            return filterValidOrgNetworks(tenantId, oneTimeTokenRedemptionRequest.getIpAddress(), networkUuidFromConfig);
        }, executor).thenApplyAsync(optionalOrgNetworkUuid -> {
            // The metadata is rebuilt from the request here, and the network id is added only when
            // filterValidOrgNetworks returned one.
            FingerprintMetadata fingerprintMetadata = fingerprintMetadataFromRequest(oneTimeTokenRedemptionRequest);
            optionalOrgNetworkUuid.ifPresent(fingerprintMetadata::withNetworkId);
            return fingerprintMetadata;
        }, executor);

    }

    /**
     * Looks up the tenant's org networks, finds the one whose uuid equals the configured id, and
     * keeps it only if the request IP falls inside its ranges. Callers must pass a present
     * Optional, because get() is called on it.
     */
    private CompletableFuture<Optional<UUID>> filterValidOrgNetworks(String tenantId, String ipAddress, Optional<?> optionalOrgnetworkUuid) {


        return tenantSettingsOperations.forTenant(tenantId)
                .getOrgNetworks()
                .thenApplyAsync(orgNetworks -> {


                    // Non-matching ids give an empty result. An IP outside the ranges also gives
                    // empty, because the second filter drops the network found by findAny.
                    return orgNetworks.getItems()
                            .stream()
                            //check if config org network id and current org network id is equal
                            .filter(orgNetwork -> orgNetwork.getUuid().equals(optionalOrgnetworkUuid.get()))
                            .findAny()
                            .filter(orgNetwork -> isValidForNetwork(orgNetwork, ipAddress))
                            .map(OrgNetwork::getUuid);
                }, executor)
                .exceptionally(e -> { Throwable throwable = ExceptionUtils.cleanse(e);
                    // This also catches the InvalidOtaTokenException thrown by isValidForNetwork
                    // inside the stage above. An unparsable IP or range set therefore ends as "no
                    // network" plus a warning, not as a failed redemption.
                    log.warn("Failed to fetch OrgNetworks for tenant:{}", tenantId, throwable);
                    return Optional.empty();
                });

    }





    /**
     * Checks whether the request IP lies within the ranges of the given orgNetwork.
     * @return true if in the given org network ip range else false
     */
    private boolean isValidForNetwork(OrgNetwork orgNetwork, String requestIp) {
        // The IP is parsed into a long so it can be compared numerically against the network's
        // ranges.
        long ip;
        try {
            // Any parse failure, whatever its type, is logged and rethrown as
            // InvalidOtaTokenException carrying the request IP.
            ip = IPAddress.parseLong(requestIp);
        }
        catch (Exception ex) {
            log.warn("clientIp is not valid address: {}", requestIp);
            throw InvalidOtaTokenException.withInvalidIpAddress(requestIp);
        }

        IPAddressRanges ranges;

        try {
            // Range data that cannot be parsed raises the same InvalidOtaTokenException as a bad
            // IP, so callers cannot tell the two apart.
            ranges = new IPAddressRanges(orgNetwork.getIpAddressRanges(), NETWORK_RANGES);
        }
        catch (IPAddressException | IPAddressRangeException | JSONException e) {
            log.warn("Error while resolving orgNetworks for ip: {}", requestIp, e);
            throw InvalidOtaTokenException.withInvalidIpAddress(requestIp);
        }
        return ranges.isInRange(ip);
    }

}
