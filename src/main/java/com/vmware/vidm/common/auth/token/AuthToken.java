/*
 * Parses a three-part signed token string in the constructor into an unmodifiable header map, an
 * unmodifiable claim map, decoded signature bytes and the signed content, then answers every query
 * from those fields. Most getters read one named claim and cast it; numeric time claims go through
 * Number so either integer width from the parser works. Tenant and user name split the prn claim
 * at its last @, expiry compares against a clock in epoch seconds, and hasScope splits the scope
 * on single spaces after calling the overridable getScope.
 */
package com.vmware.vidm.common.auth.token;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.common.auth.utils.JWTUtils;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.time.Clock;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class AuthToken implements Token {

    public static final String PRINCIPAL_TENANT_SEPARATOR = "@";
    public static final String CLAIM_JTI = "jti";
    public static final String CLAIM_PRN = "prn";
    public static final String CLAIM_EML = "eml";
    public static final String CLAIM_AUD = "aud";
    public static final String CLAIM_ISS = "iss";
    public static final String CLAIM_CTX = "ctx";
    public static final String CLAIM_SCP = "scp";
    public static final String CLAIM_CID = "cid";
    public static final String CLAIM_DID = "did";
    public static final String CLAIM_WID = "wid";
    public static final String CLAIM_IDP = "idp";
    public static final String CLAIM_EXP = "exp";
    public static final String CLAIM_IAT = "iat";
    public static final String CLAIM_SUB = "sub";
    public static final String CLAIM_DOMAIN = "domain";
    public static final String CLAIM_USER_ID = "user_id";
    public static final String CLAIM_PRN_TYPE = "prn_type";
    public static final String CLAIM_RULES = "rules";
    public static final String CLAIM_PID = "pid";
    public static final String CLAIM_ACT = "act";
    public static final String CLAIM_OVL = "ovl";
    public static final String CLAIM_OVC = "ovc";
    public static final String HEADER_ALG = "alg";

    public static final String AUTHORIZATION_DETAILS="authorization_details";
    public static final String CLAIM_AUTH_TIME="auth_time";

    private static final ObjectMapper mapper = new ObjectMapper(new JsonFactory());
    /**
     * Tells Jackson to build a HashMap of String to Object, so nested JSON objects become maps and
     * arrays become lists.
     */
    private static final TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {};

    private final static String SCOPE_SEP = " ";

    private final String token;
    private final Map<String, Object> header;
    protected final Map<String, Object> claims;
    private final byte[] signature;
    private final byte[] signedContent;

    /**
     * Parsing completes inside the constructor, so every constructed instance has its header,
     * claims and signature set.
     */
    public AuthToken(@Nonnull final String token) throws AuthTokenException {
        this.token = token;

        // parse header, claims and signature
        try {
            // Parts 0, 1 and 2 are read as header, claims and signature, so the split must yield
            // at least three parts.
            final String[] tokenParts = JWTUtils.splitToken(token);
            // Copying into a new HashMap and wrapping it as unmodifiable stops callers from adding
            // or removing entries. Nested lists or maps inside it can still be changed.
            this.header = Collections.unmodifiableMap(new HashMap<>(
                    mapper.readValue(JWTUtils.decodeString(tokenParts[0]), typeRef)));
            this.claims = Collections.unmodifiableMap(new HashMap<>(
                    mapper.readValue(JWTUtils.decodeString(tokenParts[1]), typeRef)));
            this.signature = JWTUtils.decodeStringAsBytes(tokenParts[2]);

        } catch (IOException e) {
            throw new AuthTokenException("Unable to parse auth token from string");
        }

        // reassemble the signed content
        this.signedContent = JWTUtils.getSignedContent(token);
    }

    @Override
    @Nonnull
    public String getToken() {
        return this.token;
    }

    /*
     * We only expose a read-only view of the claims.
     */
    @Nonnull
    public Set<String> getClaimKeys() {
        return this.claims.keySet();
    }

    @Nonnull
    public Set<Map.Entry<String, Object>> getClaims() {
        return this.claims.entrySet();
    }

    /*
     * Note this object is mutable. Do not change it.
     */
    @Override
    @Nullable
    public Object getClaim(@Nonnull final String key) {
        return this.claims.get(key);
    }

    @Override
    @Nullable
    public UUID getTokenId() {
        // The jti claim must be present and hold UUID text; otherwise UUID.fromString throws
        // instead of this method returning null.
        return UUID.fromString((String) this.claims.get(CLAIM_JTI));
    }

    public String getSubject() {
        return (String) this.claims.get(CLAIM_SUB);
    }

    @Nullable
    public String getUserId() {
        return (String) this.claims.get(CLAIM_USER_ID);
    }

    @Nullable
    public String getUserName() {
        // Returns everything before the last @ of prn: user@corp@T1 yields user@corp. With no @
        // the whole value comes back, and a missing prn gives null.
        return StringUtils.substringBeforeLast((String) this.claims.get(CLAIM_PRN), PRINCIPAL_TENANT_SEPARATOR);
    }

    @Override
    @Nullable
    public String getTenantId() {
        // Returns everything after the last @: user@corp@T1 gives T1. With no @ the result is the
        // empty string, and a missing prn gives null.
        return StringUtils.substringAfterLast((String) this.claims.get(CLAIM_PRN), PRINCIPAL_TENANT_SEPARATOR);
    }

    @Override
    @Nullable
    public String getPrincipal() {
        return (String) this.claims.get(CLAIM_PRN);
    }

    @Override
    public String getPrincipalType() {
        return (String) this.claims.get(CLAIM_PRN_TYPE);
    }

    @Nullable
    public String getDomain() {
        return (String) this.claims.get(CLAIM_DOMAIN);
    }

    public String getEmail() {
        return (String) this.claims.get(CLAIM_EML);
    }

    public String getAudience() {
        return (String) this.claims.get(CLAIM_AUD);
    }

    public String getIssuer() {
        return (String) this.claims.get(CLAIM_ISS);
    }

    @Override
    public Long getAuthTime() {
        // Throws NullPointerException when auth_time is absent; casting to Number accepts either
        // Integer or Long from the parser.
        return ((Number) this.claims.get(CLAIM_AUTH_TIME)).longValue();
    }

    @Nullable
    public String getAuthContext() {
        return (String) this.claims.get(CLAIM_CTX);
    }

    @Nullable
    public String getScope() {
        return (String) this.claims.get(CLAIM_SCP);
    }

    @Nullable
    public String getClientId() {
        return (String) this.claims.get(CLAIM_CID);
    }

    @Nullable
    public String getDeviceId() {
        return (String) this.claims.get(CLAIM_DID);
    }

    @Nullable
    public String getWorkspaceId() {
        return (String) this.claims.get(CLAIM_WID);
    }

    @Nullable
    public String getIdpId() {
        return (String) this.claims.get(CLAIM_IDP);
    }

    @Override
    public Long getExpires() {
        return ((Number) this.claims.get(CLAIM_EXP)).longValue();
    }

    @Override
    public Long getIssued() {
        return ((Number) this.claims.get(CLAIM_IAT)).longValue();
    }

    @Override
    public boolean isExpired() {
        return this.isExpired(Clock.systemUTC());
    }

    public boolean isExpired(@Nonnull final Clock clock) {
        // exp is in epoch seconds and the test is strict: with exp 1000 the token is not expired
        // at second 1000 but is expired at 1001.
        return (this.getExpires() < clock.instant().getEpochSecond());
    }

    @Nullable
    public String getParentId() {
        return (String) this.claims.get(CLAIM_PID);
    }


    @Override
    public boolean hasScope(String scope) {
        // Calls getScope, so a subclass that overrides it changes what this check sees.
        String tokenScope = this.getScope();
        if (tokenScope == null) {
            return false;
        }

        // Splits on a single space: scp "admin system" gives [admin, system], so
        // hasScope("system") is true while hasScope("admin system") is false.
        List<String> scopeList = Arrays.asList(tokenScope.split(SCOPE_SEP));
        return scopeList.contains(scope);
    }

    @Override
    public String getSignatureAlg() {
        return (String) this.header.get(HEADER_ALG);
    }

    @Override
    public byte[] getSignature() {
        return this.signature;
    }

    @Override
    public byte[] getSignedContent() {
        return this.signedContent;
    }

    @Override
    public String getOvl() {
        return (String) this.claims.get(CLAIM_OVL);
    }

    @Override
    public List<String> getOvc() {
        // Unchecked cast: the parser yields a List for a JSON array, but nothing checks that its
        // elements are strings.
        return (List<String>) this.claims.get(CLAIM_OVC);
    }
}
