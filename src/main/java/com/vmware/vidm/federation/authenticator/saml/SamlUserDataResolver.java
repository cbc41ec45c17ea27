package com.vmware.vidm.federation.authenticator.saml;

import com.google.common.collect.Sets;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.utils.JitGroupMembershipUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.functors.ClosureTransformer;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

/**
 * A class for removing the group memberships claims from map of all user attributes in the saml assertion and
 * transforming the remaining SAML claim values to string
 *
 */
@ParametersAreNonnullByDefault
@Component
public class SamlUserDataResolver {

    static final Set<Character> WHITESPACE_CONTROL_CHARS = Sets.newHashSet('\n', '\t', '\r');

    public Pair<List<String> /* groupMemberships */, Map<String, String> /* userAttributes*/> resolve(
            final Map<String, List<String>> samlAttributes,
            final IdentityProvider identityProvider) {

        // 1. First determine group memberships in the SAML response
        final List<String> groupMemberships = removeAndReturnGroupMemberships(samlAttributes, identityProvider)
                .stream()
                .map(String::trim)
                .map(ClosureTransformer.closureTransformer(JitGroupMembershipUtils::validateGroupMembership)::transform)
                .collect(Collectors.toList());

        // 2. Second, determine user attributes claims
        final Map<String, String> userAttributes = transformAttributes(samlAttributes);

        //  Validation
        userAttributes.forEach(JitGroupMembershipUtils::validateUserAttribute);


        return Pair.of(groupMemberships, userAttributes);
    }

    private List<String> removeAndReturnGroupMemberships(final Map<String, List<String>> samlAttributes,
                                                         final IdentityProvider identityProvider) {
        List<String> groupMemberships = new ArrayList<>();

        if(JitGroupMembershipUtils.isGroupMembershipEnabled(identityProvider)) {
            // Get the name of the attribute where groupMemberships are received for the IDP
            List<String> groupMembershipValues = samlAttributes.remove(
                    identityProvider.getIdpSamlProfile().getJitGroupMembershipAttrName()
            );
            if(null != groupMembershipValues) {
                groupMemberships = new ArrayList<>(groupMembershipValues);
            }
        }
        return groupMemberships;
    }

    // Collected into a HashMap directly, since attributes without a usable value map to null
    private Map<String, String> transformAttributes(final Map<String, List<String>> samlAttributes) {
        return samlAttributes.entrySet()
                .stream()
                .collect(HashMap::new,
                        (map, entry) -> map.put(entry.getKey(), getCommaSeparatedString(entry.getValue()).orElse(null)),
                        HashMap::putAll);
    }

    private Optional<String> getCommaSeparatedString(final List<String> values) {
        if (CollectionUtils.isEmpty(values)) {
            return Optional.empty();
        }
        return Optional.of(values.stream()
                .filter(StringUtils::isNotBlank)
                .map(this::normalizeAttributeValues)
                .collect(Collectors.joining(",")))
                .filter(StringUtils::isNotBlank);
    }

    /**
     * Strip starting and ending whitespaces.
     * Also strip newline, carriage return and tab characters, if any, from the middle of the value.
     */
    private String normalizeAttributeValues(final String value) {
        if(value.chars().anyMatch(ch -> WHITESPACE_CONTROL_CHARS.contains((char)ch))) {
            return value.trim().replaceAll("[\n\r\t]", "");
        }
        return value.trim();
    }
}
