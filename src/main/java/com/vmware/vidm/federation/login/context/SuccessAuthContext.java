/*
 * Records the identity details from a successful authentication on top of the common AuthContext
 * data: the name id with its optional format and qualifier, the user attribute name, the identity
 * provider id, a session index holder, pass-through claims and group names. Required parts come
 * from one of two constructors and optional parts from with-methods that mutate and return this
 * object. Getters map most fields to short JSON keys.
 */
package com.vmware.vidm.federation.login.context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.federation.ruleset.model.AuthType;

import jakarta.annotation.Nullable;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Captures the SuccessAuth context gathered after successfully running authentication on one of the Auth Types
 */
@ParametersAreNonnullByDefault
public class SuccessAuthContext extends AuthContext {

    private String nameId;
    private String nameIdFormat;
    private String nameIdQualifier;
    private String nameIdUserAttributeName;
    private UUID idpId;
    private Integer legacyIdpId;
    private SamlSloContext samlSloContext;
    /**
     * Starts empty, but withPassThroughClaims stores the given map itself, so later changes by the
     * caller show through the getter.
     */
    private Map<String, Object> passThroughClaims = new HashMap<>();

    private List<String> groupMembership = new ArrayList<>();

    private SuccessAuthContext() {
    }

    /**
     * Note the argument order: this constructor takes nameId before nameIdUserAttributeName, the
     * other takes them the other way round, and only this one passes user attributes to the
     * parent.
     */
    public SuccessAuthContext(AuthType authType,
            String samlAuthNContext,
            LocalDateTime authTime,
            String nameId,
            String nameIdUserAttributeName,
            Map<String, String> userAttributes) {
        super(authType, samlAuthNContext, authTime, userAttributes);
        this.nameId = nameId;
        this.nameIdUserAttributeName = nameIdUserAttributeName;
    }

    /**
     * Sets idpId at construction; withSamlSloContextAndIdpId later overwrites it.
     */
    public SuccessAuthContext(AuthType authType,
            String identityProviderSamlAuthNContext,
            LocalDateTime authTime,
            String nameIdUserAttributeName,
            String nameId,
            UUID idpId) {
        super(authType, identityProviderSamlAuthNContext, authTime);
        this.nameIdUserAttributeName = nameIdUserAttributeName;
        this.nameId = nameId;
        this.idpId = idpId;
    }

    @JsonProperty("nam")
    public String getNameId() {
        return nameId;
    }

    @Nullable
    @JsonProperty("namFmt")
    public String getNameIdFormat() {
        return nameIdFormat;
    }

    @Nullable
    @JsonProperty("namQfr")
    public String getNameIdQualifier() {
        return nameIdQualifier;
    }

    @JsonProperty("namUsrAttr")
    public String getNameIdUserAttributeName() {
        return nameIdUserAttributeName;
    }

    @Nullable
    @JsonProperty("idpid")
    public UUID getIdpId() {
        return idpId;
    }

    @Nullable
    @JsonProperty("legacyIdpid")
    public Integer getLegacyIdpId() {
        return legacyIdpId;
    }

    /**
     * Returns the stored list itself; with no JsonProperty, its JSON name comes from the getter.
     */
    public List<String> getGroupMembership() {
        return groupMembership;
    }

    public SuccessAuthContext withNameIdFormat(final String nameIdFormat) {
        this.nameIdFormat = nameIdFormat;
        return this;
    }

    public SuccessAuthContext withNameIdQualifier(final String nameIdQualifier) {
        this.nameIdQualifier = nameIdQualifier;
        return this;
    }

    /**
     * Sets both together, replacing any idpId given to the constructor.
     */
    public SuccessAuthContext withSamlSloContextAndIdpId(final SamlSloContext samlSloContext, final UUID idpId ){
        this.samlSloContext = samlSloContext;
        this.idpId = idpId;
        return this;
    }

    public SuccessAuthContext withPassThroughClaims(final Map<String, Object> passThroughClaims ){
        this.passThroughClaims = passThroughClaims;
        return this;
    }

    /**
     * Stores the given list, not a copy; a null argument replaces the empty default.
     */
    public SuccessAuthContext withGroupMembership(List<String> groupMembership ){
        this.groupMembership = groupMembership;
        return this;
    }

    @JsonProperty("slo")
    @Nullable
    public SamlSloContext getSamlSloContext() {
        return samlSloContext;
    }

    @JsonProperty("ptc")
    public Map<String, Object> getPassThroughClaims() {
        return passThroughClaims;
    }



}
