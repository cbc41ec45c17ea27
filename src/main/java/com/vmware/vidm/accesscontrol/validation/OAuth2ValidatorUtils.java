/*
 * Static checks for OAuth2 client registration and request fields: grant-type and scope strings,
 * token lifetimes, redirect URIs, client grant authorization and effective scopes. Space-separated
 * strings are split with Guava Splitter and compared against the string values of the GrantType
 * and Scope enums. A requested redirect URI first passes a UrlValidator with a widened authority
 * rule. It is then compared, part by part, against each comma- or space-separated registered URI,
 * where a registered host may begin with a '*.' label. All state is static, and the private
 * constructor throws, so no instance exists.
 */
package com.vmware.vidm.accesscontrol.validation;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidRedirectUrlException;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.Scope;
import com.vmware.vidm.common.auth.token.AuthToken;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;

public class OAuth2ValidatorUtils {

    /**
     * Scopes that isValidScope accepts without consulting the caller's token.
     */
    protected static final Set<String> VALID_NON_USER_SCOPES = Sets
            .newHashSet(Scope.DEVICEPOLICY.toString(), Scope.OPENID.toString(), Scope.NAPPS.toString());

    /**
     * Matches a whole authority of letters, digits, hyphens and dots with an optional colon and
     * digits; used only as a fallback after the library check rejects an authority.
     */
    private static final Pattern AUTHORITY_PATTERN = Pattern.compile("^([\\p{Alnum}\\-\\.]*)(:\\d*)?");

    /**
     * Marks custom scopes, which are honoured only for client credentials; it holds no regex
     * metacharacters, so replaceFirst in isValidCustomScope treats it literally.
     */
    private static final String CUSTOM_SCOPE_PREFIX = "vcf:";

    // urlValidator that also accepts authorities of alphanumerics, dots and hyphens with an optional port
    private static final UrlValidator urlValidator = new UrlValidator(UrlValidator.ALLOW_ALL_SCHEMES) {
        @Override
        protected boolean isValidAuthority(String authority) {
            // A null authority is rejected before either check runs.
            if (null == authority) {
                return false;
            }
            // The library check is tried first; an authority it refuses, such as a host without a
            // recognised top-level domain, still passes when the whole string matches
            // AUTHORITY_PATTERN.
            if (!super.isValidAuthority(authority)) {
                Matcher authorityMatcher = AUTHORITY_PATTERN.matcher(authority);
                return authorityMatcher.matches();
            }
            return true;
        }
    };

    private OAuth2ValidatorUtils() {
        throw new IllegalStateException("Utility class");
    }

    public static boolean isRefreshTokenGrant(String grantTypes) {
        // Substring test ignoring case, so the refresh-token value anywhere in the string counts,
        // even inside a longer token.
        return StringUtils.isNotBlank(grantTypes)
                && StringUtils.containsIgnoreCase(grantTypes, GrantType.REFRESH_TOKEN.toString());
    }

    public static boolean isValidGrantTypes(String grantTypes) {
        if (StringUtils.isBlank(grantTypes)) {
            return false;
        }

        // Runs of whitespace yield no empty tokens, and duplicates collapse in the set.
        Set<String> requestedGrantTypes = Sets
                .newHashSet(Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().split(grantTypes));

        Set<String> validGrantTypes = Arrays.stream(GrantType.values())
                .map(GrantType::toString)
                .collect(Collectors.toSet());

        // Tokens are compared case-sensitively against each GrantType's toString value.
        boolean containsValidGrantTypes = validGrantTypes.containsAll(requestedGrantTypes);
        // A request holding only the refresh-token grant is refused, even when it is repeated,
        // because the set collapses duplicates; pairing it with another valid grant passes.
        boolean containsOnlyRefreshTokenGrantType = requestedGrantTypes.size() == 1
                && requestedGrantTypes.contains(GrantType.REFRESH_TOKEN.toString());

        return containsValidGrantTypes && !containsOnlyRefreshTokenGrantType;
    }

    public static boolean isValidScopes(String scopes, String grantTypes) {
        if (StringUtils.isBlank(scopes)) {
            return false;
        }

        // A list keeps duplicates, which the containsAll check below tolerates.
        List<String> requestedScopes = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().splitToList(scopes);

        // Custom scopes get special handling only when grantTypes equals the client-credentials
        // value exactly; with several grants listed, a 'vcf:' scope must itself be a Scope value
        // to pass.
        if (GrantType.CLIENT_CREDENTIALS.toString().equals(grantTypes)) {

            // allMatch over no custom scopes yields true, so requests without them continue.
            Boolean customScopes = requestedScopes.stream()
                    .filter(scope -> scope.startsWith(CUSTOM_SCOPE_PREFIX))
                    .allMatch(OAuth2ValidatorUtils::isValidCustomScope);

            if (Boolean.FALSE.equals(customScopes)) {
                return false;
            }

            // Valid custom scopes are dropped so only standard scopes reach the enum check;
            // 'vcf:x' passes and is removed here, while a bare 'vcf:' already failed above.
            requestedScopes = requestedScopes.stream()
                    .filter(scope -> !scope.startsWith(CUSTOM_SCOPE_PREFIX))
                    .collect(Collectors.toList());
        }

        List<String> validScopes = Arrays.stream(Scope.values())
                .map(Scope::toString)
                .collect(Collectors.toList());

        return validScopes.containsAll(requestedScopes);
    }

    private static boolean isValidCustomScope(String customScope) {
        // Callers pass only strings that start with the prefix, so 'vcf:' becomes empty and fails,
        // while 'vcf:a' leaves 'a' and passes.
        String suffix = customScope.replaceFirst(CUSTOM_SCOPE_PREFIX, "");
        return !suffix.isEmpty();
    }

    public static boolean isValidAccessTokenTTL(Integer accessTokenTtl) {
        // Null, zero and negative lifetimes all fail.
        return accessTokenTtl != null && accessTokenTtl > 0;
    }

    public static boolean isValidRefreshTokenTTL(Integer refreshTokenTtl) {
        return refreshTokenTtl != null && refreshTokenTtl > 0;
    }

    public static boolean isValidRefreshTokenIdleTTL(Integer refreshTokenIdleTtl) {
        // Unlike the other two lifetimes, the idle limit may be absent or zero.
        return refreshTokenIdleTtl == null || refreshTokenIdleTtl >= 0;
    }

    public static boolean isValidRedirectUri(final String registeredRedirectUri, final String requestedRedirect) {
        // The requested URI must be present and well formed under the widened validator before any
        // registered value is consulted.
        if (StringUtils.isBlank(requestedRedirect) || !urlValidator.isValid(requestedRedirect)){
            return false;
        }

        // With no registered URIs, any valid requested URI is accepted.
        if (StringUtils.isNotBlank(registeredRedirectUri)) {
            // Registered values are split on spaces or commas and trimmed; empty entries from
            // adjacent separators are kept.
            List<String> registeredRedirectUrls = Lists.newArrayList(
                    Splitter.on(CharMatcher.is(' ').or(CharMatcher.is(','))).trimResults()
                            .splitToList(registeredRedirectUri));


            return registeredRedirectUrls.stream().anyMatch(registeredRedirectUrl -> {
                try {
                    // A URISyntaxException from either URI is rethrown as
                    // InvalidRedirectUrlException naming the requested URI, which ends anyMatch
                    // without trying the remaining entries.
                    return requestedRedirectMatchesRegistered(requestedRedirect, registeredRedirectUrl);
                } catch (URISyntaxException e) {
                    throw InvalidRedirectUrlException.invalidRedirectUrl(requestedRedirect);
                }
            });
        }

        return true;
    }

    private static boolean requestedRedirectMatchesRegistered(final String requestedRedirect, String registeredRedirectUri) throws URISyntaxException {
        // A registered URI longer than the requested one cannot match, so it is refused without
        // parsing.
        if (registeredRedirectUri.length() > requestedRedirect.length()) {
            return false;
        }
        return matchUrlsWithWildCardSupport(registeredRedirectUri, requestedRedirect);

    }

    private static boolean matchUrlsWithWildCardSupport(String registeredRedirectUri, String requestedRedirectUri) throws URISyntaxException {
        // Both strings are parsed with java.net.URI; fragment, query, path and scheme must then be
        // equal ignoring case, and two absent parts count as equal.
        URI registeredURI = new URI(registeredRedirectUri);
        URI requestedURI = new URI(requestedRedirectUri);
        //check fragment - no wild card allowed. compare string values
        if (!StringUtils.equalsIgnoreCase(registeredURI.getFragment(),
                requestedURI.getFragment())) {
            return false;
        }
        // check query - no wild card allowed. compare string values
        if (!StringUtils.equalsIgnoreCase(registeredURI.getQuery(),
                requestedURI.getQuery())) {
            return false;
        }

        // check path - no wild card allowed. compare string values
        if (!StringUtils.equalsIgnoreCase(registeredURI.getPath(),
                requestedURI.getPath())) {
            return false;
        }
        // scheme - no wild card allowed. compare string values
        if (!StringUtils.equalsIgnoreCase(registeredURI.getScheme(),
                requestedURI.getScheme())) {
            return false;
        }

        // match authority
        String registeredURIAuthority = registeredURI.getAuthority();
        String requestedURIAuthority = requestedURI.getAuthority();

        // The wildcard form applies only when the raw registered string has '*.' right after the
        // scheme separator, so only the leftmost host label can be a wildcard.
        if  (urlContainsWildcardDomainNameLabel(registeredRedirectUri)) {
            // Only the text after the first asterisk is compared. For registered
            // '*.example.com:8443' the suffix '.example.com:8443' has 17 chars; requested
            // 'app.example.com:8443' (20 chars) gives index 3 and its tail matches, while
            // 'example.com:8443' gives index -1 and fails.
            String[] registeredAuthorityParts = registeredURIAuthority.split("\\*", 2);
            if (registeredAuthorityParts.length == 2) {
                int domainMatchingIndex = requestedURIAuthority.length() - registeredAuthorityParts[1].length();
                if (domainMatchingIndex < 0) {
                    return false;
                }
                String requestedAuthorityToMatch = requestedURIAuthority.substring(domainMatchingIndex);
                return StringUtils.equalsIgnoreCase(requestedAuthorityToMatch, registeredAuthorityParts[1]);
            } else {
                // With no asterisk in the authority, the split yields one part and the match
                // fails.
                return false;
            }
        } else {
            // Without a wildcard, the authorities, including any port, must be equal ignoring
            // case.
            return StringUtils.equalsIgnoreCase(registeredURIAuthority,requestedURIAuthority);
        }
    }

    private static boolean urlContainsWildcardDomainNameLabel(String url) {
        String schemeRegexp = "^[a-zA-Z]{1}[a-zA-Z0-9+.-]*://\\*\\..*";
        return url.matches(schemeRegexp);
    }

    /**
     * Utility method to determine whether a {@link OAuth2Client} client is authorized
     * for the given {@link GrantType} or not.
     */
    public static boolean isAuthorizedGrantType(@Nonnull final OAuth2Client client,
                                                @Nonnull final String requestedGrantType) {
        String grantType = client.getGrantTypes();
        if (StringUtils.isBlank(grantType)) {
            return false;
        }

        // The client's grant types are split on whitespace and trimmed; the requested value must
        // equal one of them exactly, case included.
        List<String> authorizedGrantTypes = Lists.newArrayList(Splitter.on(CharMatcher.whitespace()).trimResults()
                .splitToList(grantType));

        return authorizedGrantTypes.contains(requestedGrantType);
    }

    public static Set<String> getEffectiveScopes(List<String> requestScopes, OAuth2Client oAuth2Client) {
        // Intersection of requested and client scopes: request [a, x] with client [a, b] gives
        // {a}, while request [x] or an empty request falls back to the whole client set {a, b}.
        Set<String> effectiveScopes = Sets.newHashSet(requestScopes);
        Set<String> clientScopes = Sets.newHashSet(oAuth2Client.scopes());

        effectiveScopes.retainAll(clientScopes);
        if (effectiveScopes.isEmpty()) {
            effectiveScopes = clientScopes;
        }

        return effectiveScopes;
    }

    public static boolean isValidScope(String scope, AuthToken authToken) {
        // Listed non-user scopes pass without consulting the token.
        if (VALID_NON_USER_SCOPES.contains(scope)) {
            return true;
        }
        return authToken.hasScope(scope);
    }
}
