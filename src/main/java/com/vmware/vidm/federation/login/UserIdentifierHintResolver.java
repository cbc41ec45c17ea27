/*
 * Turns the hints in a LoginRequest into an optional user identifier and an optional domain hint
 * for a tenant, asynchronously. resolve takes the identifier from the first usable source in this
 * order: a non-blank user identifier hint with the tenant's configured format, an email hint when
 * the tenant allows identifying users by email, then the legacy username hint with USERNAME
 * format. The domain hint is then filtered according to whether an identifier was found.
 * Configuration lookups go through the two config providers, and most continuations are moved onto
 * the shared executor.
 */
package com.vmware.vidm.federation.login;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.auth.common.config.VidmConfigProvider;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.cds.TenantConfigProvider;
import com.vmware.vidm.federation.user.UserIdentifier;
import com.vmware.vidm.federation.user.UserIdentifierFormat;
import com.vmware.vidm.federation.user.UserIdentifierSource;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class UserIdentifierHintResolver {

    private static final Logger log = LoggerFactory.getLogger(UserIdentifierHintResolver.class);

    private final VidmConfigProvider vidmConfigProvider;
    private final TenantConfigProvider tenantConfigProvider;
    private final ContextPassingExecutor executor;

    @Autowired
    public UserIdentifierHintResolver(VidmConfigProvider vidmConfigProvider,
                                      TenantConfigProvider tenantConfigProvider,
                                      @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.tenantConfigProvider = tenantConfigProvider;
        this.vidmConfigProvider = vidmConfigProvider;
        this.executor = executor;
    }

    /**
     * Example: identifier hint blank, email hint given but email identification disabled, username
     * hint "user1": the result is a USERNAME identifier for "user1" and, since an identifier is
     * present, the non-blank domain hint unchanged.
     */
    public CompletableFuture<Pair<Optional<UserIdentifier>, Optional<String>>> resolve(String tenantId, LoginRequest loginRequest) {

        // Only this first hint is blank-filtered; the email and username hints are used whenever
        // they are non-null.
        return Optional.ofNullable(loginRequest.getUserIdentifierHint()).filter(StringUtils::isNotBlank)
                .map(userIdentifier -> fetchConfiguredUserIdentifierFormat(tenantId).thenApply(userIdentifierFormat -> {
                    log.debug("User identifier hint: {}, format: {}", userIdentifier, userIdentifierFormat);
                    return Optional.of(new UserIdentifier(
                            userIdentifier,
                            userIdentifierFormat,
                            UserIdentifierSource.HINT));
                }))
                .orElseGet(() -> mapEmailHintToUserIdentifier(tenantId, Optional.ofNullable(loginRequest.getLegacyEmailHint()))
                        .thenApply(userIdentifierHintOpt -> {
                            if (userIdentifierHintOpt.isPresent()) {
                                return userIdentifierHintOpt;
                            }
                            // A non-null username hint, even an empty string, becomes a USERNAME
                            // identifier without any config lookup; null leaves the identifier
                            // empty.
                            return Optional.ofNullable(loginRequest.getLegacyUsernameHint()).map(userNameHint -> {
                                log.debug("Username hint used as identifier: {}", userNameHint);
                                return new UserIdentifier(userNameHint, UserIdentifierFormat.USERNAME, UserIdentifierSource.HINT);
                            });
                        }))
                .thenCompose(userIdentifierHintOpt ->
                        filterAndGetDomainHint(tenantId, userIdentifierHintOpt.isPresent(), loginRequest)
                                .thenApply(domainHintOpt -> Pair.of(userIdentifierHintOpt, domainHintOpt)));
    }

    /**
     * Marked visible for testing and protected, so it can be overridden; an attribute name that
     * UserIdentifierFormat.from does not recognize throws inside thenApply, failing the returned
     * future and any resolve call that needs the format.
     */
    @VisibleForTesting
    protected CompletableFuture<UserIdentifierFormat> getUserIdentifierAttribute(String tenantId) {
        return vidmConfigProvider.getUserIdentifierAttributeName(tenantId)
                .thenApply(userIdentifierAttribute -> UserIdentifierFormat.from(userIdentifierAttribute).orElseThrow(() ->
                        new IllegalArgumentException("Unexpected user identifier attribute " + userIdentifierAttribute)));
    }

    private CompletableFuture<UserIdentifierFormat> fetchConfiguredUserIdentifierFormat(String tenantId) {
        // thenApplyAsync runs this pass-through step on the executor; the format is returned
        // unchanged.
        return getUserIdentifierAttribute(tenantId).thenApplyAsync(userIdentifierFormat -> {
            log.debug("User identifier format configured for tenant: {}", userIdentifierFormat);
            return userIdentifierFormat;
        }, executor);
    }


    /**
     * Uses the email hint as the user identifier when identifying users by email is enabled for the tenant.
     * The configured identifier format is used, except that a username format is replaced by email.
     * @param tenantId           tenant id
     * @param emailHintOptional  email hint optional
     * @return user identifier
     */
    private CompletableFuture<Optional<UserIdentifier>> mapEmailHintToUserIdentifier(String tenantId,
                                                                                     Optional<String> emailHintOptional) {
        // When no email hint is given, an already completed FALSE replaces the tenant lookup, so
        // no configuration call is made.
        return emailHintOptional
                .map(email -> tenantConfigProvider.isIdentifyUserByEmailEnabled(tenantId))
                .orElseGet(() -> CompletableFuture.completedFuture(Boolean.FALSE))
                .thenApplyAsync(isEmailIdentifierEnabled ->
                        emailHintOptional.filter(e -> isEmailIdentifierEnabled), executor)
                .thenComposeAsync(emailHintFiltered -> {
                    // Example: a configured format of USERNAME with an email hint gives an EMAIL
                    // identifier; any other configured format is kept as it is.
                    if (emailHintFiltered.isPresent()) {
                        return fetchConfiguredUserIdentifierFormat(tenantId)
                                .thenApply(format -> format == UserIdentifierFormat.USERNAME
                                        ? UserIdentifierFormat.EMAIL : format)
                                .thenApplyAsync(configuredIdentifierHintFormat -> {
                                    log.debug("Email hint used as identifier: {}, format: {}",
                                            emailHintFiltered, configuredIdentifierHintFormat);
                                    return Optional.of(new UserIdentifier(
                                            emailHintFiltered.get(),
                                            configuredIdentifierHintFormat,
                                            UserIdentifierSource.HINT));
                                }, executor);
                    } else {
                        // A hint present here means the tenant flag was false, so the hint is only
                        // logged.
                        if (emailHintOptional.isPresent()) {
                            log.debug("Email hint is ignored since tenant configuration is not enabled");
                        }
                        return CompletableFuture.completedFuture(Optional.empty());
                    }
                }, executor);
    }

    /**
     * Returns the non-blank domain hint, except when no user identifier hint is present and identifier based
     * login is enabled for the tenant.
     */
    private CompletableFuture<Optional<String>> filterAndGetDomainHint(String tenantId,
                                                                       boolean userIdentifierHintPresent,
                                                                       LoginRequest loginRequest) {
        // A blank domain hint is treated like a missing one.
        Optional<String> domainHintOpt = Optional.ofNullable(loginRequest.getDomainHint()).filter(StringUtils::isNotBlank);
        // No config lookup is needed when an identifier was found (the hint is kept) or when there
        // is no hint to drop.
        if (userIdentifierHintPresent || domainHintOpt.isEmpty()) {
            return CompletableFuture.completedFuture(domainHintOpt);
        }
        // Example: no identifier, domain hint "corp" and identifier based login enabled gives
        // empty; a disabled or null flag keeps "corp".
        return this.vidmConfigProvider.isIdentifierBasedLoginEnabled(tenantId)
                .thenApplyAsync(isIdentifierBasedLogin ->
                        Boolean.TRUE.equals(isIdentifierBasedLogin)
                                ? Optional.empty()
                                : domainHintOpt, executor);
    }
}
