/*
 * Works out, asynchronously, the URI a login should redirect to. resolveDestinationForLogin and
 * resolveDestinationFromToken derive operator, admin and local-admin flags and hand them to
 * getDestinationForHosted. That method checks any destination the caller supplied and falls back
 * to a role-based default page when the destination is missing or rejected. A destination is
 * trusted when it is a relative path, names the base host or one of its subdomains, or matches one
 * of the tenant's allowed-redirect patterns; malformed or untrusted ones are reported to the audit
 * service. Admins who are not operators and have not accepted the terms and conditions get the
 * terms page instead.
 */
package com.vmware.vidm.federation.login;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.federation.ServiceConstants;
import com.vmware.vidm.federation.audit.AuditService;
import com.vmware.vidm.federation.cds.TenantConfigProvider;
import com.vmware.vidm.federation.destination.DestinationInfo;
import com.vmware.vidm.federation.login.context.LoginContext;
import com.vmware.vidm.federation.login.context.RequestContext;
import com.vmware.vidm.federation.login.context.UserContext;
import com.vmware.vidm.federation.utils.FederationUtils;

import jakarta.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DestinationResolver {

    private static final Logger log = LoggerFactory.getLogger(DestinationResolver.class);
    private static final String DESTINATION_MALFORMED_MESSAGE = "Destination provided was a malformed URL";
    /**
     * Named values for the allowSubdomains argument of
     * destinationMatchesRequestHostnameOrIsRelative: the login trust check accepts subdomains of
     * the base host, but failure redirection does not.
     */
    private static final boolean ALLOW_SUBDOMAINS = true;
    private static final boolean DO_NOT_ALLOW_SUBDOMAINS = false;

    private TenantConfigProvider tenantConfigProvider;
    /**
     * Stages here that pass this executor (thenComposeAsync, thenApplyAsync) run on it; stages
     * added with plain thenApply run wherever the previous future completes.
     */
    private ContextPassingExecutor executor;
    private AuditService auditService;

    @Autowired
    public DestinationResolver(final TenantConfigProvider tenantConfigProvider,
                               final AuditService auditService,
                               @Qualifier("businessOperationsExecutorFederation") final ContextPassingExecutor executor) {
        this.tenantConfigProvider = tenantConfigProvider;
        this.auditService = auditService;
        this.executor = executor;
    }

    public CompletableFuture<URI> resolveDestinationForLogin(LoginContext loginContext, Optional<String> destinationOptional, String baseUriHostName) {

        String tenantId = loginContext.getTenantId();
        RequestContext requestContext = loginContext.getRequestContext();
        // With no user context both role flags are false, so the user gets the non-admin default
        // page.
        boolean isAdminRole = loginContext.getUserContext().map(UserContext::isAdministrator).orElse(false);
        boolean isOperator = loginContext.getUserContext().map(UserContext::isOperator).orElse(false);
        boolean isLocalAdminLogin = loginContext.isLocalAdminLogin();
        // VCS authentication is indicated by the "vcsauth" request parameter.
        boolean isVcsAuth = loginContext.getRequestParameters().containsKey("vcsauth");

        Optional<String> encodedInvalidDestinationOpt = loginContext.getEncodedInvalidDestination();

        // Only an encoded invalid destination is present: audit it as malformed.
        if (!destinationOptional.isPresent() && encodedInvalidDestinationOpt.isPresent()) {
            // Auditing does not stop resolution: the destination stays empty, so the result is the
            // role's default page, or the terms page for an admin who has not accepted it.
            auditInvalidDestinationDenied(requestContext, encodedInvalidDestinationOpt,
                    DESTINATION_MALFORMED_MESSAGE);
        }

        // The local-admin flag and isVcsAuth are merged into one flag later, and that flag only
        // changes the admin default page.
        final UserRoles userRoles = new UserRoles(isAdminRole, isOperator, isLocalAdminLogin);
        return getDestinationUri(tenantId, requestContext, userRoles, isVcsAuth,
                destinationOptional, baseUriHostName);
    }

    public CompletableFuture<URI> resolveDestinationFromToken(String tenantId, RequestContext requestContext,
                                                              AuthToken authToken) {
        // Scopes are split on single spaces, so "openid admin" yields {"openid", "admin"} and sets
        // isAdminRole. A token whose scope is null throws NullPointerException here, before any
        // future is created.
        final Set<String> scopes = Arrays.stream(
                Objects.requireNonNull(authToken.getScope())
                        .split(" "))
                .collect(Collectors.toSet());
        boolean isAdminRole = scopes.contains("admin");
        boolean isOperator = scopes.contains("operator");
        // No destination is passed, so filterDestination returns empty at once without reading the
        // request host. The result is therefore the default page, or the terms page for an admin
        // who has not accepted it.
        final UserRoles userRoles = new UserRoles(isAdminRole, isOperator, false);

        // Token-based resolution: isVcsAuth/isLocalAdminLogin are always false
        return getDestinationUri(tenantId, requestContext, userRoles, false,
                Optional.empty(), requestContext.getRequestHost());
    }

    private CompletableFuture<URI> getDestinationUri(String tenantId, RequestContext requestContext,
                                                     final UserRoles userRoles, boolean isVcsAuth,
                                                     Optional<String> destinationOptional, String baseUriHostName) {
        // Because local-admin login and VCS auth are folded together, either one sends an admin to
        // the admin UI home by default.
        return getDestinationForHosted(userRoles.isOperator, userRoles.isAdminRole,
                userRoles.isLocalAdminLogin || isVcsAuth, tenantId, requestContext,
                destinationOptional, baseUriHostName);
    }

    private CompletableFuture<URI> getDestinationForHosted(boolean isOperator, boolean isAdminRole,
                                                           final boolean isLocalAdminLoginOrVcsAuth,
                                                           String tenantId,
                                                           RequestContext requestContext,
                                                           Optional<String> destinationOptional,
                                                           String baseUriHostName) {

        // Operator is checked first, so a user with both operator and admin flags skips the terms
        // check and defaults to the admin UI home.
        if (isOperator) {
            // Operators fall back to the admin UI home.
            return filterDestination(tenantId, requestContext, destinationOptional, baseUriHostName,
                    getDefaultDestination(tenantId, true));
        }
        else if (isAdminRole) {
            // A null or false terms result returns TERMS_AND_CONDITIONS without evaluating or
            // auditing the requested destination. Only on true is the destination filtered, with
            // the admin UI home as default for local-admin or VCS auth and the IAM-mode page
            // otherwise.
            return tenantConfigProvider.isTermsAndConditionsAccepted(tenantId).thenComposeAsync(
                            isTermsAndConditionsAccepted ->
                                    Boolean.TRUE.equals(isTermsAndConditionsAccepted) ?
                                            filterDestination(tenantId, requestContext, destinationOptional,
                                                    baseUriHostName, getDefaultDestination(tenantId,
                                                            isLocalAdminLoginOrVcsAuth))
                                            : CompletableFuture.completedFuture(ServiceConstants.TERMS_AND_CONDITIONS)
                    , executor);
        }
        else {
            // Non-admin users never get the admin UI home as a default; their page depends only on
            // the tenant's IAM mode.
            return filterDestination(tenantId, requestContext, destinationOptional, baseUriHostName,
                    getDefaultDestination(tenantId, false));
        }
    }

    /**
     * Returned as a Supplier so the tenant's IAM-mode lookup runs only when filtering yields no
     * destination. The flag wins over the mode: true gives ADMIN_UI_HOME; otherwise a TRUE mode
     * gives PROFILE_PAGE, and false or null gives USER_PORTAL.
     */
    private Supplier<CompletableFuture<URI>> getDefaultDestination(String tenantId,
                                                                   boolean isOperatorOrLocalAdminOrVcsAuth) {
        return () -> tenantConfigProvider.isOrgIamModeEnabled(tenantId)
                .thenApply(isIamModeEnabled -> {
                    return isOperatorOrLocalAdminOrVcsAuth ? ServiceConstants.ADMIN_UI_HOME :
                            Boolean.TRUE.equals(isIamModeEnabled) ? ServiceConstants.PROFILE_PAGE :
                                    ServiceConstants.USER_PORTAL;
                });
    }

    private CompletableFuture<URI> filterDestination(String tenantId, RequestContext requestContext,
                                                     Optional<String> destinationOptional,
                                                     String baseUriHostName,
                                                     final Supplier<CompletableFuture<URI>> fallbackDestination) {

        // An empty Optional becomes a null destination, which the overload treats as blank. A
        // trusted URI is returned as it is; otherwise the fallback supplier is invoked and its
        // future is composed in.
        return filterDestination(tenantId, requestContext, destinationOptional.orElse(null), baseUriHostName)
                .thenComposeAsync(filteredDestination -> {
                    return filteredDestination
                            .map(CompletableFuture::completedFuture)
                            .orElseGet(fallbackDestination);
                }, executor);
    }

    /**
     * @param tenantId            Tenant ID
     * @param requestContext      Authentication request
     * @param destination         Destination
     * @param baseUriHostName Host name used to access this VIDM
     * @return Optional destination URI. Empty if no destination was given,
     * the destination is not trusted, or it is not a valid URI.
     */
    @VisibleForTesting
    protected CompletableFuture<Optional<URI>> filterDestination(String tenantId,
                                                                 RequestContext requestContext, @Nullable String destination,
                                                                 String baseUriHostName) {
        // A null or blank destination returns empty without a trust check or an audit entry.
        if (StringUtils.isBlank(destination)) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // The trust checks see lowercased copies of both strings, so host and allowed-redirect
        // matching ignore case, but the URI below is built from the original casing.
        return isDestinationTrusted(requestContext, destination.toLowerCase(),
                baseUriHostName.toLowerCase(),
                tenantId)
                .thenApply(isDestinationTrusted -> {
                    if (Boolean.TRUE.equals(isDestinationTrusted)) {
                        try {
                            // A string can pass the trust check and still fail here. For example,
                            // "/a b" counts as relative, but the space makes new URI throw, so the
                            // result is empty and no audit entry is written.
                            return Optional.of(new URI(destination));
                        } catch (URISyntaxException ex) {
                            log.warn("Ignoring invalid destination URI: {}", destination);
                            return Optional.empty();
                        }
                    }
                    else {
                        log.warn("Destination provided was not trusted: {}", destination);
                        return Optional.empty();
                    }
                });
    }

    /**
     * There are three cases: with nothing at all the result is empty; when only the encoded
     * invalid form is present it is audited as malformed and the result is empty; a plain
     * destination is filtered, and any encoded form is ignored. Unlike the private
     * filterDestination, no default page is substituted.
     */
    public CompletableFuture<Optional<URI>> getFilteredDestination(String tenantId, RequestContext requestContext,
                                                                    DestinationInfo destinationInfo, String baseUriHostName) {

        // Destination not available, return.
        if (destinationInfo.getDestination().isEmpty() &&
                destinationInfo.getEncodedInvalidDestination().isEmpty()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // Returning empty as destination is not present but destinationEncoded is present
        if (destinationInfo.getDestination().isEmpty() &&
            destinationInfo.getEncodedInvalidDestination().isPresent()) {
            auditInvalidDestinationDenied(requestContext, destinationInfo.getEncodedInvalidDestination(),
                    DESTINATION_MALFORMED_MESSAGE);
            return CompletableFuture.completedFuture(Optional.empty());
        }

        return filterDestination(tenantId, requestContext, destinationInfo.getDestination().orElse(null),
                baseUriHostName);
    }

    /**
     * The host check comes first and short-circuits, so only absolute URLs on a foreign host reach
     * the tenant's allowed-redirect list. For example, "example.com/x" has no protocol, so new URL
     * throws MalformedURLException, which is audited and returns false without consulting the
     * list.
     */
    protected CompletableFuture<Boolean> isDestinationTrusted(RequestContext requestContext,
                                                              String destination,
                                                              String baseUriHostName,
                                                              String tenantId) {

        try {
            if (destinationMatchesRequestHostnameOrIsRelative(destination, baseUriHostName, ALLOW_SUBDOMAINS)) {
                return CompletableFuture.completedFuture(true);
            }
        } catch (MalformedURLException e) {
            log.warn("Destination provided was a malformed URL: {}", destination);
            // The Base64 value encodes the lowercased string, because callers pass the lowercased
            // destination.
            auditInvalidDestinationDenied(requestContext,
                    Optional.of(FederationUtils.getBase64EncodedString(destination)),
                    DESTINATION_MALFORMED_MESSAGE);
            return CompletableFuture.completedFuture(false);
        }

        return isAllowedRedirect(destination, tenantId)
                .thenApply(allowRedirect -> {
                    // Only an explicit FALSE is audited. isAllowedRedirect maps a missing list to
                    // false, so a tenant with no allowed redirects audits every foreign
                    // destination.
                    if (Boolean.FALSE.equals(allowRedirect)) {
                        auditDestinationDenied(requestContext, destination, "Destination provided was not trusted");
                    }
                    return allowRedirect;
                });
    }

    /**
     * Validate the destination if it is valid for failure redirection.
     * The destination must be relative or have exactly the base host name;
     * subdomains are not allowed.
     *
     * @param destination     The destination to validate.
     * @param baseUriHostname The base URI host name.
     * @return CompletableFuture<Boolean> Returns true if the destination is valid for redirection.
     */
    public CompletableFuture<Boolean> isValidDestinationForFailureRedirection(final String destination,
                                                     final String baseUriHostname) {
        return CompletableFutures.supplyAsync(() -> {
            try {
                return destinationMatchesRequestHostnameOrIsRelative(destination, baseUriHostname,
                        DO_NOT_ALLOW_SUBDOMAINS);
            } catch (MalformedURLException e) {
                log.warn("Destination provided was a malformed URL: {}", destination);
                return false;
            }
        }, executor);
    }

    private boolean destinationMatchesRequestHostnameOrIsRelative(String destination,
                                                                  String baseUriHostName, boolean allowSubdomains) throws MalformedURLException {
        // A single leading slash is a relative path; "//" would be protocol-relative
        if (destination.startsWith("/") && !destination.startsWith("//")) {
            return true;
        }

        // Anything that is not a single-slash path must parse as a java.net.URL. A string with no
        // protocol, including "//host/x", throws MalformedURLException to the caller.
        final String destinationHostName = new URL(destination).getHost();

        // Destination is same as base uri hostname
        if (destinationHostName.equalsIgnoreCase(baseUriHostName)) {
            return true;
        }

        // If allowed, destination hostname is a subdomain of base hostname
        if (allowSubdomains && destinationHostName.endsWith("." + baseUriHostName)) {
            // The leading dot keeps "badexample.com" from matching base "example.com" while
            // "a.example.com" matches. Unlike the equality check above, this endsWith is
            // case-sensitive.
            log.warn("Destination hostname is a subdomain of base hostname");
            return true;
        }
        return false;
    }

    protected CompletableFuture<Boolean> isAllowedRedirect(final String redirect,
                                                           final String tenantId) {
        // Both an absent list and an empty list yield false. Each pattern is lowercased before
        // matching, and the redirect arrives lowercased from isDestinationTrusted.
        return tenantConfigProvider.getAllowedRedirects(tenantId)
                .thenApply(allowedRedirectsOpt -> allowedRedirectsOpt
                        .map(allowedRedirects -> allowedRedirects.stream()
                                .anyMatch(allowedRedirect -> matchUrl(redirect, allowedRedirect.toLowerCase())))
                        .orElse(false));
    }

    protected boolean matchUrl(final String redirect, String allowedRedirect) {
        boolean found;
        if (allowedRedirect.length() > 1 && allowedRedirect.startsWith("*") && allowedRedirect.endsWith("*")) {
            // If pattern starts and ends with an asterisk then check for contains.
            found = redirect.contains(allowedRedirect.substring(1, allowedRedirect.length() -1));
        } else if (allowedRedirect.endsWith("*")) {
            // If the pattern ends with asterisk then check for startsWith.
            found = redirect.startsWith(allowedRedirect.substring(0, allowedRedirect.length() -1));
        } else if (allowedRedirect.startsWith("*")) {
            // If pattern starts with asterisk then check for endsWith.
            found = redirect.endsWith(allowedRedirect.substring(1));
        } else {
            // For other patterns do an equals check.
            found = redirect.equals(allowedRedirect);
        }
        return found;
    }

    /**
     * A well-formed but untrusted destination is recorded as the plain destination with no encoded
     * value.
     */
    private void auditDestinationDenied(final RequestContext requestContext, String destination, String message) {
        auditService.auditRedirectDenied(requestContext, destination, Optional.empty(), message);
    }

    private void auditInvalidDestinationDenied(final RequestContext requestContext,
                                               Optional<String> encodedInvalidDestination, String message) {
        // A malformed destination is recorded only in encoded form, with an empty string as the
        // plain destination.
        auditService.auditRedirectDenied(requestContext, "", encodedInvalidDestination, message);
    }

    /**
     * Role flags bundled for getDestinationUri. isAdminRole and isOperator may both be true, in
     * which case getDestinationForHosted gives operator precedence.
     */
    private static class UserRoles {
        boolean isAdminRole;
        boolean isOperator;
        boolean isLocalAdminLogin;

        UserRoles(boolean isAdminRole, boolean isOperator, boolean isLocalAdminLogin) {
            this.isAdminRole = isAdminRole;
            this.isOperator = isOperator;
            this.isLocalAdminLogin = isLocalAdminLogin;
        }
    }
}
