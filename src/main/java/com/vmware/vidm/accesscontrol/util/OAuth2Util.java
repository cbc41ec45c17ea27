package com.vmware.vidm.accesscontrol.util;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.vmware.vidm.accesscontrol.ACSServiceConstants;
import com.vmware.vidm.accesscontrol.auth.BrokerOAuth2ClientMedia;
import com.vmware.vidm.accesscontrol.auth.OAuth2ClientMedia;
import com.vmware.vidm.accesscontrol.exceptions.DependentServiceNotAvailableException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.AccessDeniedException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidClientException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidGrantException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidGrantTypeException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidOAuth2AuthorizationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.UnauthorizedClientException;
import com.vmware.vidm.accesscontrol.model.ClientAuthorization;
import com.vmware.vidm.accesscontrol.model.ClientType;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.Scope;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUser;
import com.vmware.vidm.common.auth.token.AuthToken;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Nonnull
public class OAuth2Util {

    private static final Logger log = LoggerFactory.getLogger(OAuth2Util.class);

    public static final String BASIC_HEADER = "Basic";
    public static final String COLON_SEPARATOR = ":";
    public static final boolean VALIDATE_SPECIAL_CLIENT = true;
    public static final boolean DO_NOT_VALIDATE_SPECIAL_CLIENT = false;

    private static final Set<String> GRANT_TYPES_FOR_PKCE =
        Set.of(GrantType.AUTHORIZATION_CODE.toString());

    private static final Set<String> GRANT_TYPES_FOR_PUBLIC_CLIENT_EXCLUDING_REFRESH_TOKEN_GRANT =
        Set.of(GrantType.AUTHORIZATION_CODE.toString(), GrantType.PASSWORD.toString());

    public static final Set<String> SERVICES_SETUP_CLIENTS =
        Set.of("usergroup_client_id", "operator_client_id", "federation_client_id",
                "accesscontrol_client_id", "crypto_client_id", "token_client_id");

    public static final Set<String> GRANT_TYPES_FOR_TOKEN_EXCHANGE_DELEGATION =
        Set.of(
            GrantType.TOKEN_EXCHANGE.toString(),
            GrantType.CLIENT_CREDENTIALS.toString(),
            GrantType.REFRESH_TOKEN.toString()
        );

    public static final Integer DEFAULT_TOKEN_OVERFLOW_THRESHOLD = 4096;

    private OAuth2Util() {
        throw new IllegalStateException("Utility class");
    }

    // Maps exception classes to the HTTP response codes they should produce.
    private static Map<Class<? extends Throwable>, Integer> exceptionToHttpResponse = Maps.newHashMap();

    static {
        exceptionToHttpResponse.put(UnauthorizedClientException.class, Response.Status.UNAUTHORIZED.getStatusCode());
        exceptionToHttpResponse.put(InvalidClientException.class, Response.Status.UNAUTHORIZED.getStatusCode());
        exceptionToHttpResponse.put(InvalidOAuth2AuthorizationException.class, Response.Status.UNAUTHORIZED.getStatusCode());
        exceptionToHttpResponse.put(InvalidGrantException.class, Response.Status.BAD_REQUEST.getStatusCode());
        exceptionToHttpResponse.put(AccessDeniedException.class, Response.Status.UNAUTHORIZED.getStatusCode());
        // 424 Failed Dependency
        exceptionToHttpResponse.put(
                ServiceCommunicationException.class,
                424);
        exceptionToHttpResponse.put(
                DependentServiceNotAvailableException.class,
                424);
        // Freezes the map once it is filled, so every put must stay above this line. A later put
        // would throw UnsupportedOperationException.
        exceptionToHttpResponse = Collections.unmodifiableMap(exceptionToHttpResponse);
    }

    /**
     * Creates {@link ClientAuthorization} object.
     *
     * @param authorizationHeader   optional parameter of authorization header
     * @param grantType             grant type of the request
     * @param clientId              clientId from the request body
     * @param clientSecret          optional parameter of clientSecret from the request body
     * @return {@link ClientAuthorization}
     * @throws InvalidOAuth2AuthorizationException if it could not determine authorization for the request.
     **/
    public static ClientAuthorization buildAuthorizationFromRequest(
            Optional<String> authorizationHeader,
            GrantType grantType,
            String clientId,
            Optional<String> clientSecret) {

        // A Basic header takes precedence over credentials in the body, whatever the grant type.
        // The prefix match is case-sensitive.
        if (authorizationHeader.isPresent() && authorizationHeader.get().startsWith(BASIC_HEADER)) {
            return getClientAuthorizationFromHeader(authorizationHeader.get());
        }
        // These grants take credentials from the body. The secret may be null, as it is for public
        // clients. Any other grant without a Basic header, refresh token included, is rejected
        // below.
        if (GrantType.AUTHORIZATION_CODE.equals(grantType) || GrantType.PASSWORD.equals(grantType)
            || GrantType.CLIENT_CREDENTIALS.equals(grantType)
            || GrantType.TOKEN_EXCHANGE.equals(grantType)) {
            return new ClientAuthorization(clientId, clientSecret.orElse(null));
        }
        // API token grants carry no client id or client secret.
        if (GrantType.API_TOKEN.equals(grantType)) {
            return new ClientAuthorization(null, null);
        }

        log.warn("[buildAuthorizationFromRequest] Could not determine authorization for the request. "
                        + "Grant types are invalid or missing auth header.");
        throw InvalidOAuth2AuthorizationException.undeterminedAuthorization();
    }



    /**
     * Extracts the client credentials from the header.
     *
     * @param authorizationHeader
     *            header string passed to this method. It has the following structure:
     *            "Authorization = Basic [clientid:secret]"
     * @return
     *         the client credentials
     *
     */
    public static ClientAuthorization getClientAuthorizationFromHeader(String authorizationHeader) {
        // Only accept one authorization header of type Basic scheme.
        List<String> authorizationHeaderSplit =
            Splitter.on(BASIC_HEADER)
                .trimResults()
                .omitEmptyStrings()
                .limit(2)
                .splitToList(authorizationHeader);

        // Splitting on "Basic" with empty pieces dropped must leave exactly one piece. "Basic
        // abc=" yields ["abc="], while a token that itself contains "Basic" yields two pieces and
        // is rejected. The limit of 2 keeps any extra text in the second piece.
        if (authorizationHeaderSplit.size() == 1) {
            // Base64 encoded authorization string.
            String base64EncodedAuth = authorizationHeaderSplit.get(0);

            // validate authentication string.
            if (Base64.isBase64(base64EncodedAuth)) {

                // Decode client id and secret, build the client authorization and return it.
                String decodedClientAuth =
                    new String(Base64.decodeBase64(base64EncodedAuth), StandardCharsets.UTF_8);

                //validate ':' exists.
                if (decodedClientAuth.contains(COLON_SEPARATOR)) {
                    // Splits at the first colon, so the secret may itself contain colons:
                    // "app:se:cret" gives client id "app" and secret "se:cret". A client id
                    // containing a colon cannot be expressed.
                    int colonSeparatorIndex = decodedClientAuth.indexOf(COLON_SEPARATOR);
                    String clientId = decodedClientAuth.substring(0, colonSeparatorIndex);
                    String clientSecret = decodedClientAuth.substring(colonSeparatorIndex + 1);
                    // The client id must have non-whitespace content, while the secret only has to
                    // be non-empty.
                    if (StringUtils.isNotEmpty(clientId) && StringUtils.isNotEmpty(clientSecret)
                            && StringUtils.isNotEmpty(clientId.trim())) {
                        return new ClientAuthorization(clientId, clientSecret);
                    }
                }
            }
        }
        log.warn("Invalid authorization request received in the request");
        throw InvalidOAuth2AuthorizationException.invalidAuthorizationHeader();
    }

    /**
     * Parses strings and splits space separated strings into its individual elements
     *
     * @param values
     *            Space separated string to be parsed
     * @return List of {@link String} values
     */
    @Nonnull
    public static List<String> parseSpaceSeparatedString(@Nullable final String values) {
        // Null, empty and whitespace-only input all give an empty list.
        if (StringUtils.isBlank(values)) {
            return new ArrayList<>();
        }
        // Guava's splitToList returns an unmodifiable list. Only the blank-input branch above
        // returns a list the caller can change.
        return Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().trimResults()
            .splitToList(values);
    }

    /**
     * Parses strings used as application inputs and processes individual elements.
     *
     * @param values
     *            Space separated string to be parsed
     * @return {@link String} with the elements joined by single spaces
     */
    public static String parseInputString(String values) {
        List<String> strings = parseSpaceSeparatedString(values);
        // Collapses any run of whitespace to one space: "  a \t b " becomes "a b", and null
        // becomes "".
        return StringUtils.join(strings, " ");
    }

    /**
     * Retrieves grant type out of request body
     *
     * @param grant
     *            grant type in request body
     * @return {@link GrantType} value
     */
    public static GrantType getGrantType(String grant) {
        // Blank and unknown grant types raise different errors. IllegalArgumentException from the
        // conversion becomes an unsupported-grant error.
        if (StringUtils.isBlank(grant)) {
            throw InvalidGrantTypeException.notProvided();
        }
        try {
            return GrantType.convertToGrantType(grant);
        } catch (IllegalArgumentException e) {
            log.warn("Failed to parse provided grant type from request {}", grant);
            throw InvalidGrantTypeException.unsupportedGrantType(grant);
        }
    }

    /**
     * Computes the HTTP response code that maps to a given exception.
     * @param throwable The exception whose corresponding HTTP status needs to be determined.
     * @param defaultCode The HTTP response code corresponding to the exception if it is not one of the exceptions in the above map <code>exceptionToHttpResponse</code>
     * @return An integer code that is the appropriate HTTP response code.
     */
    public static Integer mapExceptionToErrorStatus(Throwable throwable, Response.StatusType defaultCode) {
        // Looks up the exact runtime class, so a subclass of a mapped exception is not matched and
        // gets defaultCode.
        return exceptionToHttpResponse.getOrDefault(throwable.getClass(), defaultCode.getStatusCode());
    }

    /**
     * Converts Minutes to Seconds
     * @param mins Minutes to convert
     * @return Integer value of seconds.
     */
    public static Integer convertMinutesToSeconds(@Nullable Integer mins) {
        // Null, zero and negative values are returned unchanged. 5 becomes 300.
        return (null != mins && mins > 0) ? Integer.valueOf((int) TimeUnit.MINUTES.toSeconds(mins)) : mins;
    }

    /**
     * Converts Seconds to Minutes
     * @param seconds Seconds to convert
     * @return Integer value of Minutes.
     */
    public static Integer convertSecondsToMinutes(@Nullable Integer seconds) {
        // Truncates toward zero: 119 seconds becomes 1 minute. Null, zero and negative values are
        // returned unchanged.
        return (null != seconds && seconds > 0) ? Integer.valueOf((int) TimeUnit.SECONDS.toMinutes(seconds)) : seconds;
    }

    /**
     * Disallows system scope.
     * Not allowed to be passed in scope parameter.
     * Throws OAuth2ClientInvalidException if system scope is provided.
     *
     * @param scopes scopes parameter to be checked
     */
    public static void disallowSystemScope(String scopes) {
        if (doesScopeExist(scopes, Scope.SYSTEM)) {
            log.warn("Invalid scope in request. Not allowed to use system client:{}", scopes);
            throw new OAuth2ClientInvalidException().forInvalidScope();
        }
    }

    /**
     * Disallows cross-tenant scope.
     * Not allowed to be passed in scope parameter.
     * Throws OAuth2ClientInvalidException if cross-tenant scope is provided.
     *
     * @param scopes scopes parameter to be checked
     */
    public static void disallowCrossTenantScope(String scopes) {
        if (doesScopeExist(scopes, Scope.CROSS_TENANT)) {
            log.warn("Invalid scope in request. Not allowed to use cross-tenant client:{}", scopes);
            throw new OAuth2ClientInvalidException().forInvalidScope();
        }
    }

    /**
     * Disallows operator scope.
     * Not allowed to be passed in scope parameter.
     * Throws OAuth2ClientInvalidException if operator scope is provided.
     *
     * @param scopes scopes parameter to be checked
     */
    public static void disallowOperatorScope(String scopes) {
        if (doesScopeExist(scopes, Scope.OPERATOR)) {
            log.warn("Invalid scope in request. Not allowed to use operator client:{}", scopes);
            throw new OAuth2ClientInvalidException().forInvalidScope();
        }
    }

    /**
     * Disallows special scope.
     * Throws OAuth2ClientInvalidException if special scope is provided as part of scopes.
     *
     * @param scopes scopes to be checked
     */
    public static void disallowSpecialScopes(String scopes) {
        // Checked in this order: system, cross-tenant, operator. The first match throws, so only
        // that scope is logged.
        disallowSystemScope(scopes);
        disallowCrossTenantScope(scopes);
        disallowOperatorScope(scopes);
    }

    /**
     * Disallows special scope and internal clients.
     * Throws OAuth2ClientInvalidException if special scope is provided as part of scopes or
     * if the client is an internal client.
     *
     * @param oAuth2Client {@link OAuth2Client} to be checked
     * @throws OAuth2ClientInvalidException
     *         if the OAuth2 client is internal or if it has special scopes
     */
    public static void disallowSpecialScopedAndInternalOAuth2Client(OAuth2Client oAuth2Client) {
        // Scopes are checked before the internal flag, so a client failing both reports the scope
        // error.
        disallowSpecialScopes(oAuth2Client.getScopes());
        disallowInternalOAuth2Client(oAuth2Client);
    }

    /**
     * Disallows internal OAuth2 clients.
     * Throws OAuth2ClientInvalidException if the oauth2 client is internal
     *
     * @param oAuth2Client {@link OAuth2Client} to be checked
     * @throws OAuth2ClientInvalidException
     *         if the OAuth2 client is internal
     */
    public static void disallowInternalOAuth2Client(OAuth2Client oAuth2Client) {
        if (oAuth2Client.getIsInternal()) {
            log.warn("Internal OAuth2 client cannot be modified: {}", oAuth2Client.getClientId());
            throw new OAuth2ClientInvalidException().forInternalOAuth2ClientModification();
        }
    }

    /**
     * Validates admin scope.
     * Checks if rulesets are passed if admin scope is given.
     * Disallows non admin scopes with rulesets.
     *
     * @param oAuth2Client {@link OAuth2Client} to be checked
     */
    public static void validateAdminScope(OAuth2Client oAuth2Client) {
        String scopes = oAuth2Client.getScopes();
        // Admin scope needs at least one ruleset, and the call below rejects rulesets without
        // admin scope. Together they make the two go only together.
        if (doesScopeExist(scopes, Scope.ADMIN) && CollectionUtils.isEmpty(oAuth2Client.getRuleSetIds())) {
            log.info("OAuth2.0 Client with client id {} cannot have admin scope without any rulesets.",
                    oAuth2Client.getClientId());
            throw new OAuth2ClientInvalidException().forMissingRulesetsWithAdminScope();
        }
        disAllowNonAdminScopeWithRulesets(scopes, oAuth2Client.getRuleSetIds());
    }

    /**
     * When the access token has scopes but neither operator nor system scope,
     * a request to set the isVcfApp field to true is reset to false.
     */
    public static BrokerOAuth2ClientMedia validateScopesFromAccessTokenAndSetFieldForInternalClient(final BrokerOAuth2ClientMedia brokerOAuth2ClientMedia, final String scopes) {
        // Only downgrades the flag. It never sets it to true, and empty or null token scopes leave
        // it as requested. The same object is mutated and returned.
        if (Boolean.TRUE.equals(brokerOAuth2ClientMedia.isVcfApp())
            && StringUtils.isNotEmpty(scopes)
            && !doesScopeExist(scopes, Scope.OPERATOR)
            && !doesScopeExist(scopes, Scope.SYSTEM)) {
            brokerOAuth2ClientMedia.setVcfApp(Boolean.FALSE);
        }
        return brokerOAuth2ClientMedia;
    }

    /**
     * Checks if provided scopes contains the provided scope
     *
     * @param scopes
     *            Space separated scopes
     * @param scopeToCheck
     *            Scope to be checked if exists
     * @return
     *         Returns true if the scope is available in provided scopes
     */
    public static boolean doesScopeExist(String scopes, Scope scopeToCheck) {
        // Token comparison is exact and case-sensitive. The scope must appear as a whole
        // space-separated word.
        return StringUtils.isNotBlank(scopes)
                && parseSpaceSeparatedString(scopes).contains(scopeToCheck.toString());
    }

    /**
     * Disallows non-admin scope and rulesets relationship
     *
     * @param scope
     *              Space separated string to be parsed
     * @param rulesetIds
     *              List of UUID
     */
    public static void disAllowNonAdminScopeWithRulesets(String scope, List<UUID> rulesetIds) {
        if (!doesScopeExist(scope, Scope.ADMIN) && CollectionUtils.isNotEmpty(rulesetIds)) {
            log.warn("OAuth2.0 Client with rulesets must have admin scope.");
            throw new OAuth2ClientInvalidException().forMissingAdminScopeWithRulesets();
        }
    }

    /**
     * Checks if there is any privileged scopes exist in given scope
     *
     * @param scopes
     *            Space separated string to be parsed
     * @return Returns true if there is any privileged scopes.
     */
    public static boolean doesPrivilegedScopeExist(final String scopes) {
        if (StringUtils.isEmpty(scopes)) {
            return false;
        }
        final List<String> scopesLists = parseSpaceSeparatedString(scopes);
        return (scopesLists.contains(Scope.ADMIN.toString()) || scopesLists.contains(Scope.SYSTEM.toString())
                || scopesLists.contains(Scope.OPERATOR.toString())
                || scopesLists.contains(Scope.CROSS_TENANT.toString()));
    }

    /**
     * Validates if a public client allows scopes, grant types and PKCE enforcement.
     *
     * @param isPublicClient
     *            If this OAuth2Client is public for the request body
     * @param isPkceEnforced
     *            If this OAuth2Client has PKCE enforced
     * @param grantTypes
     *            Space-Separated value of the grant types for this OAuth2Client
     * @param scopes
     *            Space-Separated value of the scopes for this OAuth2Client
     * @throws {@link
     *            OAuth2ClientInvalidException} if isPublicClient is not set correctly.
     */
    public static void validatePublicClientAndPkceEnforcement(final boolean isPublicClient, final boolean isPkceEnforced,
            final String grantTypes, final String scopes) {
        validatePublicClient(isPublicClient, isPkceEnforced, grantTypes, scopes);

        Set<String> requestGrantTypes = getRequestedGrantTypes(grantTypes);
        // Runs after the public-client checks. Any client with PKCE enforced, public or not, must
        // include the authorization code grant.
        if (isPkceEnforced && requestGrantTypes.stream().noneMatch(GRANT_TYPES_FOR_PKCE::contains)) {
            log.warn("auth code grant is expected for PKCE");
            throw new OAuth2ClientInvalidException().forOAuth2ClientWithInvalidGrantTypeForPkce();
        }
    }

    /**
     * Returns the grant types in {@link Set} from given grantTypes string
     *
     * @param grantTypes Space-Separated value of the grant types for this OAuth2Client
     * @return the grant types, empty if none were given
     */
    public static Set<String> getRequestedGrantTypes(final String grantTypes) {
        Set<String> requestGrantTypes = new HashSet<>();
        // Null gives an empty mutable set. Duplicate grant names collapse.
        if (!Objects.isNull(grantTypes)) {
            requestGrantTypes = new HashSet<String>(parseSpaceSeparatedString(grantTypes));
        }
        return requestGrantTypes;
    }

    private static void validatePublicClient(final boolean isPublicClient, final boolean isPkceEnforced,
            final String grantTypes, final String scopes) {
        if (isPublicClient) {
            // Privileged scopes are admin, system, operator and cross-tenant, as listed in
            // doesPrivilegedScopeExist.
            if (doesPrivilegedScopeExist(scopes)) {
                log.warn("Public client is not allowed to have privileged scopes");
                throw new OAuth2ClientInvalidException().forPublicOAuth2ClientAllowingPrivilegedScopes();
            }

            if (!hasOnlyGrantTypesNotRequiringClientSecret(grantTypes)) {
                log.warn("Public client is not allowed to have grant types requiring secret");
                throw new OAuth2ClientInvalidException()
                    .forPublicOAuth2ClientAllowingGrantTypesRequiringClientSecret();
            }

            Set<String> requestGrantTypes = getRequestedGrantTypes(grantTypes);
            // A public client that allows authorization code must enforce PKCE. The check after
            // this method covers the reverse.
            if (requestGrantTypes.stream().anyMatch(GRANT_TYPES_FOR_PKCE::contains) && !isPkceEnforced) {
                log.warn("for a public client with auth_code grant, PKCE is always enforced");
                throw new OAuth2ClientInvalidException().forPublicClientHavingAuthCodeGrantMissingPkceEnforcement();
            }
        }
    }

    /**
     * Checks if client secret is required
     *
     * @param oAuth2Client
     *            {@link OAuth2Client} object
     * @param generateActivationToken
     *            true when an activation token is being generated
     * @return
     *         Returns true if the client secret is required
     *         Returns false if client secret is not required
     */
    public static boolean isClientSecretRequired(OAuth2Client oAuth2Client, boolean generateActivationToken) {
        // No secret is demanded while an activation token is being generated, whatever the grants
        // and scopes.
        if (generateActivationToken) {
            return false;
        }
        return isClientSecretRequired(oAuth2Client.getGrantTypes(), oAuth2Client.getScopes());
    }

    /**
     * Checks if client secret is required
     *
     * @param grantType
     *            input grantType
     * @param scope
     *            input scope
     * @return Returns true if the client secret is required
     */
    public static boolean isClientSecretRequired(final String grantType, final String scope) {
        // A secret is required if any privileged scope is present or if any grant other than
        // refresh token falls outside authorization code and password.
        return doesPrivilegedScopeExist(scope) || !hasOnlyGrantTypesNotRequiringClientSecret(grantType);
    }

    /**
     * Determines whether, ignoring refresh_token, the grant types consist only of
     * authorization_code and/or password, which do not require a client secret.
     *
     * @param grantType
     *                  Space-Separated value of the grant types for this OAuth2Client
     * @return
     *                  Returns true if none of the grant types requires a client secret
     */
    private static boolean hasOnlyGrantTypesNotRequiringClientSecret(final String grantType) {
        final List<String> requestedGrantTypes = parseSpaceSeparatedString(grantType);
        final Set<String> filteredGrantTypes = requestedGrantTypes.stream()
                .filter(grant -> !grant.equals(GrantType.REFRESH_TOKEN.toString())).collect(Collectors.toSet());

        // Duplicates collapse in the set, so "password password" counts as one grant. Nothing left
        // after removing refresh token (empty input, or refresh token alone) gives false, which
        // means a secret is required.
        return checkForSingleAllowedGrantType(filteredGrantTypes) ||
               checkForBothAllowedGrantTypes(filteredGrantTypes);
    }

    private static boolean checkForBothAllowedGrantTypes(Set<String> filteredGrantTypes) {
        // A two-element set whose members all come from the two-element allowed set is exactly
        // authorization code plus password.
        return filteredGrantTypes.size() == 2 &&
               filteredGrantTypes.stream().
                   allMatch(GRANT_TYPES_FOR_PUBLIC_CLIENT_EXCLUDING_REFRESH_TOKEN_GRANT::contains);
    }

    private static boolean checkForSingleAllowedGrantType(Set<String> filteredGrantTypes) {
        return filteredGrantTypes.size() == 1 &&
                filteredGrantTypes.stream().
                    anyMatch(GRANT_TYPES_FOR_PUBLIC_CLIENT_EXCLUDING_REFRESH_TOKEN_GRANT::contains);
    }

    /**
     * Determines whether client is public or not.
     *
     * @param oAuth2Client
     *            {@link OAuth2Client} object to be tested for whether it is public client
     *
     * @return
     *         Returns true if the client is a public client.
     */
    public static boolean isPublicOAuth2Client(OAuth2Client oAuth2Client) {
        // Public means no secret, no activation secret, and grants and scopes that do not require
        // one.
        return (StringUtils.isBlank(oAuth2Client.getSecret())
                && StringUtils.isBlank(oAuth2Client.getActivationSecret())
                && !isClientSecretRequired(oAuth2Client, false));
    }

    /**
     * Disallows public client for system and internal OAuth2 clients
     * @param oAuth2ClientMedia
     *          {@link OAuth2ClientMedia} object
     */
    public static void disallowPublicClientForSystemAndInternalOAuth2Clients(OAuth2ClientMedia oAuth2ClientMedia) {
        // Looks only at the public flag. The caller decides whether the client is system or
        // internal.
        if (oAuth2ClientMedia.isPublicClient()) {
            log.warn("Internal/System clients cannot be public");
            throw new OAuth2ClientInvalidException().forPublicClientDisallowedForUnsupportedOAuth2Clients();
        }
    }

    /**
     * The scim user objects provides the user claims. If the claim is not empty
     * it is added to the map. Returns the user claims to be added to the
     * ID_TOKEN.
     *
     * @param scimUser
     *              {@link ScimUser} object containing users information.
     * @return
     *         Returns the user claims filtered out from scim user
     */
    public static Map<String, Object> generateIDTokenUserClaims(ScimUser scimUser) {
        Map<String, Object> idTokenUserClaims = new HashMap<>();

        if (scimUser.getDisplayName() != null) {
            String familyName = scimUser.getDisplayName().getFamilyName();
            String givenName = scimUser.getDisplayName().getGivenName();
            // Built from whichever parts are present.
            String displayName = StringUtils.trim(StringUtils.defaultString(givenName) + " "
                    + StringUtils.defaultString(familyName));
            if (StringUtils.isNotBlank(familyName)) {
                idTokenUserClaims.put("family_name", familyName);
            }
            if (StringUtils.isNotBlank(givenName)) {
                idTokenUserClaims.put("given_name", givenName);
            }
            if (StringUtils.isNotBlank(displayName)) {
                idTokenUserClaims.put("name", displayName);
            }
        }
        if (scimUser.getScimMetadata() != null && scimUser.getScimMetadata().getLastModified() != null) {
            // updated_at is set in seconds since the epoch, as the standard defines it
            long lastUpdated = scimUser.getScimMetadata().getLastModified().toInstant().getEpochSecond();
            idTokenUserClaims.put("updated_at", lastUpdated);
        }
        if (CollectionUtils.isNotEmpty(scimUser.getEmails())) {
            // Only the first email is used, and email_verified is set to true whenever it is
            // non-blank.
            String email = scimUser.getEmails().get(0).getEmail();
            if (StringUtils.isNotBlank(email)) {
                idTokenUserClaims.put("email", email);
                idTokenUserClaims.put("email_verified", true);
            }
        }
        return idTokenUserClaims;
    }

    /**
     * Copies the public client flag, PKCE enforcement and grant types from the existing
     * client into the client being prepared when the request leaves them unset.
     * @param brokerOAuth2ClientMedia
     *          Request Object
     * @param oAuth2Client
     *          OAuth2Client object that is being prepared for the update payload
     * @param existingOAuth2Client
     *          Existing OAuth2Client object
     */
    public static void populateAttributesFromExistingOAuthClient(final BrokerOAuth2ClientMedia brokerOAuth2ClientMedia,
        OAuth2Client oAuth2Client, OAuth2Client existingOAuth2Client) {
        // Null in the request means the field was not supplied, so the stored value is carried
        // over. An explicit value, even false, is kept.
        if (brokerOAuth2ClientMedia.isPublicClient() == null) {
            oAuth2Client.setPublicClient(existingOAuth2Client.isPublicClient());
        }
        if (brokerOAuth2ClientMedia.isPkceEnforced() == null) {
            oAuth2Client.setPkceEnforced(existingOAuth2Client.isPkceEnforced());
        }
        if (brokerOAuth2ClientMedia.getGrantTypes() == null) {
            oAuth2Client.setGrantTypes(existingOAuth2Client.getGrantTypes());
        }
    }

    /**
     * Tests whether the client's secret has expired.
     *
     * @param oAuth2Client to be used to validate secret
     * @return oAuth2Client The client
     * @throws OAuth2ClientInvalidException
     *             if the client's secret has expired.
     */
    public static OAuth2Client validateClientSecretExpiration(OAuth2Client oAuth2Client) {
        // A null client, the service setup clients and public clients skip the expiry check and
        // are returned unchanged.
        if (null != oAuth2Client
            && !SERVICES_SETUP_CLIENTS.contains(oAuth2Client.getClientId())
            && !isPublicOAuth2Client(oAuth2Client)
            && oAuth2Client.getSecretTTL() != 0
            && LocalDateTime.now().isAfter(oAuth2Client.getLastSecretRotatedAt()
                .plusSeconds(oAuth2Client.getSecretTTL()))) {
            log.warn("Client secret has expired");
            throw new OAuth2ClientInvalidException().forExpiredSecret();
        }
        return oAuth2Client;
    }

    /**
     * Validates grant types for given OAuth2 client
     *
     * @param oAuth2Client given OAuth2 client
     * @return the OAuth2 client if its grant types are valid
     */
    public static OAuth2Client validateGrantTypes(OAuth2Client oAuth2Client) {

        Set<String> requestGrantTypes = getRequestedGrantTypes(oAuth2Client.getGrantTypes());

        // Applies only when token exchange is requested. Every other grant must then be client
        // credentials or refresh token.
        if (!CollectionUtils.isEmpty(requestGrantTypes)
            && requestGrantTypes.contains(GrantType.TOKEN_EXCHANGE.toString())
            && !requestGrantTypes.stream().allMatch(GRANT_TYPES_FOR_TOKEN_EXCHANGE_DELEGATION::contains)) {

            log.error("client_credentials, refresh_token and urn:ietf:params:oauth:grant-type:token-exchange "
                + "grant types are only allowed for Token exchange");

            throw new OAuth2ClientInvalidException().forOAuth2ClientWithInvalidGrantTypeForTokenExchange();
        }

        return oAuth2Client;
    }

    public static Set<GrantType> getInvalidGrantTypesForTokenExchange() {
        // Relies on convertToGrantType accepting each GrantType's own toString value.
        // Sets.difference returns a live, unmodifiable view.
        Set<GrantType> validGrantTypes = GRANT_TYPES_FOR_TOKEN_EXCHANGE_DELEGATION.stream()
            .map(GrantType::convertToGrantType)
            .collect(Collectors.toSet());
        Set<GrantType> allGrantTypes = Set.of(GrantType.values());

        return Sets.difference(allGrantTypes, validGrantTypes);
    }

    /**
     * Retrieves tenant ID from principal claim
     *
     * @param principalClaim
     *            principal claim to retrieve tenant ID
     * @return
     *         Tenant ID
     */
    public static String getTenantIdFromPrincipalClaim(final String principalClaim) {
        String tenantId = "";
        if (StringUtils.isNotBlank(principalClaim)) {
            // Needs exactly one "@": "user@tenant" gives "tenant", while "a@b@c" and "user@" give
            // "" with a warning. Blank input gives "" without logging.
            final String[] principalClaimItems = principalClaim.split("@");
            if (principalClaimItems.length == 2) {
                tenantId = principalClaimItems[1];
            } else {
                log.warn("Principal claim format is incorrect");
            }
        }
        return tenantId;
    }

    /**
     * Validate the self client
     *
     * A client without privileged scopes acting on itself cannot change its
     * scopes, grant types, rulesets, PKCE, public client or VCF app settings.
     */
    public static void validateClient(String clientIdFromPath, AuthToken authToken, BrokerOAuth2ClientMedia brokerOAuth2ClientMedia) {
        List<String> scopes = OAuth2Util.parseSpaceSeparatedString(authToken.getScope());
        // Applies only when a caller edits its own client and its token holds none of the
        // privileged scopes. Other callers pass through unchecked.
        if (StringUtils.equals(clientIdFromPath, authToken.getClientId())
            && Collections.disjoint(scopes, ACSServiceConstants.PRIVILEGED_SCOPES)) {
            // Any non-empty scope, grant type or ruleset array rejects the self edit, even one
            // equal to the current value.
            if (ArrayUtils.isNotEmpty(brokerOAuth2ClientMedia.getScope())
            || ArrayUtils.isNotEmpty(brokerOAuth2ClientMedia.getGrantTypes())
            || ArrayUtils.isNotEmpty(brokerOAuth2ClientMedia.getRuleSetNames())) {
                {
                    throw new OAuth2ClientInvalidException().forSelfOAuth2ClientModification();
                }
            }
            // A null flag means "not supplied". A self edit may send none of PKCE, public client
            // or VCF app, even if the value matches the current one.
            if (!(brokerOAuth2ClientMedia.isPkceEnforced() == null
                    && brokerOAuth2ClientMedia.isPublicClient() == null
                    && brokerOAuth2ClientMedia.isVcfApp() == null)) {
                throw new OAuth2ClientInvalidException().forSelfOAuth2ClientModification();
            }
        }
    }

    /**
     * Validates Grant Type with Client Type during creation of Client
     * @param client the client to be validated
     */
    public static void validateClientType(OAuth2Client client) {
        // An empty client type is normalised to null first, so the checks below treat it like the
        // default type.
        if ("".equals(client.getClientType())) {
            client.setClientType(null);
        }
        // API-client type is valid only when the grant type is API Token
        if (ClientType.API_CLIENT.toString().equals(client.getClientType()) && (client.getGrantTypes() == null
                || !client.getGrantTypes().contains(GrantType.API_TOKEN.toString()))) {
            throw new OAuth2ClientInvalidException().forInvalidGrantTypeWithAPIClient();
        }

        // Emergency client type is valid only when the grant type is client_credentials
        if (ClientType.EMERGENCY.toString().equals(client.getClientType()) && !GrantType.CLIENT_CREDENTIALS.toString()
                .equals(client.getGrantTypes())) {
            throw new OAuth2ClientInvalidException().forInvalidGrantTypeWithEmergencyClient();
        }

        // API Token grant type is valid only for the API-client type
        if (client.getGrantTypes() != null && client.getGrantTypes().contains(GrantType.API_TOKEN.toString())
                && !ClientType.API_CLIENT.toString().equals(client.getClientType())
        ) {
            throw new OAuth2ClientInvalidException().forInvalidClientTypeWithAPITokenGrantType();
        }
    }

    /**
     * Blocks updates that change the client type, blocks any update of an emergency client,
     * and requires an API-client to keep the API Token grant type.
     * @param newClient the client with the requested changes
     * @param existingClient the currently stored client
     */
    public static void validateClientTypeForPatching(OAuth2Client newClient, OAuth2Client existingClient) {
        // A null client type in the patch means "unchanged". Any other differing value is rejected
        // before the emergency check below runs.
        if (newClient.getClientType() != null && !Objects.equals(existingClient.getClientType(), newClient.getClientType())) {
            throw new OAuth2ClientInvalidException().forChangeAPIClientTypeToEmergencyOrDefaultTypeOrViceVersa();
        }

        // Emergency clients reject every patch, including one that changes nothing.
        if (ClientType.EMERGENCY.toString().equals(existingClient.getClientType())) {
            throw new OAuth2ClientInvalidException().forUpdatingEmergencyClient();
        }

        if (ClientType.API_CLIENT.toString().equals(existingClient.getClientType())) {
            // Null grant types leave the stored ones in place. A supplied list must still contain
            // the API Token grant.
            if (newClient.getGrantTypes() != null && !newClient.getGrantTypes().contains(GrantType.API_TOKEN.toString())) {
                throw new OAuth2ClientInvalidException().forInvalidGrantTypeWithAPIClient();
            }
        }
    }
}
