/*
 * Turns OIDC claims into the values a login needs: mapped user attributes, pass-through claims and
 * group names. The claims come either from an ID token held as a Vert.x JsonObject or from a plain
 * claim map. Every method is static and keeps no state. The IdP's OIDC profile supplies the
 * attribute-to-claim mapping. Its "groups" entry is kept out of the user attributes and instead
 * names the claim that the two group methods read. getJitGroupMembership reads groups from the ID
 * token, while getGroupsClaim reads them from an already parsed map such as userinfo claims.
 */
package com.vmware.vidm.federation.authenticator.oidc;

import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.utils.JitGroupMembershipUtils;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections4.functors.ClosureTransformer;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
class OidcIdTokenClaimsParser {
    private static final Logger log = LoggerFactory
            .getLogger(OidcIdTokenClaimsParser.class);

    private static final String TOKEN_CLAIM_SUBJECT = "sub";

    /**
     * Registered ID token and standard profile claim names from OpenID Connect;
     * fetchPassThroughClaims drops these so that only IdP-specific claims pass through.
     */
    private static final String[] STANDARD_OIDC_CLAIMS = { "iss", "sub",
        "aud", "exp", "iat", "auth_time", "nonce", "acr", "amr", "azp", "name",
        "given_name", "family_name", "middle_name", "nickname",
        "preferred_username", "profile", "picture", "website", "email",
        "email_verified", "gender", "birthdate", "zoneinfo", "phone_number",
        "phone_number_verified", "address", "updated_at", "at_hash", "c_hash" };

    /**
     * Extra claim names dropped from pass-through claims alongside the OIDC set.
     */
    private static final String[] STANDARD_WS1_CLAIMS = { "acct" };

    private static final Set<String> STANDARD_OIDC_CLAIMS_TO_FILTER = new HashSet<String>(
            Arrays.asList(STANDARD_OIDC_CLAIMS));
    private static final Set<String> STANDARD_WS1_CLAIMS_TO_FILTER = new HashSet<String>(
            Arrays.asList(STANDARD_WS1_CLAIMS));

    /**
     * Format string that takes the claim name; used when a mapped claim holds a value that is not
     * a string.
     */
    public static final String ERROR_PARSER_ATTRIBUTE_MESSAGE = "OIDC user attribute claim %s is not string data type";

    private OidcIdTokenClaimsParser() {}
    /**
     * Gets the claim value from the token
     * Throws exception if claim value is not string data type
     *
     * @param idToken
     * @param claimName
     * @return the claim value
     */
    private static String getClaimValue(final JsonObject idToken, final String claimName) {
        // A missing key and an explicit JSON null both yield null, so callers treat the claim as
        // absent.
        final Object claimValue = idToken.getValue(claimName);
        if (claimValue == null) {
            return null;
        }
        if (claimValue instanceof String) {
            return String.valueOf(claimValue);
        }
        // Numbers, booleans, arrays and objects are rejected rather than converted, which fails
        // the whole attribute mapping.
        throw new OidcAuthenticationException(String.format(ERROR_PARSER_ATTRIBUTE_MESSAGE, claimName));
    }

    static Map<String, String> createUserAttributesFromTokenClaims(JsonObject idToken,
          IdpOidcProfile idpOidcProfile) {
        // Maps each attribute name to its claim value for every mapping entry except "groups"
        // whose claim is present as a string. Absent or null claims are filtered out first because
        // Collectors.toMap rejects null values. Example: mapping {userName: preferred_username,
        // email: mail, groups: grp} with token {preferred_username: "u1"} gives {userName: "u1"}.
        Map<String, String> userAttributes = idpOidcProfile
                .getOidcUserAttributeMapping().entrySet().stream()
                .filter(userAttributeNameToClaimName -> !"groups"
                        .equals(userAttributeNameToClaimName.getKey())
                        && (Optional.ofNullable(getClaimValue(idToken, userAttributeNameToClaimName.getValue())).isPresent()))
                .collect(Collectors.toMap(Map.Entry::getKey,
                        userAttributeNameToClaimName -> getClaimValue(idToken, userAttributeNameToClaimName.getValue())));

        // When the mapping gave no value for the internal identifier attribute, the claim
        // configured as the OpenID user identifier fills it. For example, internal attribute
        // userName unmapped and OpenID attribute sub with sub "abc" adds userName="abc". If that
        // claim is also absent, the map is returned without an identifier.
        if (!userAttributes.containsKey(idpOidcProfile.getInternalUserIdentifierAttribute())) {
            Optional.ofNullable(getClaimValue(idToken, idpOidcProfile.getOpenIdUserIdentifierAttribute()))
                    .ifPresent(openIdUserIdentifierAttributeValue -> userAttributes
                            .put(idpOidcProfile.getInternalUserIdentifierAttribute(), openIdUserIdentifierAttributeValue));
        }
        return userAttributes;
    }

    static Map<String, Object> fetchPassThroughClaims(JsonObject idToken,
          IdpOidcProfile idpOidcProfile) {
        // Stays an empty map when pass-through is off or unset; the null check guards against
        // unboxing a null Boolean.
        Map<String, Object> passThroughClaims = new HashMap<>();
           if (idpOidcProfile.isPassThroughClaims() != null && idpOidcProfile.isPassThroughClaims()) {
            // The guard skips the extra sub lookup when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug("Parsing pass through claims from OIDC ID token having sub: {}",
                        idToken.getString(TOKEN_CLAIM_SUBJECT));
            }
            // Keeps every claim that is in neither standard set and is not null. For example,
            // {sub, email, dept: "R&D", acct: "x"} yields {dept: "R&D"}.
            passThroughClaims = idToken.stream()
                  .filter(idTokenClaim -> !STANDARD_OIDC_CLAIMS_TO_FILTER
                                              .contains(idTokenClaim.getKey()))
                  .filter(idTokenClaim -> !STANDARD_WS1_CLAIMS_TO_FILTER
                                              .contains(idTokenClaim.getKey()))
                  .filter(idTokenClaim -> idTokenClaim.getValue() != null)
                  .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }

        return passThroughClaims;
    }


    /**
     * Validates and extracts the list of group memberships from claim defined in attribute mapping for "groups"
     * @param idToken
     * @param identityProvider
     * @return a list of group names a user belongs to
     */
    static List<String> getJitGroupMembership(final JsonObject idToken, final IdentityProvider identityProvider) {
        // The claim name is whatever the "groups" entry of the attribute mapping holds.
        final String claim = identityProvider.getIdpOidcProfile()
                .getOidcUserAttributeMapping().get("groups");
        final JsonArray jsonArray;
        // Vert.x throws ClassCastException when the value exists but is not a JSON array, for
        // example a single group given as a string; that becomes an authentication failure naming
        // the claim.
        try {
            jsonArray = idToken.getJsonArray(claim);
        } catch (ClassCastException e) {
            throw new OidcAuthenticationException(String.format("Unable to parse group memberships from OIDC token, claim: %s is not an array", claim));
        }
        if (jsonArray == null) { // the token may carry no group claim
            return Collections.emptyList();
        }
        // Each element is read as a string and trimmed, then passed to
        // JitGroupMembershipUtils.validateGroupMembership. The closure transformer runs that check
        // and hands back the same value. Duplicates are then dropped, keeping first-seen order: ["
        // Sales", "Sales ", "HR"] becomes ["Sales", "HR"].
        return IntStream.range(0, jsonArray.size())
                .mapToObj(jsonArray::getString)
                .map(StringUtils::trim)
                .map(ClosureTransformer.closureTransformer(JitGroupMembershipUtils::validateGroupMembership)::transform)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Returns an empty list when there is no "groups" mapping, when the mapped claim is absent
     * from the map (such as the userinfo claims passed by OidcIdTokenService), or when
     * toGroupNames rejects its value.
     */
    public static List<String> getGroupsClaim(IdpOidcProfile oidcProfile, final Map<String, Object> tokenClaims) {
        String groupsAttrName = oidcProfile.getOidcUserAttributeMapping().get("groups");
        List<String> groupNames = Collections.emptyList();
        if (groupsAttrName != null && tokenClaims.get(groupsAttrName) != null) {
            groupNames = toGroupNames(tokenClaims.get(groupsAttrName));
        }

        return groupNames;
    }

    /**
     * Accepts a List only when its first element is a String, and returns that same list object
     * cast, not a copy. Anything else, including an empty list or a single string, gives an empty
     * list.
     */
    @SuppressWarnings("unchecked")
    private static List<String> toGroupNames(Object groupNames) {
        if (groupNames instanceof List<?> list) {
            if (!list.isEmpty() && (list.get(0) instanceof String)) {
                return (List<String>) list;
            }
        }
        return Collections.emptyList();
    }
}
