/*
 * Maps ID token claims between JSON and Java. Each standard claim has a field bound to its JSON
 * name by @JsonProperty. Any claim read from JSON with no matching property is passed to
 * withCustomClaim and stored in the customClaims map. On write, getCustomClaims emits that map's
 * entries back as top-level properties. Null fields are left out on write, but authTime and
 * updatedAt are primitive longs, so they are always written, as 0 when unset.
 * generateSupportedClaims lists the JSON names of the named fields by reflection over the class
 * hierarchy and caches the list in a static volatile field shared by all callers.
 */
package com.vmware.vidm.accesscontrol.auth.token;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.horizon.common.api.token.JWTClaims;
import com.vmware.vidm.accesscontrol.subject.SubjectRoleMedia;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The claims of an ID token as returned by the API. Claims without a named field are kept in
 * customClaims and written back as top-level claims.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IdTokenClaimsMedia extends JWTClaims {

    /**
     * The JSON names of the named claims, computed once by generateSupportedClaims.
     */
    private static volatile List<String> supportedClaims;

    @JsonProperty("iss")
    private String issuer;

    @JsonProperty("sub")
    private String subject;

    /**
     * The "subject" claim is bound separately from "sub", so a token may carry both, and each is
     * kept in its own field.
     */
    @JsonProperty("subject")
    private String subjectAlt;

    @JsonProperty("aud")
    private String[] audience;

    /**
     * As a primitive, an absent auth_time reads as 0 and is still written, because NON_NULL never
     * excludes a primitive value.
     */
    @JsonProperty("auth_time")
    private long authTime;

    @JsonProperty("nonce")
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

    @JsonProperty("email")
    private String email;

    /**
     * Boxed, so an absent email_verified stays null and is omitted on write, unlike the primitive
     * time fields.
     */
    @JsonProperty("email_verified")
    private Boolean emailVerified;

    @JsonProperty("locale")
    private String locale;

    @JsonProperty("phone_number")
    private String phoneNumber;

    /**
     * Same as authTime: an absent updated_at becomes 0 and is always written.
     */
    @JsonProperty("updated_at")
    private long updatedAt;

    @JsonProperty("preferred_username")
    private String preferredUsername;

    @JsonProperty("group_names")
    private List<String> groupNames;

    @JsonProperty("group_ids")
    private List<String> groupIds;

    @JsonProperty("acct")
    private String account;

    @JsonProperty("user_name")
    private String userName;

    @JsonProperty("oid")
    private String objectId;

    @JsonProperty("roles")
    private List<SubjectRoleMedia> roles;

    /**
     * Starts as an empty map, so withCustomClaim can call put without first creating a map.
     */
    private Map<String, Object> customClaims = new HashMap<>();

    /**
     * The JSON names of every named claim of this class and its superclasses (for example "sub",
     * "aud", "email"). Custom claims are not included. The list is built once and is unmodifiable.
     */
    public static List<String> generateSupportedClaims() {
        // Reads the volatile field once into a local, so the null check and the return see the
        // same reference. Two threads that both pass the null check each build a list, and either
        // list may end up stored and returned.
        List<String> claims = supportedClaims;
        if (claims == null) {
            final List<String> names = new ArrayList<>();
            // Walks from this class up through each superclass, stopping before Object, so named
            // claims declared in JWTClaims are listed as well.
            for (Class<?> type = IdTokenClaimsMedia.class; type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    // Skips static fields (the cache itself among them), fields marked
                    // @JsonIgnore, and Map-typed fields such as customClaims. The entries of such
                    // a map are written as separate claims, not under one field name.
                    if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(JsonIgnore.class)
                            || Map.class.isAssignableFrom(field.getType())) {
                        continue;
                    }
                    final JsonProperty property = field.getAnnotation(JsonProperty.class);
                    // Uses the @JsonProperty value when it is present and non-empty, otherwise the
                    // Java field name. For example, the field authTime yields "auth_time", and
                    // subjectAlt yields "subject".
                    final String name = property != null && !property.value().isEmpty() ? property.value() : field.getName();
                    // A JSON name bound in both this class and a superclass is listed once, at the
                    // position of the subclass field, because the subclass is scanned first.
                    if (!names.contains(name)) {
                        names.add(name);
                    }
                }
            }
            // Wrapped as unmodifiable, so every caller sharing the cached list sees the same
            // contents.
            claims = Collections.unmodifiableList(names);
            supportedClaims = claims;
        }
        return claims;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    /**
     * Overrides the JWTClaims accessor, so a call made through a JWTClaims reference reads and
     * writes this class's sub field.
     */
    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubjectAlt() {
        return subjectAlt;
    }

    public void setSubjectAlt(String subjectAlt) {
        this.subjectAlt = subjectAlt;
    }

    /**
     * The array is returned and stored as it is, with no copy, so changes made by callers affect
     * this object's audience.
     */
    public String[] getAudience() {
        return audience;
    }

    public void setAudience(String[] audience) {
        this.audience = audience;
    }

    public long getAuthTime() {
        return authTime;
    }

    public void setAuthTime(long authTime) {
        this.authTime = authTime;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getAuthenticationContextClassReference() {
        return authenticationContextClassReference;
    }

    public void setAuthenticationContextClassReference(String authenticationContextClassReference) {
        this.authenticationContextClassReference = authenticationContextClassReference;
    }

    public String getAuthorizedParty() {
        return authorizedParty;
    }

    public void setAuthorizedParty(String authorizedParty) {
        this.authorizedParty = authorizedParty;
    }

    public String getAccessTokenHash() {
        return accessTokenHash;
    }

    public void setAccessTokenHash(String accessTokenHash) {
        this.accessTokenHash = accessTokenHash;
    }

    public String getCodeHash() {
        return codeHash;
    }

    public void setCodeHash(String codeHash) {
        this.codeHash = codeHash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(Boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getPreferredUsername() {
        return preferredUsername;
    }

    public void setPreferredUsername(String preferredUsername) {
        this.preferredUsername = preferredUsername;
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
     * Jackson writes each map entry as its own top-level property beside the named claims, rather
     * than nesting them under a customClaims key.
     */
    @JsonAnyGetter
    public Map<String, Object> getCustomClaims() {
        return customClaims;
    }

    /**
     * Must not be given null if withCustomClaim is called later, because that method calls put on
     * this map directly.
     */
    public void setCustomClaims(Map<String, Object> customClaims) {
        this.customClaims = customClaims;
    }

    /**
     * Adds one custom claim; during deserialization every claim without a named field lands here.
     */
    @JsonAnySetter
    public IdTokenClaimsMedia withCustomClaim(String key, Object value) {
        // A repeated key replaces the earlier value, following HashMap.put. Returning this allows
        // custom claims to be added in a chain.
        this.customClaims.put(key, value);
        return this;
    }
}
