/*
 * Holds the claim set of an ID token as a Jackson-mapped object. Each named claim has its own
 * field bound to a short JSON key, and any claim without a field is kept in customClaims, whose
 * entries are written back at the top level. Values are set through plain setters or chainable
 * with-methods that return the same instance, so a builder chain mutates one object. Issued and
 * expiry times live in the inherited JWTClaims and are reached only through its setters.
 */
package com.vmware.vidm.accesscontrol.token;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.horizon.common.api.token.JWTClaims;
import com.vmware.vidm.accesscontrol.subject.SubjectRoleMedia;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NON_NULL drops null fields on output, but authTime and updatedAt are primitives and
 * emailVerified starts as false, so these three are always written even when never set (as 0 and
 * false).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IDTokenClaims extends JWTClaims {
    /**
     * A claim under this key has no field of its own, so it can only travel in customClaims, for
     * example through withClaim(ACCESS_TOKEN_JTI, value).
     */
    public static final String ACCESS_TOKEN_JTI = "at_jti";

    @JsonProperty(value = "jti", required = true)
    private String jti;

    @JsonProperty(value = "iss", required = true)
    private String issuer;

    @JsonProperty(value = "sub", required = true)
    private String subject;

    /**
     * The audience is an array, so even a single audience is serialized as a JSON array; the array
     * passed to the setter or withAudience is stored as is, not copied.
     */
    @JsonProperty(value = "aud", required = true)
    private String[] audience;

    @JsonProperty("auth_time")
    private long authTime;
    private String nonce;

    @JsonProperty("acr")
    private String authenticationContextClassReference;

    @JsonProperty("azp")
    private String authorizedParty;

    @JsonProperty("at_hash")
    private String accessTokenHash;

    @JsonProperty("c_hash")
    private String codeHash;

    @JsonProperty("name")
    private String name;

    @JsonProperty("given_name")
    private String givenName;

    @JsonProperty("family_name")
    private String familyName;

    private String email;

    /**
     * Because the default is false rather than null, a new claim set reports the email as
     * unverified and emits email_verified false unless it is set to null.
     */
    @JsonProperty("email_verified")
    private Boolean emailVerified = false;

    @JsonProperty("updated_at")
    private long updatedAt;

    @JsonProperty("group_names")
    private List<String> groupNames;

    @JsonProperty("group_ids")
    private List<String> groupIds;

    @JsonProperty("ovl")
    private String overflowLink;

    @JsonProperty("ovc")
    private List<String> overflowClaims;

    @JsonProperty("acct")
    private String account;

    @JsonProperty("user_name")
    private String userName;   // the username of the user account.

    @JsonProperty("oid")
    private String objectId;

    /**
     * Custom claims.
     */
    private Map<String, Object> customClaims = new HashMap<>();

    /**
     * Roles are written as a list of SubjectRoleMedia objects; there is no with-method for them,
     * so only setRoles fills the list.
     */
    @JsonProperty("roles")
    private List<SubjectRoleMedia> roles;

    /**
     * Nonnull on issuer, subject and audience is only an annotation that nothing here checks, so
     * an unset value still comes back as null.
     */
    @Nonnull
    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(@Nonnull String issuer) {
        this.issuer = issuer;
    }

    public String getJti() {
        return jti;
    }

    public void setJti(final String jti) {
        this.jti = jti;
    }

    /**
     * The override keeps the subject in this class's own field, serialized under sub.
     */
    @Override
    @Nonnull
    public String getSubject() {
        return subject;
    }

    @Override
    public void setSubject(@Nonnull String subject) {
        this.subject = subject;
    }

    @Nonnull
    public String[] getAudience() {
        return audience;
    }

    public void setAudience(@Nonnull String[] audience) {
        this.audience = audience;
    }

    public long getAuthTime() {
        return authTime;
    }

    public void setAuthTime(long authTime) {
        this.authTime = authTime;
    }

    @Nullable
    public String getNonce() {
        return nonce;
    }

    public void setNonce(@Nullable String nonce) {
        this.nonce = nonce;
    }

    @Nullable
    public String getAuthenticationContextClassReference() {
        return authenticationContextClassReference;
    }

    public void setAuthenticationContextClassReference(@Nullable String authenticationContextClassReference) {
        this.authenticationContextClassReference = authenticationContextClassReference;
    }

    @Nullable
    public String getAuthorizedParty() {
        return authorizedParty;
    }

    public void setAuthorizedParty(@Nullable String authorizedParty) {
        this.authorizedParty = authorizedParty;
    }

    @Nullable
    public String getAccessTokenHash() {
        return accessTokenHash;
    }

    public void setAccessTokenHash(@Nullable String accessTokenHash) {
        this.accessTokenHash = accessTokenHash;
    }

    @Nullable
    public String getCodeHash() {
        return codeHash;
    }

    public void setCodeHash(@Nullable String codeHash) {
        this.codeHash = codeHash;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(@Nullable String givenName) {
        this.givenName = givenName;
    }

    @Nullable
    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(@Nullable String familyName) {
        this.familyName = familyName;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    public void setEmail(@Nullable String email) {
        this.email = email;
    }

    /**
     * The value is boxed, so a caller that unboxes it gets a NullPointerException after
     * setEmailVerified(null).
     */
    @Nullable
    public Boolean getEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(@Nullable Boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Jackson writes each entry of this map as a top-level claim beside the mapped fields; the
     * live map is returned, so a caller's changes go straight into later output.
     */
    @JsonAnyGetter
    public Map<String, Object> getCustomClaims() {
        return customClaims;
    }

    /**
     * This replaces the map that withClaim adds to, and the map given is kept rather than copied;
     * after setCustomClaims(null), the next withClaim throws NullPointerException.
     */
    public void setCustomClaims(Map<String, Object> customClaims) {
        this.customClaims = customClaims;
    }

    public List<String> getGroupNames() {
        return groupNames;
    }

    public void setGroupNames(List<String> groupNames) {
        this.groupNames = groupNames;
    }

    public List<String> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<String> groupIds) {
        this.groupIds = groupIds;
    }

    public String getOverflowLink() {
        return overflowLink;
    }

    public void setOverflowLink(String overflowLink) {
        this.overflowLink = overflowLink;
    }

    public List<String> getOverflowClaims() {
        return overflowClaims;
    }

    public void setOverflowClaims(List<String> overflowClaims) {
        this.overflowClaims = overflowClaims;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public List<SubjectRoleMedia> getRoles() {
        return roles;
    }

    public void setRoles(List<SubjectRoleMedia> roles) {
        this.roles = roles;
    }

    /**
     * Each with-method assigns its field and returns this same instance, so new
     * IDTokenClaims().withIssuer(i).withSubject(s) builds one object in place. None of them check
     * their input.
     */
    public IDTokenClaims withJti(String jti) {
        this.jti = jti;
        return this;
    }

    /**
     * withAudience("app1", "app2") stores a two-element array, withAudience() stores an empty
     * array, and an explicit null array stores null.
     */
    public IDTokenClaims withAudience(String... audience) {
        this.audience = audience;
        return this;
    }

    public IDTokenClaims withIssuer(String issuer) {
        this.issuer = issuer;
        return this;
    }

    public IDTokenClaims withSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public IDTokenClaims withAuthTime(long authTime) {
        this.authTime = authTime;
        return this;
    }

    public IDTokenClaims withNonce(String nonce) {
        this.nonce = nonce;
        return this;
    }

    public IDTokenClaims withAuthenticationContextClassReference(String authenticationContextClassReference) {
        this.authenticationContextClassReference = authenticationContextClassReference;
        return this;
    }

    public IDTokenClaims withAuthorizedParty(String authorizedParty) {
        this.authorizedParty = authorizedParty;
        return this;
    }

    public IDTokenClaims withAccessTokenHash(String accessTokenHash) {
        this.accessTokenHash = accessTokenHash;
        return this;
    }

    public IDTokenClaims withCodeHash(String codeHash) {
        this.codeHash = codeHash;
        return this;
    }

    public IDTokenClaims withName(String name) {
        this.name = name;
        return this;
    }

    public IDTokenClaims withGivenName(String givenName) {
        this.givenName = givenName;
        return this;
    }

    public IDTokenClaims withFamilyName(String familyName) {
        this.familyName = familyName;
        return this;
    }

    public IDTokenClaims withEmail(String email) {
        this.email = email;
        return this;
    }

    public IDTokenClaims withEmailVerified(Boolean emailVerified) {
        this.emailVerified = emailVerified;
        return this;
    }

    /**
     * Fills updatedAt, which is serialized as updated_at.
     */
    public IDTokenClaims withUpdateAt(long updateAt) {
        this.updatedAt = updateAt;
        return this;
    }

    /**
     * Issued and expiry have no field in this class, so these two methods hand the value to the
     * inherited JWTClaims setters, which decide its storage and JSON name.
     */
    public IDTokenClaims withIssued(long issued) {
        setIssued(issued);
        return this;
    }

    public IDTokenClaims withExpires(long expires) {
        setExpires(expires);
        return this;
    }

    /**
     * As the any-setter, this method receives every JSON property that has no mapped field and
     * stores it in customClaims. A repeated key overwrites the earlier value.
     */
    @JsonAnySetter
    public IDTokenClaims withClaim(String key, Object value) {
        this.customClaims.put(key, value);
        return this;
    }

    public IDTokenClaims withAccount(String account) {
        this.account = account;
        return this;
    }

    public IDTokenClaims withUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public IDTokenClaims withObjectId(String objectId) {
        this.objectId = objectId;
        return this;
    }
}
