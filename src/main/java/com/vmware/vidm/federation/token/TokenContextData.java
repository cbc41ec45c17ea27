/*
 * Holds the data Jackson writes as the auth and ptc properties: one SuccessAuthContext per
 * successful authentication stage, plus any pass-through claims. The public constructor builds
 * trimmed copies of the given contexts, while the private constructor and the setters let Jackson
 * rebuild an instance from JSON, ignoring unknown keys.
 */
package com.vmware.vidm.federation.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.federation.login.context.SuccessAuthContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

@JsonIgnoreProperties(ignoreUnknown = true)
@ParametersAreNonnullByDefault
public class TokenContextData {

    private List<SuccessAuthContext> successAuthContexts;
    private Map<String, Object> passThroughClaims;

    // For Jackson
    private TokenContextData() {
    }

    /**
     * Each copy keeps the type, SAML context, time, name id, its attribute name, format,
     * qualifier, SLO context and IdP id, but gets an empty attribute map, so the auth claim
     * carries no user attributes. An empty input list yields an empty list.
     */
    public TokenContextData(List<SuccessAuthContext> successAuthContexts,
                            Optional<Map<String, Object>> passThroughClaims) {
        // Copy each auth context with an empty attribute map.
        setAuthCtx(successAuthContexts.stream()
                .map(authCtx -> new SuccessAuthContext(authCtx.getAuthType(), authCtx.getSamlAuthNContext(),
                        authCtx.getAuthTime(), authCtx.getNameId(), authCtx.getNameIdUserAttributeName(),
                        Collections.emptyMap())
                        .withNameIdFormat(authCtx.getNameIdFormat())
                        .withNameIdQualifier(authCtx.getNameIdQualifier())
                        .withSamlSloContextAndIdpId(authCtx.getSamlSloContext(), authCtx.getIdpId()))
                .collect(Collectors.toList()));
        // An absent Optional becomes an empty map, so only Jackson-built instances can hold null
        // here.
        setPassThroughClaims(passThroughClaims.orElse(Collections.emptyMap()));
    }

    /**
     * @return a list of successful auth context (one auth context for each successful authentication stage).
     */
    @JsonProperty("auth")
    public List<SuccessAuthContext> getAuthCtx() {
        return successAuthContexts;
    }

    public void setAuthCtx(List<SuccessAuthContext> authCtx) {
        // Stores the given list by reference, without copying it.
        this.successAuthContexts = authCtx;
    }

    /**
     * @return any pass-through claims received from an inbound JWT. Can be null.
     */
    @JsonProperty("ptc")
    public Map<String, Object> getPassThroughClaims() {
        return passThroughClaims;
    }

    public void setPassThroughClaims(Map<String, Object> passThroughClaims) {
        this.passThroughClaims = passThroughClaims;
    }
}
