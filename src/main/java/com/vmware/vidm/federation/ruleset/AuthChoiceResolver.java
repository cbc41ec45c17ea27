/*
 * Resolves each requested auth type to an AuthChoiceTO holding its ID, name and description, for a
 * tenant. It fetches the active identity providers and the tenant's localized auth type details at
 * the same time, then merges both sources into one map keyed by UUID on the injected executor. The
 * text for detail entries is chosen through a locale fallback list built from the request context
 * thread-local, which must be readable on the executor's thread. The result keeps the input order,
 * and the returned future fails if any requested type has no entry or a needed localized text is
 * missing.
 */
package com.vmware.vidm.federation.ruleset;

import com.vmware.horizon.common.utils.collections.Pair;
import com.vmware.vidm.amms.AuthTypeListMediaDetails;
import com.vmware.vidm.amms.AuthtypesOperations;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.federation.UnexpectedRuntimeException;
import com.vmware.vidm.federation.idp.ActiveIdentityProviders;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.ruleset.model.AuthType;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Builds displayable auth choices by merging identity provider auth types with the tenant's
 * localized auth type details.
 */
@Component
@ParametersAreNonnullByDefault
public class AuthChoiceResolver {
    private static final Logger log = LoggerFactory.getLogger(AuthChoiceResolver.class);
    /**
     * Always the last entry of the locale lookup list; a request locale whose string is exactly
     * this value adds no other entries.
     */
    private static final String DEFAULT_LOCALE = "en";

    /**
     * Runs the merge step, so the request context that getLocaleLookupList reads must be visible
     * on this executor's threads.
     */
    private final ContextPassingExecutor executor;
    private final IdentityProviderService identityProviderService;
    private final AuthtypesOperations authtypesOperations;

    @Autowired
    public AuthChoiceResolver(final AuthtypesOperations authtypesOperations,
                              final IdentityProviderService identityProviderService,
                              @Qualifier("businessOperationsExecutorFederation") final ContextPassingExecutor executor) {
        this.authtypesOperations = authtypesOperations;
        this.identityProviderService = identityProviderService;
        this.executor = executor;
    }

    /**
     * Returns a list of auth choices specified with human readable names.
     * Note that inactive identity providers and auth types will lead to inconsistencies.
     *
     * @param tenantId the tenant id
     * @param authTypes a list of auth types
     * @return a list of auth choices
     */
    public CompletableFuture<List<AuthChoiceTO>> getAuthTypeDisplayInfo(final String tenantId,
                                                          final List<AuthType> authTypes)
            throws InvalidRuleConfigurationException {
        // Active identity providers and auth type details are fetched concurrently. The combiner
        // runs on the executor and reads the request locale from a thread-local there.
        return
                identityProviderService.getActiveIdentityProviders(tenantId)
                        .thenApply(ActiveIdentityProviders::getIdentityProviders)
                                .thenCombineAsync(
                                        getAllAuthTypeDetails(tenantId),
                                        (identityProviders, authTypeListMediaDetails) -> {
                                            // Built once for each call and used for both names and
                                            // descriptions, so every detail entry in one response
                                            // uses the same fallback order.
                                            final List<String> localeLookupList = getLocaleLookupList();

                                            // A set of requested IDs makes the filters below
                                            // ignore order and duplicates. The output order is
                                            // restored from authTypes.
                                            final Set<UUID> authTypeIds = authTypes.stream()
                                                    .map(AuthType::getAuthTypeId)
                                                    .collect(Collectors.toSet());

                                            // Identity provider entries come first in the
                                            // concatenated stream and the merge function keeps the
                                            // first value, so if both sources have the same UUID,
                                            // the provider's name and description win. Localized
                                            // text is still resolved for every matching detail
                                            // item before the merge, so a detail with missing text
                                            // fails the call even when a provider entry would have
                                            // been used. Null providers count as an empty list.
                                            final Map<UUID, AuthChoiceTO> allAuthChoicesMap =
                                                    Stream.concat(
                                                            Optional.ofNullable(identityProviders)
                                                                    .orElse(Collections.emptyList())
                                                                    .stream()
                                                                    .flatMap(idp -> idp.getIdpAuthTypes()
                                                                            .stream()
                                                                            .filter(idpAuthType -> authTypeIds.contains(
                                                                                    idpAuthType.getAuthTypeUuid()))
                                                                            .map(idpAuthType -> new Pair<>(
                                                                                    idpAuthType.getAuthTypeUuid(),
                                                                                    new AuthChoiceTO(
                                                                                            idpAuthType.getAuthTypeUuid()
                                                                                                    .toString(),
                                                                                            idpAuthType.getAuthTypeName(),
                                                                                            idpAuthType
                                                                                                    .getAuthTypeDescription())))),
                                                            authTypeListMediaDetails.getItems()
                                                                    .stream()
                                                                    .filter(
                                                                            detail -> authTypeIds.contains(
                                                                                    detail.getId()))
                                                                    .map(authTypeDetails -> new Pair<>(
                                                                            authTypeDetails.getId(),
                                                                            new AuthChoiceTO(
                                                                                    authTypeDetails.getId()
                                                                                            .toString(),
                                                                                    getLocalizedValue(
                                                                                            authTypeDetails.getLocalizedNames(),
                                                                                            localeLookupList),
                                                                                    getLocalizedValue(
                                                                                            authTypeDetails.getLocalizedDescriptions(),
                                                                                            localeLookupList))
                                                                    )))
                                                            .collect(Collectors.toMap(
                                                                    Pair::getFirst,
                                                                    Pair::getSecond,
                                                                    (first, second) -> first));

                                            // Output keeps the input order and duplicates. Any
                                            // requested auth type with no display entry fails the
                                            // future with InvalidRuleConfigurationException.
                                            return authTypes.stream()
                                                    .map(authType -> Optional.ofNullable(
                                                                    allAuthChoicesMap.get(authType.getAuthTypeId()))
                                                            .orElseThrow(() -> {
                                                                // The log line has no auth type ID; only the
                                                                // exception type tells callers what went wrong.
                                                                log.error(
                                                                        "Rule advice references auth type that has "
                                                                        +
                                                                        "no display details.");
                                                                // An exception thrown inside the combine function
                                                                // completes the returned future exceptionally,
                                                                // wrapped in a CompletionException, and no partial
                                                                // list is returned.
                                                                return InvalidRuleConfigurationException.forRuleAdviceInvalid();
                                                            }))
                                                    .toList();
                                        }, executor
                                );
    }

    /**
     * Supplies the per-tenant detail items whose localized name and description maps the merge
     * step reads through getLocalizedValue.
     */
    private CompletableFuture<AuthTypeListMediaDetails> getAllAuthTypeDetails(final String tenantId) {
        // Any failure fetching details is wrapped in UnexpectedRuntimeException, so the combined
        // future fails.
        return authtypesOperations.forTenant(tenantId)
                .getAllAuthTypesWithLocalizationDetails()
                .exceptionally(exception -> {
                    log.error("Unexpected exception while getting all auth type details", exception);
                    // Throwing here, instead of returning a fallback value, keeps the original
                    // failure as the cause and makes thenCombineAsync skip the merge step.
                    throw new UnexpectedRuntimeException("Unable to get auth type display details", exception);
                });
    }

    /**
     * Most specific locale first, always ending with the default. For example, fr_CA gives [fr_CA,
     * fr, en], de gives [de, en], and "en" or no context gives [en].
     */
    private List<String> getLocaleLookupList() {
        // A fresh list each call, because the result depends on the current thread's request
        // context.
        final List<String> lookupList = new ArrayList<>();
        final RequestContext context = RequestContextThreadLocal.get();
        // The check compares the whole locale string, so "en_US" passes it and yields [en_US, en,
        // en]; the repeated en does no harm because the lookup stops at the first key present.
        if (context != null && context.getLocale() != null
            && !context.getLocale().toString().equals(DEFAULT_LOCALE)) {
            final Locale locale = context.getLocale();
            // Locales without a country, such as "de", add no combined entry, so the list never
            // contains a value like "de_".
            if (!locale.getCountry().isEmpty()) {
                // Uses language and country only, so any script or variant in the locale is
                // dropped; for example, a request locale of fr_CA adds "fr_CA".
                lookupList.add(locale.getLanguage() + "_" + locale.getCountry());
            }
            // The bare language is the fallback before the default, so a map with only "fr" still
            // serves an fr_CA request.
            lookupList.add(locale.getLanguage());
        }
        lookupList.add(DEFAULT_LOCALE);
        return lookupList;
    }

    @Nonnull
    private String getLocalizedValue(@Nullable Map<String, String> localizedValues,
                                     final List<String> lookupList)
            throws InvalidRuleConfigurationException {
        // A null map means the auth type has no text at all, so the method fails at once instead
        // of trying each locale.
        if (localizedValues == null) {
            log.error("Missing localized values for auth type");
            throw InvalidRuleConfigurationException.forMissingAuthTypeText();
        }
        return lookupList.stream()
                .filter(localizedValues::containsKey)
                .findFirst()
                .map(localizedValues::get)
                .orElseThrow(() -> {
                    // This is reached when none of the lookup keys, including the default, is in
                    // the map.
                    log.error("Missing localized value for auth type");
                    return InvalidRuleConfigurationException.forMissingAuthTypeText();
                })
                ;
    }
}
