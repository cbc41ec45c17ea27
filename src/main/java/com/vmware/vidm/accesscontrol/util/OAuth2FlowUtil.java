/*
 * Helpers for OAuth2/OIDC authorisation requests: choosing the URL delimiter for a flow, Base64
 * encoding and decoding of non-blank strings, and working out the flow type from the requested
 * response types. The response-type rules depend on the list size: one, two or three entries map
 * to a flow or to null, and four or more throw.
 */
package com.vmware.vidm.accesscontrol.util;

import com.vmware.vidm.accesscontrol.Base64Utils;
import com.vmware.vidm.accesscontrol.exceptions.InvalidFlowTypeExcpetion;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidResponseTypeException;
import com.vmware.vidm.accesscontrol.model.OAuth2FlowType;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuth2FlowUtil {

    private static final Logger log = LoggerFactory.getLogger(OAuth2FlowUtil.class);
    private static final String FRAGMENT_DELIMITER_CODE = "?";
    private static final String FRAGMENT_DELIMITER_IMPLICIT = "#";
    private static final String FRAGMENT_DELIMITER_HYBRID = "#";
    public static final String CODE = "code";
    public static final String TOKEN = "token";
    public static final String ID_TOKEN = "id_token";
    /**
     * Response types that, taken alone, mean the implicit flow.
     */
    private static final List<String> IMPLICIT_TYPES = Arrays.asList(TOKEN, ID_TOKEN);

    private OAuth2FlowUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Returns the OIDC flow delimiter for the given flow type
     * @param oAuth2Flow OAuth2 flow type
     * @return String flow delimiter
     *
     * @throws InvalidFlowTypeExcpetion for unknown {@code oAuth2Flow}
     */
    public static String getFragmentDelimiter(OAuth2FlowType oAuth2Flow ){
        // The code flow returns '?', while implicit and hybrid both return '#'.
        switch (oAuth2Flow){
            case AUTHORIZATION:
                return FRAGMENT_DELIMITER_CODE;
            case IMPLICIT:
                return FRAGMENT_DELIMITER_IMPLICIT;
            case HYBRID:
                return FRAGMENT_DELIMITER_HYBRID;
            default:
                throw new InvalidFlowTypeExcpetion("Unknown OIDC Flow Type " + oAuth2Flow);
        }
    }

    public static String getEncodedString(String data){
        // Blank input, including null, is returned unchanged rather than encoded; decoding below
        // follows the same rule.
        return StringUtils.isNotBlank(data) ? Base64Utils.encode(data) : data;
    }

    public static String getDecodedString(String data){
        return StringUtils.isNotBlank(data) ? Base64Utils.decode(data) : data;
    }

    public static OAuth2FlowType getOAuthFlowType(List<String> responseTypes) {
        OAuth2FlowType flowType = null;
        // No response types gives null, not an error.
        if (responseTypes == null || responseTypes.isEmpty()) {
            log.info("No response type found for the request.");
            return flowType;
        }

        // Decided by size, duplicates included: [token, token] has size 2 but lacks id_token, so
        // the result is null.
        switch (responseTypes.size()) {
            case 1:
                flowType = handleSingleResponseType(responseTypes);
                break;
            case 2:
                flowType = handleDoubleResponseTypes(responseTypes);
                break;
            case 3:
                // Only code, id_token and token together make a three-entry hybrid request; for
                // example, [code, token, token] leaves the result null.
                if (responseTypes.contains(CODE) && responseTypes.contains(ID_TOKEN) && responseTypes.contains(TOKEN)) {
                    flowType = OAuth2FlowType.HYBRID;
                }
                // no hybrid flow type for length 3 other case
                break;
            default:
                log.warn("Could not determine the flow based on the response types. Failing the request");
                // Four or more entries are always rejected, whatever they contain.
                throw InvalidResponseTypeException.invalidResponseType();
        }
        log.info("responseTypes : {}, flowType : {}", responseTypes, flowType);
        return flowType;
    }

    private static OAuth2FlowType handleSingleResponseType(List<String> responseTypes) {
        OAuth2FlowType flowType = null;
        // Code is checked first; [token] or [id_token] gives IMPLICIT, and any other single value
        // gives null.
        if (responseTypes.contains(CODE)) {
            flowType = OAuth2FlowType.AUTHORIZATION;
        } else if (CollectionUtils.containsAny(responseTypes, IMPLICIT_TYPES)) {
            flowType = OAuth2FlowType.IMPLICIT;
        }
        return flowType;
    }

    private static OAuth2FlowType handleDoubleResponseTypes(List<String> responseTypes) {
        OAuth2FlowType flowType = null;
        // [code, token] or [code, id_token] is HYBRID, [token, id_token] is IMPLICIT, and a pair
        // such as [code, code] gives null.
        if (responseTypes.contains(CODE) && CollectionUtils.containsAny(responseTypes, IMPLICIT_TYPES)) {
            flowType = OAuth2FlowType.HYBRID;
        } else if (responseTypes.containsAll(IMPLICIT_TYPES)){
            flowType = OAuth2FlowType.IMPLICIT;
        }
        return flowType;
    }
}
