/*
 * Parses a compact three-part token string into an immutable header map, an immutable claims map,
 * the decoded signature bytes and the signed content, all set once in the constructor. The getters
 * read typed values out of the claims map by the CLAIM_ constants, casting to String or Number. A
 * claim of another JSON type therefore fails with ClassCastException when it is read, not when the
 * token is parsed. Time claims are handled as seconds since the epoch, matching currentTime, and
 * the scope claim is a space-separated list.
 */
package com.vmware.vidm.common.auth.token;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.vmware.vidm.common.auth.utils.JWTUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class AuthToken {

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
    public static final String HEADER_ALG = "alg";
    public static final String CLAIM_AUTH_TIME = "auth_time";

    /**
     * Shared by all instances, since Jackson's ObjectMapper can be used concurrently for reads
     * once configured. typeRef makes each JSON object decode into a HashMap of String to Object,
     * with JSON numbers arriving as Number subclasses.
     */
    private static final ObjectMapper mapper = new ObjectMapper(new JsonFactory());
    private static final TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
    };

    private static final String SCOPE_SEP = " ";

    private final String token;
    private final ImmutableMap<String, Object> header;
    private final ImmutableMap<String, Object> claims;
    private final byte[] signature;
    private final byte[] signedContent;

    /**
     * A JSON or Base64 decoding failure becomes AuthTokenException. ImmutableMap.copyOf rejects
     * null values, so a claim set to JSON null also becomes AuthTokenException.
     */
    @SuppressWarnings("unchecked")
    public AuthToken(@Nonnull String token) throws AuthTokenException {
        Preconditions.checkNotNull(token);

        this.token = token;

        try {
            // Index 0 is the header, 1 the claims and 2 the signature. Each JSON part is copied
            // into an ImmutableMap, so the getters always see a fixed snapshot.
            String[] tokenParts = JWTUtils.splitToken(token);

            header = ImmutableMap.copyOf(mapper.readValue(JWTUtils.decodeString(tokenParts[0]), typeRef));
            claims = ImmutableMap.copyOf(mapper.readValue(JWTUtils.decodeString(tokenParts[1]), typeRef));
            signature = JWTUtils.decodeStringAsBytes(tokenParts[2]);
        } catch (IOException | NullPointerException e) {
            throw new AuthTokenException(e.getMessage(), e);
        }

        signedContent = JWTUtils.getSignedContent(token);
    }

    public @Nonnull String getToken() {
        return token;
    }

    public @Nonnull Set<String> getClaimKeys() {
        return claims.keySet();
    }

    public @Nonnull Set<Map.Entry<String, Object>> getClaims() {
        return claims.entrySet();
    }

    public @Nullable Object getClaim(@Nonnull String key) {
        return claims.get(key);
    }

    public @Nullable UUID getTokenId() {
        return UUID.fromString((String) claims.get(CLAIM_JTI));
    }

    public String getSubject() {
        return (String) claims.get(CLAIM_SUB);
    }

    public @Nullable String getUserId() {
        return (String) claims.get(CLAIM_USER_ID);
    }

    public @Nullable String getUserName() {
        // Takes everything before the last @ of the prn claim, so "a@b@tenant1" yields "a@b". With
        // no @ the whole value is returned, and a missing claim yields null.
        return StringUtils.substringBeforeLast((String) claims.get(CLAIM_PRN), PRINCIPAL_TENANT_SEPARATOR);
    }

    public @Nullable String getTenantId() {
        // Takes everything after the last @ of prn, so "a@b@tenant1" yields "tenant1". With no @
        // it yields an empty string, and a missing claim yields null.
        return StringUtils.substringAfterLast((String) claims.get(CLAIM_PRN), PRINCIPAL_TENANT_SEPARATOR);
    }

    public @Nullable String getPrincipal() {
        return (String) claims.get(CLAIM_PRN);
    }

    public String getPrincipalType() {
        return (String) claims.get(CLAIM_PRN_TYPE);
    }

    public @Nullable String getDomain() {
        return (String) claims.get(CLAIM_DOMAIN);
    }

    public String getEmail() {
        return (String) claims.get(CLAIM_EML);
    }

    public String getAudience() {
        return (String) claims.get(CLAIM_AUD);
    }

    public String getIssuer() {
        return (String) claims.get(CLAIM_ISS);
    }
    
    public Long getAuthTime() {
        // Accepts any JSON number and truncates it to long. A missing claim makes longValue be
        // called on null and throw NullPointerException; the same holds for exp and iat below.
        return ((Number) claims.get(CLAIM_AUTH_TIME)).longValue();
    }

    public @Nullable String getAuthContext() {
        return (String) claims.get(CLAIM_CTX);
    }

    public @Nullable String getScope() {
        return (String) claims.get(CLAIM_SCP);
    }

    public @Nullable String getClientId() {
        return (String) claims.get(CLAIM_CID);
    }

    public @Nullable String getDeviceId() {
        return (String) claims.get(CLAIM_DID);
    }
    
    public @Nullable String getWorkspaceId() {
        return (String) claims.get(CLAIM_WID);
    }
    
    public @Nullable String getIdpId() {
        return (String) claims.get(CLAIM_IDP);
    }

    public Long getExpires() {
        return ((Number) claims.get(CLAIM_EXP)).longValue();
    }

    public Long getIssued() {
        return ((Number) claims.get(CLAIM_IAT)).longValue();
    }

    public boolean isExpired() {
        // Both sides are in seconds. With exp 1000 and a current time of 1000 the token is not yet
        // expired; it counts as expired only from 1001 on.
        return (getExpires() < currentTime());
    }

    public boolean hasScope(String scope) {
        String tokenScope = getScope();
        if (tokenScope == null) {
            return false;
        }

        // Splits on a single space and needs an exact, case-sensitive match: for scope "read
        // write", hasScope("read") is true and hasScope("rea") is false.
        List<String> scopeList = Arrays.asList(tokenScope.split(SCOPE_SEP));

        return scopeList.contains(scope);
    }

    public String getSignatureAlg() {
        return (String) header.get(HEADER_ALG);
    }

    public byte[] getSignature() {
        return signature;
    }

    public byte[] getSignedContent() {
        return signedContent;
    }

    private long currentTime() {
        // Converts milliseconds to whole seconds by integer division, matching the unit of exp.
        return System.currentTimeMillis() / 1000L;
    }

}
