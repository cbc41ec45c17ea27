/*
 * Runs broker-facing OAuth 2.0 client operations as CompletableFuture chains whose continuation
 * stages run on the businessOperationsExecutor. Each operation loads the stored client, attaches
 * the ids of the effective rule sets recorded for that client, changes it, and passes the result
 * to OAuth2ClientService.updateOAuth2Client. Patching merges the present fields of an incoming
 * client onto the stored one. Before scopes and rule sets are merged, it enforces that a client
 * with the admin scope has rule sets and that a client without it has none. Secret rotation copies
 * the request's secondary secret and retire duration onto the client, and counts each successful
 * rotation in telemetry.
 */
package com.vmware.vidm.accesscontrol;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.model.EffectiveRuleSet;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientSecretRotationRequest;
import com.vmware.vidm.accesscontrol.model.Scope;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.accesscontrol.telemetry.TelemetryCollector;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.validation.Valid;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Nonnull
@Service
@Validated
public class BrokerOAuth2ClientService extends BaseOAuth2ClientService {

    private static final Logger log = LoggerFactory.getLogger(BrokerOAuth2ClientService.class);
    private final OAuth2ClientService oAuth2ClientService;
    private final OAuth2ClientDataService oAuth2ClientDataService;
    private final EffectiveRuleSetsService effectiveRuleSetsService;
    /**
     * Executor on which every async continuation in this class runs, so each stage keeps the
     * caller's context.
     */
    private final ContextPassingExecutor executor;
    private final TelemetryCollector telemetryCollector;

    @Autowired
    BrokerOAuth2ClientService(final OAuth2ClientService oAuth2ClientService,
                              final OAuth2ClientDataService oAuth2ClientDataService,
                              final EffectiveRuleSetsService effectiveRuleSetsService,
                              @Qualifier("businessOperationsExecutor") final ContextPassingExecutor executor,
                              final TelemetryCollector telemetryCollector) {
        this.oAuth2ClientService = oAuth2ClientService;
        this.oAuth2ClientDataService = oAuth2ClientDataService;
        this.effectiveRuleSetsService = effectiveRuleSetsService;
        this.executor = executor;
        this.telemetryCollector = telemetryCollector;
    }


    /**
     * The client is fetched first, and its rule set ids are then looked up by its UUID, so the
     * lookup cannot start until the fetch completes.
     */
    public CompletableFuture<OAuth2Client> getOAuth2ClientWithRuleSetsIds(final String tenantId,
                                                                          final String clientId) {
        return oAuth2ClientService.getOAuth2ClientByClientId(tenantId, clientId)
                .thenComposeAsync(oAuth2Client -> setRulesetAssociationsToOauth2Client(tenantId, oAuth2Client),
                        executor);
    }

    /**
     * Any failed stage (not found, disallowed client, existing secondary secret, failed update)
     * skips the later stages, so the telemetry counter only rises after a successful update. Rule
     * set ids are attached before the update, so the update receives the client's current
     * associations and not an empty list.
     */
    public CompletableFuture<OAuth2Client> startSecretRotation(final String tenantId,
            final String clientId,
            @Valid final OAuth2ClientSecretRotationRequest secretRotationRequest) {
        log.info("startSecretRotation for clientId : {}, duration: {} minutes", clientId,
                secretRotationRequest.getPrimarySecretAutoRetireDuration());
        return oAuth2ClientDataService.getOAuth2ClientByClientId(tenantId, clientId)
                .thenApply(oAuth2Client -> oAuth2Client.orElseThrow(() ->
                        OAuth2ClientNotFoundException.forClientId(clientId)))
                .thenApply(existingClient -> {
                    // Both guards run before any field is changed, so a rejected client is never
                    // passed to the update.
                    OAuth2Util.disallowSpecialScopedAndInternalOAuth2Client(existingClient);
                    throwErrorIfSecondarySecretAlreadyExist(existingClient, "start secret rotation");
                    return existingClient;
                })
                .thenApply(existingClient -> existingClient
                        .withSecret(null)
                        .withSecondarySecret(secretRotationRequest.getSecondarySecret())
                        .withPrimarySecretAutoRetireDuration(secretRotationRequest.getPrimarySecretAutoRetireDuration())
                        .withRotateSecret(true))
                .thenComposeAsync(existingClient -> setRulesetAssociationsToOauth2Client(
                        tenantId, existingClient), executor)
                .thenComposeAsync(existingClient -> {
                    // Rotation passes true as the last flag, whereas patching passes false.
                    return oAuth2ClientService.updateOAuth2Client(existingClient, true, true);
                }, executor)
                .thenApplyAsync(updatedClient -> {
                    telemetryCollector.incrementTotalRotatedClientSecrets();
                    return updatedClient;
                }, executor);
    }

    /**
     * The existing client is loaded together with its rule set ids. A patch that omits ruleSetIds
     * therefore still sends the current associations to the update instead of dropping them.
     */
    public CompletableFuture<OAuth2Client> patchBrokerOauth2Client(
            final OAuth2Client patchingOAuth2Client) {
        return getOAuth2ClientWithRuleSetsIds(patchingOAuth2Client.getTenantId(),
                patchingOAuth2Client.getClientId())
                .thenApply(existingOauth2Client ->
                    patchOAuth2ClientFields(existingOauth2Client, patchingOAuth2Client))
                .thenComposeAsync(client ->
                        oAuth2ClientService.updateOAuth2Client(client, true, false),
                        executor);
    }

    /**
     * A null patch field means keep the existing value. String fields go through trimToNull, so a
     * whitespace-only value such as "  " clears the field. The access token TTL treats 0 as
     * unchanged, while both refresh TTLs treat 0 as clear-to-null. The existing client is mutated
     * in place and returned.
     */
    protected OAuth2Client patchOAuth2ClientFields(
            final OAuth2Client existingOauth2Client,
            final OAuth2Client patchingOAuth2Client) {
        log.debug("Patching an OAuth 2.0 client with client ID {}", existingOauth2Client.getClientId());
        OAuth2Util.disallowInternalOAuth2Client(existingOauth2Client);
        if (patchingOAuth2Client.getGrantTypes() != null) {
            existingOauth2Client.setGrantTypes(OAuth2Util.parseInputString(patchingOAuth2Client.getGrantTypes()));
        }
        if (patchingOAuth2Client.getRedirectUri() != null) {
            existingOauth2Client.setRedirectUri(StringUtils.trimToNull(patchingOAuth2Client.getRedirectUri()));
        }
        if (patchingOAuth2Client.getPostLogoutRedirectUri() != null) {
            existingOauth2Client.setPostLogoutRedirectUri(
                    StringUtils.trimToNull(patchingOAuth2Client.getPostLogoutRedirectUri()));
        }
        // Because 0 means "not supplied" here, a patch cannot clear the access token TTL.
        if (patchingOAuth2Client.getAccessTokenTTL() != 0) {
            existingOauth2Client.setAccessTokenTTL(patchingOAuth2Client.getAccessTokenTTL());
        }
        Integer patchingRefreshTokenTTL = patchingOAuth2Client.getRefreshTokenTTL();
        if (patchingRefreshTokenTTL != null) {
            existingOauth2Client.setRefreshTokenTTL(getPatchingTokenTTL(patchingRefreshTokenTTL));
        }
        Integer patchingRefreshTokenIdleTTL = patchingOAuth2Client.getRefreshTokenIdleTTL();
        if (patchingRefreshTokenIdleTTL != null) {
            existingOauth2Client.setRefreshTokenIdleTTL(getPatchingTokenTTL(patchingRefreshTokenIdleTTL));
        }
        if (patchingOAuth2Client.getSecret() != null) {
            existingOauth2Client.setSecret(StringUtils.trimToNull(patchingOAuth2Client.getSecret()));
        }
        // This must run before scopes and ruleSetIds are copied. It reads the existing scopes to
        // decide whether the client is currently admin. It may also replace the patch's ruleSetIds
        // with an empty list, which the copy below then applies.
        validatePatchingScopesAndRuleSets(existingOauth2Client, patchingOAuth2Client);
        if (patchingOAuth2Client.getScopes() != null) {
            existingOauth2Client.setScopes(patchingOAuth2Client.getScopes());
        }
        if (patchingOAuth2Client.getRuleSetIds() != null) {
            existingOauth2Client.setRuleSetIds(patchingOAuth2Client.getRuleSetIds());
        }
        // The existing flag always ends equal to the patch's value, so a patch cannot leave this
        // flag untouched.
        if (patchingOAuth2Client.isPublicClient() != existingOauth2Client.isPublicClient()) {
            existingOauth2Client.setPublicClient(patchingOAuth2Client.isPublicClient());
        }
        if (patchingOAuth2Client.getTokenOverflowThreshold() != null) {
            existingOauth2Client.setTokenOverflowThreshold(patchingOAuth2Client.getTokenOverflowThreshold());
        }

        patchPkce(existingOauth2Client, patchingOAuth2Client);

        patchDisplayName(existingOauth2Client, patchingOAuth2Client);

        patchSecretTtl(existingOauth2Client, patchingOAuth2Client);

        patchDescription(existingOauth2Client, patchingOAuth2Client);

        return existingOauth2Client;
    }

    /**
     * The two branches together amount to "the flags differ", and the result always matches the
     * patch's value.
     */
    private static void patchPkce(OAuth2Client existingOauth2Client, OAuth2Client patchingOAuth2Client) {
        if ((patchingOAuth2Client.isPkceEnforced() && !existingOauth2Client.isPkceEnforced())
            || (!patchingOAuth2Client.isPkceEnforced() && existingOauth2Client.isPkceEnforced())) {
            existingOauth2Client.setPkceEnforced(patchingOAuth2Client.isPkceEnforced());
        }
    }

    /**
     * A blank or absent display name in the patch is ignored, so a patch cannot clear the display
     * name.
     */
    private static void patchDisplayName(OAuth2Client existingOauth2Client, OAuth2Client patchingOAuth2Client) {
        if (StringUtils.isNotBlank(patchingOAuth2Client.getDisplayName()) &&
            !existingOauth2Client.getDisplayName().equals(patchingOAuth2Client.getDisplayName())) {
            existingOauth2Client.setDisplayName(patchingOAuth2Client.getDisplayName());
        }
    }

    private static void patchDescription(OAuth2Client existingOauth2Client, OAuth2Client patchingOAuth2Client) {
        // The equality check is called on the patch's value, which is already known to be
        // non-blank, so a null existing description is simply replaced.
        if (StringUtils.isNotBlank(patchingOAuth2Client.getDescription()) &&
            !patchingOAuth2Client.getDescription().equals(existingOauth2Client.getDescription())) {
            existingOauth2Client.setDescription(patchingOAuth2Client.getDescription());
        }
    }

    private static void patchSecretTtl(OAuth2Client existingOauth2Client, OAuth2Client patchingOAuth2Client) {
        if (patchingOAuth2Client.getSecretTTL() != null) {
            existingOauth2Client.setSecretTTL(patchingOAuth2Client.getSecretTTL());
        }
    }

    private CompletableFuture<OAuth2Client> setRulesetAssociationsToOauth2Client(final String tenantId,
            final OAuth2Client oAuth2Client) {
        // The client's rule set list is replaced by the ids of the effective rule sets found for
        // its UUID with SubjectType.client, in the order the lookup returns them.
        return effectiveRuleSetsService.getRuleSets(tenantId, SubjectType.client, oAuth2Client.getUuid())
                .thenApply(effectiveRuleSets -> oAuth2Client.withRuleSets(effectiveRuleSets.stream()
                        .map(EffectiveRuleSet::getRuleSetId)
                        .collect(Collectors.toList())));
    }

    /**
     * A value of 0 is the signal to clear the TTL. For example, 0 becomes null, while 3600 is kept
     * as 3600.
     */
    private Integer getPatchingTokenTTL(final Integer patchingTtl) {
        return patchingTtl == 0 ? null : patchingTtl;
    }

    private void validatePatchingScopesAndRuleSets(
            final OAuth2Client existingOauth2Client,
            final OAuth2Client patchingOAuth2Client) {

        String clientId = existingOauth2Client.getClientId();
        String patchingScopes = patchingOAuth2Client.getScopes();
        // A null patch scopes value gives an empty list, just like a whitespace-only one. The null
        // check on the raw string below is what tells "scopes omitted" apart.
        List<String> patchingScopesList = splitStringToList(patchingScopes);
        List<UUID> patchingRuleSetsIds = patchingOAuth2Client.getRuleSetIds();

        // Admin status is taken from the stored scopes, not the patch, because a patch without
        // scopes keeps them.
        boolean isExistingClientAdmin = splitStringToList(existingOauth2Client.getScopes())
                .contains(Scope.ADMIN.toString());

        // When the patch sets scopes, special scopes are rejected in both the patch and the stored
        // client. An admin scope then requires compatible rule sets, and any other scope set drops
        // the rule sets.
        if (!patchingScopesList.isEmpty()) {

            OAuth2Util.disallowSpecialScopes(patchingOAuth2Client.getScopes());
            OAuth2Util.disallowSpecialScopes(existingOauth2Client.getScopes());

            if (patchingScopesList.contains(Scope.ADMIN.toString())) {
                validatePatchingClientAdminScopeAndRuleSetsCompatibility(patchingRuleSetsIds, isExistingClientAdmin,
                        clientId);
            } else {
                log.info("Removing RuleSets as they are not applicable for non-admin scopes.");
                // This mutates the patch itself, so the later copy of ruleSetIds clears the
                // client's rule sets even if the patch supplied some.
                patchingOAuth2Client.setRuleSetIds(Collections.emptyList());
            }
        }
        else if (patchingScopes == null && patchingRuleSetsIds != null) {
            validatePatchingClientRuleSets(isExistingClientAdmin, patchingRuleSetsIds.isEmpty(), clientId);
        }
    }

    private List<String> splitStringToList(@Nullable final String stringToSplit) {
        // Splits on any whitespace and drops empty pieces. For example, " read  write " yields
        // [read, write].
        return (stringToSplit == null) ? Collections.emptyList() :  Splitter
                .on(CharMatcher.whitespace())
                .omitEmptyStrings()
                .trimResults()
                .splitToList(stringToSplit);
    }

    /**
     * Rules for a patch that adds the admin scope. An explicit empty list is rejected, and a
     * non-empty list passes. An omitted list passes only when the client is already admin, because
     * its existing rule sets then carry over; otherwise the client would become admin without rule
     * sets.
     */
    private void validatePatchingClientAdminScopeAndRuleSetsCompatibility(
            @Nullable final List<UUID> patchingRuleSetsIds,
            boolean isExistingClientAdmin,
            final String clientId) {
        if (patchingRuleSetsIds != null) {
             if (patchingRuleSetsIds.isEmpty()) {
                 throwExceptionForMissingRuleSetsWithAdminScope(clientId);
             }
        } else if (!isExistingClientAdmin) {
            throwExceptionForMissingRuleSetsWithAdminScope(clientId);
        }
    }

    /**
     * Rules when only rule sets are patched. An admin client may not drop to zero rule sets, and a
     * non-admin client may not gain any. Example: existing scopes without admin and ruleSetIds [x]
     * throw the missing-admin-scope error. An admin client with a non-empty list, or a non-admin
     * client with an empty list, passes.
     */
    private void validatePatchingClientRuleSets(boolean isExistingClientAdmin, boolean emptyRuleSets,
                                                final String clientId) {
        if (isExistingClientAdmin && emptyRuleSets) {
            throwExceptionForMissingRuleSetsWithAdminScope(clientId);
        } else if (!isExistingClientAdmin && !emptyRuleSets) {
            log.warn("Unable to patch OAuth2.0 client with client ID {}: Rule sets require admin scope.", clientId);
            throw new OAuth2ClientInvalidException().forMissingAdminScopeWithRulesets();
        }
    }

    /**
     * Always throws after logging, so callers never continue past it.
     */
    private void throwExceptionForMissingRuleSetsWithAdminScope(final String clientId) {
        log.warn("Unable to patch OAuth2.0 client with client ID {}: Admin scope requires rule sets.", clientId);
        throw new OAuth2ClientInvalidException().forMissingRulesetsWithAdminScope();
    }
}
