/*
 * Represents access-token claims, most of them kept in one string-keyed map rather than in fields.
 * Typed getters read a key and cast the value, setters go through setClaim, which drops the key
 * when given null, and Jackson writes the map out at the top level. A few claims have their own
 * fields: overflow link and names, group lists, auth time and authorization details. Subject,
 * issued and expiry come from JWTClaims. Two static factories build an instance from an AuthToken
 * or a raw map by skipping a fixed list of standard keys and then setting scalars explicitly, and
 * copy duplicates an instance with new collections.
 */
package com.vmware.vidm.accesscontrol.token;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.vmware.horizon.common.api.token.JWTClaims;
import com.vmware.vidm.common.auth.model.VspIsAccessTokenAuthorizationDetails;
import com.vmware.vidm.common.auth.token.AuthToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Json object to represent claims in a access token
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenClaims extends JWTClaims {

    /**
     * Constant indicating the "pass through claims" flag.
     */
    public static final String PASS_THROUGH_CLAIM_FLAG = "ptcf";

    /*
    Standard claims that are not copied from the source claims but set explicitly.
     */
    private static final List<String> SCALAR_STANDARD_CLAIMS = List.of(
            "auth_time",
            "sub",
            "iat",
            "exp",
            "jti"
    );

    /**
     * These are used as map keys by the authorized-party and account accessors, so
     * getClaim(CLAIM_ACCT) reads the same entry as getAccount.
     */
    public static final String CLAIM_AUTHORIZED_PARTY = "azp";
    public static final String CLAIM_ACCT = "acct";

    /**
     * Link to fetch the overflowed claims.
     */
    @JsonProperty("ovl")
    private String ovl;

    /**
     * Names of the claims that are overflowed.
     */
    @JsonProperty("ovc")
    private List<String> ovc;

    @JsonProperty("group_names")
    private List<String> groupNames;

    @JsonProperty("group_ids")
    private List<String> groupIds;

    /**
     * Time when the user was authenticated.
     */
    @JsonProperty("auth_time")
    private Long authTime;

    /**
     * Json object containing authorization details
     */
    @JsonProperty("authorization_details")
    private List<VspIsAccessTokenAuthorizationDetails> authorizationDetails;

    /**
     * This map backs every accessor that has no field of its own. Those getters carry JsonIgnore
     * so that each entry is written once, by the any-getter, and not again as a bean property.
     */
    private Map<String, Object> claims = new HashMap<>();

    @JsonIgnore
    public String getJti() {
        // The cast throws ClassCastException if the stored value is not a String, as can happen
        // when the value came in through withClaim or setClaims with another type; every String
        // getter over the map behaves this way.
        return (String) claims.get("jti");
    }

    public void setJti(String jti) {
        setClaim("jti", jti);
    }

    @JsonIgnore
    public String getPrinciple() {
        return (String) claims.get("prn");
    }

    public void setPrinciple(String principle) {
        setClaim("prn", principle);
    }

    @JsonIgnore
    public String getPrincipleType() {
        return (String) claims.get("prn_type");
    }

    public void setPrincipleType(String principleType) {
        setClaim("prn_type", principleType);
    }

    @JsonIgnore
    public String getDomain() {
        return (String) claims.get("domain");
    }

    public void setDomain(String domain) {
        setClaim("domain", domain);
    }

    @JsonIgnore
    public String getUserId() {
        return (String) claims.get("user_id");
    }

    public void setUserId(String userId) {
        setClaim("user_id", userId);
    }

    /**
     * authTime is a Long but is returned as long. The constructor sets it to 0 and setAuthTime
     * takes a primitive, so a value set through this class is never null when unboxed here.
     */
    public long getAuthTime() {
        return authTime;
    }

    public void setAuthTime(long authTime) {
        this.authTime = authTime;
    }

    @JsonIgnore
    public String getIssuer() {
        return (String) claims.get("iss");
    }

    public void setIssuer(String issuer) {
        setClaim("iss", issuer);
    }

    @JsonIgnore
    public String getAudience() {
        return (String) claims.get("aud");
    }

    public void setAudience(String audience) {
        setClaim("aud", audience);
    }

    @JsonIgnore
    public String getContext() {
        return (String) claims.get("ctx");
    }

    public void setContext(String context) {
        setClaim("ctx", context);
    }

    @JsonIgnore
    public String getScope() {
        return (String) claims.get("scp");
    }

    public void setScope(String scope) {
        setClaim("scp", scope);
    }

    @JsonIgnore
    public String getEmail() {
        return (String) claims.get("eml");
    }

    public void setEmail(String email) {
        setClaim("eml", email);
    }

    @JsonIgnore
    public String getClientId() {
        return (String) claims.get("cid");
    }

    public void setClientId(String clientId) {
        setClaim("cid", clientId);
    }

    @JsonIgnore
    public String getDeviceId() {
        return (String) claims.get("did");
    }

    public void setDeviceId(String deviceId) {
        setClaim("did", deviceId);
    }

    @JsonIgnore
    public String getWorkspaceId() {
        return (String) claims.get("wid");
    }

    public void setWorkspaceId(String workspaceId) {
        setClaim("wid", workspaceId);
    }

    @JsonIgnore
    public Object getRules() {
        return claims.get("rules");
    }

    public void setRules(Object rules) {
        setClaim("rules", rules);
    }

    @JsonIgnore
    public String getParentId() {
        return (String) claims.get("pid");
    }

    public void setParentId(String parentId) {
        setClaim("pid", parentId);
    }

    @JsonIgnore
    public String getFingeprint() {
        return (String) claims.get("fp");
    }

    public void setFingerprint(String fingerprint) {
        setClaim("fp", fingerprint);
    }

    @JsonIgnore
    public String getAuthorizedParty() {
        return (String) claims.get(CLAIM_AUTHORIZED_PARTY);
    }

    public void setAuthorizedParty(String authorizedParty) {
        setClaim(CLAIM_AUTHORIZED_PARTY, authorizedParty);
    }

    @JsonIgnore
    public String getAccount() {
        return (String) claims.get(CLAIM_ACCT);
    }

    public void setAccount(String account) {
        setClaim(CLAIM_ACCT, account);
    }

    @JsonIgnore
    public List<String> getOvc() {
        return ovc;
    }

    public void setOvc(List<String> ovc) {
        this.ovc = ovc;
    }

    @JsonIgnore
    public String getOvl() {
        return ovl;
    }

    public void setOvl(String ovl) {
        this.ovl = ovl;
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

    @JsonIgnore
    public String getUserName() {
        // Keeps everything before the last @ of prn, so "a@b@c" gives "a@b", a value with no @
        // comes back whole, and a missing prn gives null.
        return StringUtils.substringBeforeLast((String) claims.get("prn"), "@");
    }

    /**
     * The live map is returned and serialized entry by entry at the top level, so a caller's
     * changes reach the JSON output.
     */
    @JsonAnyGetter
    public Map<String, Object> getClaims() {
        return claims;
    }

    /**
     * The given map is kept as is, not copied; if it is null, every map-backed getter and setter
     * then throws NullPointerException.
     */
    public void setClaims(Map<String, Object> claims) {
        this.claims = claims;
    }

    @JsonIgnore
    public Object getAct() {
        return claims.get("act");
    }

    public void setAct(Object act) {
        setClaim("act", act);
    }

    public List<VspIsAccessTokenAuthorizationDetails> getAuthorizationDetails() {
        return authorizationDetails;
    }

    public void setAuthorizationDetails(final List<VspIsAccessTokenAuthorizationDetails> authorizationDetails) {
        this.authorizationDetails = authorizationDetails;
    }

    /**
     * Expiry, issue time and auth time all start at 0, so a factory that never sets them, such as
     * the map-based getTokenClaims, leaves them at 0 instead of undefined.
     */
    public TokenClaims() {
        super.setExpires(0L);
        super.setIssued(0L);
        this.authTime = 0L;
    }

    public TokenClaims withJti(String jti) {
        setJti(jti);
        return this;
    }

    public TokenClaims withPrinciple(String principle) {
        setPrinciple(principle);
        return this;
    }

    public TokenClaims withPrincipleType(String principleType) {
        setPrincipleType(principleType);
        return this;
    }

    public TokenClaims withDomain(String domain) {
        setDomain(domain);
        return this;
    }

    public TokenClaims withUserId(String userId) {
        setUserId(userId);
        return this;
    }

    public TokenClaims withAuthTime(long authTime) {
        setAuthTime(authTime);
        return this;
    }

    public TokenClaims withIssuer(String issuer) {
        setIssuer(issuer);
        return this;
    }

    public TokenClaims withAudience(String audience) {
        setAudience(audience);
        return this;
    }

    public TokenClaims withContext(String context) {
        setContext(context);
        return this;
    }

    public TokenClaims withScope(String scope) {
        setScope(scope);
        return this;
    }

    public TokenClaims withEmail(String email) {
        setEmail(email);
        return this;
    }

    public TokenClaims withClientId(String clientId) {
        setClientId(clientId);
        return this;
    }

    public TokenClaims withDeviceId(String deviceId) {
        setDeviceId(deviceId);
        return this;
    }

    public TokenClaims withWorkspaceId(String workspaceId) {
        setWorkspaceId(workspaceId);
        return this;
    }

    public TokenClaims withRules(Object rules) {
        setRules(rules);
        return this;
    }

    public TokenClaims withSubject(String subject) {
        setSubject(subject);
        return this;
    }

    public TokenClaims withExpires(Long expires) {
        setExpires(expires);
        return this;
    }

    public TokenClaims withIssued(Long issued) {
        setIssued(issued);
        return this;
    }

    public TokenClaims withParentId(String parentId) {
        setParentId(parentId);
        return this;
    }

    public TokenClaims withFingerprint(String fingerprint) {
        setFingerprint(fingerprint);
        return this;
    }

    public TokenClaims withAuthorizedParty(String authorizedParty) {
        setAuthorizedParty(authorizedParty);
        return this;
    }

    @JsonAnySetter
    public TokenClaims withOvl(String ovl) {
        setOvl(ovl);
        return this;
    }

    /**
     * This overload takes a list and stores it as ovc, while withOvl(String) stores ovl; Java
     * picks between them by the argument's type.
     */
    @JsonAnySetter
    public TokenClaims withOvl(List<String> ovc) {
        setOvc(ovc);
        return this;
    }

    @JsonAnySetter
    public TokenClaims withGroupIds(List<String> groupIds) {
        setGroupIds(groupIds);
        return this;
    }

    @JsonAnySetter
    public TokenClaims withGroupNames(List<String> groupNames) {
        setGroupNames(groupNames);
        return this;
    }

    public TokenClaims withAct(Object act) {
        setAct(act);
        return this;
    }

    @JsonAnySetter
    public TokenClaims withClaim(String key, Object value) {
        setClaim(key, value);
        return this;
    }

    @JsonAnySetter
    public TokenClaims withAccount(String account) {
        setAccount(account);
        return this;
    }

    /**
     * A null value removes the key instead of storing null, so a claim set to null disappears from
     * the map and from the output. For example, setScope(null) after setScope("openid") leaves no
     * scp entry.
     */
    @JsonIgnore
    private void setClaim(String key, Object value) {
        if (value != null) {
            this.claims.put(key, value);
        } else {
            this.claims.remove(key);
        }
    }

    /**
     * This is a raw lookup with no cast, for keys without a typed getter; for keys that have one,
     * it reads the same entry.
     */
    @JsonIgnore
    public Object getClaim(String key) {
        return this.claims.get(key);
    }

    @JsonAnySetter
    public TokenClaims withAuthorizationDetails(final List<VspIsAccessTokenAuthorizationDetails> authorizationDetails) {
        setAuthorizationDetails(authorizationDetails);
        return this;
    }

    /**
     * Copies every AuthToken claim except the five scalar standard keys, then sets jti from the
     * token id and sets auth time, subject, issued and expiry from the AuthToken's own accessors.
     * Filtering keeps the source's copies of those keys out of the map. Because setJti runs after
     * the loop, getJti returns the token id, and setClaim skips source claims whose value is null.
     */
    public static TokenClaims getTokenClaims(AuthToken authToken) {

        TokenClaims tokenClaims = new TokenClaims();
        authToken.getClaims().stream()
                .filter(claimEntry -> !SCALAR_STANDARD_CLAIMS.contains(claimEntry.getKey()))
                .forEach(claimEntry -> tokenClaims.setClaim(claimEntry.getKey(), claimEntry.getValue()));
        tokenClaims.setJti(authToken.getTokenId().toString());
        tokenClaims.setAuthTime(authToken.getAuthTime());
        tokenClaims.setSubject(authToken.getSubject());
        tokenClaims.setIssued(authToken.getIssued());
        tokenClaims.setExpires(authToken.getExpires());
        return tokenClaims;
    }

    /**
     * Uses the same filter as the AuthToken version, but only sub is restored afterwards, so jti,
     * auth_time, iat and exp from the map are lost. For example, {sub=u1, jti=j1, exp=100,
     * scp=openid} gives a map holding only scp, subject u1, getJti() null and expiry 0.
     */
    public static TokenClaims getTokenClaims(Map<String, Object> claims) {
        TokenClaims tokenClaims = new TokenClaims();
        claims.entrySet().stream()
                .filter(claimEntry -> !SCALAR_STANDARD_CLAIMS.contains(claimEntry.getKey()))
                .forEach(claimEntry -> tokenClaims.withClaim(claimEntry.getKey(), claimEntry.getValue()));

        // The value is cast to String, so a sub that is not a String throws ClassCastException; a
        // missing or null sub leaves the subject unset.
        if (Objects.nonNull(claims.get("sub"))) {
            tokenClaims.setSubject((String) claims.get("sub"));
        }

        return tokenClaims;
    }

    /**
     * Returns false when scp is null or blank. With scp "openid profile email",
     * hasScope("profile") is true and hasScope("prof") is false.
     */
    public boolean hasScope(String scope) {
        String tokenScope = getScope();
        if (StringUtils.isBlank(tokenScope)) {
            return false;
        }
        // Splitting on whitespace keeps empty pieces, so "openid  profile" with two spaces yields
        // openid, an empty string and profile. Matching is exact and case-sensitive.
        List<String> scopeList = Splitter.on(CharMatcher.whitespace()).splitToList(tokenScope);
        return scopeList.contains(scope);
    }

    /**
     * The claim map is copied one level deep: the copy gets its own HashMap, but values such as
     * rules or act objects are shared with the original.
     */
    public TokenClaims copy() {
        TokenClaims newTokenClaims = new TokenClaims();
        newTokenClaims.setClaims(new HashMap<>(this.getClaims()));
        newTokenClaims.setOvl(this.getOvl());
        // ovc, the group lists and the authorization details are copied only when non-empty, so an
        // empty list in the original becomes null in the copy.
        if (CollectionUtils.isNotEmpty(this.getOvc())) {
            newTokenClaims.setOvc(new ArrayList<>(this.getOvc()));
        }

        newTokenClaims.setAuthTime(this.getAuthTime());
        // Subject, issued and expiry live in JWTClaims, not in the map, so they must be carried
        // over one by one; jti and the other map-backed claims came across with setClaims above.
        newTokenClaims.setSubject(this.getSubject());
        newTokenClaims.setIssued(this.getIssued());
        newTokenClaims.setExpires(this.getExpires());
        if (CollectionUtils.isNotEmpty(this.getGroupIds())) {
            newTokenClaims.setGroupIds(new ArrayList<>(this.getGroupIds()));
        }
        if (CollectionUtils.isNotEmpty(this.getGroupNames())) {
            newTokenClaims.setGroupNames(new ArrayList<>(this.getGroupNames()));
        }
        if (CollectionUtils.isNotEmpty(this.authorizationDetails)) {
            newTokenClaims.setAuthorizationDetails(new ArrayList<>(this.getAuthorizationDetails()));
        }
        return newTokenClaims;
    }
}
