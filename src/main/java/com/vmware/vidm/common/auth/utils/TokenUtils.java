package com.vmware.vidm.common.auth.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.common.auth.model.AuthTokenRuleTO;
import com.vmware.vidm.common.auth.model.RuleTO;
import com.vmware.vidm.common.auth.model.VspIsAccessTokenAuthorizationDetails;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for various token related operations.
 */
public class TokenUtils {

    private static final Logger log = LoggerFactory.getLogger(TokenUtils.class);

    /**
     * One mapper is shared by every call and is never reconfigured after construction, which
     * Jackson requires for use across threads.
     */
    private static final ObjectMapper mapper = new ObjectMapper(new JsonFactory());

    private static final TypeReference<HashMap<String, Object>> typeRef
            = new TypeReference<HashMap<String, Object>>() {};

    private static final TypeReference<List<VspIsAccessTokenAuthorizationDetails>> vspTokenAuthorizationDetailsType
            = new TypeReference<List<VspIsAccessTokenAuthorizationDetails>>() {};

    private static final String DUMMY_CLAIM_NAME = "dummy";

    private static final String NO_REFETCH_LINK = null;

    private static final String ALL_RESOURCES = "*";

    private static final String ALL_ACTIONS = "*";

    /**
     * Every rule built here shares this one list. Arrays.asList lists reject adding or removing
     * elements.
     */
    private static final List<RuleTO> ALL_ACCESS_ALLOWED_RULES = Arrays.asList(
                            new RuleTO().withResources(Arrays.asList(ALL_RESOURCES))
                                    .withActions(Arrays.asList(ALL_ACTIONS)));

    /**
     * Converts the 'authorization_details' JWT claim to a list of {@link VspIsAccessTokenAuthorizationDetails}.
     * @param authorizationDetailsClaim authorization_details claim as an object.
     * @return List of authorization details related to VSP IS.
     */
    public static List<VspIsAccessTokenAuthorizationDetails> asVspAccessTokenAuthorizationDetails(
            Object authorizationDetailsClaim) {
        // A missing claim gives an immutable empty list, never null, so callers can iterate
        // without checking.
        if (Objects.isNull(authorizationDetailsClaim)) {
            return List.of();
        }

        // If the claim's shape does not match, convertValue throws IllegalArgumentException, and
        // it is not caught here.
        return mapper.convertValue(authorizationDetailsClaim,
                vspTokenAuthorizationDetailsType);
    }

    /**
     * Returns the representative rules object allowing all access, expiring at the given epoch seconds,
     * as a plain object structure.
     */
    public static Object getAllAccessRulesObjectsWithGivenExpiryEpoch(long expiryEpochSeconds) {
        // The expiry is passed through unchanged in epoch seconds, not milliseconds.
        AuthTokenRuleTO ruleTO = new AuthTokenRuleTO()
                .withRules(ALL_ACCESS_ALLOWED_RULES)
                .expiresAt(expiryEpochSeconds)
                .refetchLink(NO_REFETCH_LINK);

        return saveRuleAndRetrieveAsObject(ruleTO);
    }

    // Round-trips the rule through JSON so it comes back as plain maps and lists.
    private static Object saveRuleAndRetrieveAsObject(AuthTokenRuleTO ruleTO) {
        try {
            Map<String, Object> map = new HashMap<>();
            // Wrapping the rule under a key lets it be read back through the map type as a plain
            // object, not an AuthTokenRuleTO.
            map.put(DUMMY_CLAIM_NAME, ruleTO);
            String jsonString = mapper.writeValueAsString(map);
            Map<String, Object> retrieved = new HashMap<>(mapper.readValue(jsonString, typeRef));
            return retrieved.get(DUMMY_CLAIM_NAME);
        } catch (Exception e) {
            log.warn("Ignoring this exception on saving and retrieving rule and returning null", e);
            return null;
        }
    }
}
