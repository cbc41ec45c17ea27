/*
 * Represents an OpenID Connect ID token as a JWT whose claims live in an IdTokenClaimsMedia object
 * held in the base class field claims. Each getter reads straight from that object, and each
 * setter writes to it and then calls the base class's clearSignature. Jackson maps the typed
 * claims to their short JSON names, such as iss, exp and at_hash. It flattens custom claims into
 * the top level through the any-getter and collects properties with no matching setter through the
 * any-setter. New tokens start from the no-arg constructor, while existing ones come from decoding
 * a signed string.
 */
package com.vmware.vidm.accesscontrol.auth.token;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.vmware.horizon.common.api.token.JWT;
import com.vmware.horizon.common.api.token.JWTException;
import com.vmware.vidm.accesscontrol.subject.SubjectRoleMedia;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Map;

/**
 * At class level NON_DEFAULT makes Jackson omit properties whose values match those of an instance
 * built by the no-arg constructor, so unset claims stay out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(name = "IdToken",
        description = "The ID Token object as per the OpenID Connect specification. See:https://openid.net/specs/openid-connect-core-1_0.html#IDToken"
)
public class IdTokenMedia extends JWT<IdTokenClaimsMedia> {

    /**
     * Primary constructor for new tokens. This constructor initializes the underlying
     * header and claims objects. This allows the user to add claims if desired.
     */
    public IdTokenMedia() {
        // Creates the claims object up front so every getter and setter can dereference claims at
        // once instead of hitting a null.
        super.claims = new IdTokenClaimsMedia();
    }

    /**
     * Secondary constructor for decoding existing tokens.
     *
     * @param signedIdToken signed ID Token in JWT format.
     * @throws JWTException thrown there's a problem parsing the passed in ID token.
     */
    public IdTokenMedia(String signedIdToken) throws JWTException {
        // Passes the string, this instance and the claims class to the base decodeJwt to populate
        // this object; no empty claims object is created first, and parse failures surface as
        // JWTException.
        decodeJwt(signedIdToken, this, IdTokenClaimsMedia.class);
    }

    /* Convenience methods to get/set the ID token claims values */

    @Nonnull
    @Schema(description = "The subject identifier of the subject for whom the ID Token is issued.",
            example = "exampleuser@TENANT", requiredMode = Schema.RequiredMode.REQUIRED
    )
    @JsonProperty("sub")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public String getSubject() {
        // Written as sub even when null, because the property-level ALWAYS overrides the
        // class-level NON_DEFAULT; @Nonnull here only documents intent and is not enforced.
        return claims.getSubject();
    }

    public void setSubject( @Nonnull String subject ) {
        // Guava's checkNotNull throws NullPointerException before the claims are touched, so a
        // rejected null changes neither the claim nor the signature state.
        Preconditions.checkNotNull( subject );
        claims.setSubject( subject );
        clearSignature();
    }

    @Nonnull
    @Schema(description = "This is the same as the subject identifier. It is maintained to provide backward compatibility with SAAS.",
            example = "exampleuser@TENANT", requiredMode = Schema.RequiredMode.REQUIRED
    )
    @JsonProperty("subject")
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public String getSubjectAlt() {
        // Reads a separate claims accessor from getSubject and is written under the key subject;
        // like sub, it is kept in the JSON even when null.
        return claims.getSubjectAlt();
    }

    public void setSubjectAlt( @Nonnull String subject ) {
        Preconditions.checkNotNull( subject );
        claims.setSubjectAlt( subject );
        clearSignature();
    }

    @JsonProperty("iss")
    @Schema(
            description = "The identifier for the authority that issued the token",
            example = "\"https://tenant.identity.example/acs\""
    )
    public String getIssuer() {
        return claims.getIssuer();
    }

    public void setIssuer( String issuer ) {
        // The issuer is null-checked like the subject, but unlike sub it drops out of the JSON
        // when it is unset.
        Preconditions.checkNotNull( issuer );
        claims.setIssuer( issuer );
        clearSignature();
    }

    @JsonProperty("aud")
    @Schema(
            description = "The audience(s) that this ID Token is intended. The audience value is the OAuth 2.0 client_id of the Relying Party.",
            example = "[\"MyOAuth2Client@e9d80cec-4e12-4970-828d-ae4557e33174\"]"
    )
    public String[] getAudience() {
        return claims.getAudience();
    }

    public void setAudience( String ... audience ) {
        // The check guards the array, not its elements: setAudience() with no arguments passes an
        // empty array and is accepted, while an explicit null array throws, and a null element
        // inside an array is not checked.
        Preconditions.checkNotNull( audience );
        claims.setAudience( audience );
        clearSignature();
    }

    @JsonProperty("iat")
    @Schema(description = "The time at which the JWT was issued. Its value is a JSON " +
            "number representing the number of seconds from 1970-01-01T0:0:0Z as " +
            "measured in UTC until the date/time.",
            example = "1539988834"
    )
    public long getIssued() {
        // Epoch seconds, as a primitive long; an unset claim is still at its default and is left
        // out by NON_DEFAULT.
        return claims.getIssued();
    }

    public void setIssued( long issued ) {
        // Expects seconds, not milliseconds, so a Java clock reading must be divided by 1000, as
        // in 1539988834 rather than 1539988834000.
        claims.setIssued( issued );
        clearSignature();
    }

    @JsonProperty("exp")
    @Schema(description = "The expiration time on or after which the ID Token MUST NOT be " +
            "accepted for processing. Its value is a JSON number representing the " +
            "number of seconds from 1970-01-01T0:0:0Z as measured in UTC until the " +
            "date/time.",
            example = "1539988834"
    )
    public long getExpires() {
        return claims.getExpires();
    }

    public void setExpires( long expires ) {
        // Expiry is also in seconds; nothing here checks that it falls after the issued time.
        claims.setExpires( expires );
        clearSignature();
    }

    @JsonProperty("auth_time")
    @Schema(description = "The time when the end-user authentication occurred. Its value is a JSON " +
            "number representing the number of seconds from 1970-01-01T0:0:0Z as " +
            "measured in UTC until the date/time.",
            example = "1539988834"
    )
    public long getAuthTime() {
        return claims.getAuthTime();
    }

    public void setAuthTime( long authTime ) {
        claims.setAuthTime( authTime );
        clearSignature();
    }

    @Schema(description = "String value used to associate a Client session with an ID " +
            "Token. The value is passed through unmodified from the " +
            "Authentication Request to the ID Token. "
    )
    public String getNonce() {
        return claims.getNonce();
    }

    public void setNonce( String nonce ) {
        // From here on, the object-typed setters have no null check and pass null straight into
        // the claims before clearing the signature.
        claims.setNonce( nonce );
        clearSignature();
    }

    @JsonProperty("azp")
    @Schema(
            description = "Authorized party - the party to which the ID Token was issued. Contains the OAuth 2.0 Client ID of this party.",
            example = "MyOAuth2Client@e9d80cec-4e12-4970-828d-ae4557e33174"
    )
    public String getAuthorizedParty() {
        return claims.getAuthorizedParty();
    }

    public void setAuthorizedParty( String authorizedParty ) {
        claims.setAuthorizedParty( authorizedParty );
        clearSignature();
    }

    @JsonProperty("at_hash")
    @Schema(
            description = "The access token hash value. Base64url encoded value."
    )
    public String getAccessTokenHash() {
        return claims.getAccessTokenHash();
    }

    public void setAccessTokenHash( String accessTokenHash ) {
        // Stored exactly as given; nothing here computes or checks the hash against any access
        // token.
        claims.setAccessTokenHash( accessTokenHash );
        clearSignature();
    }

    @JsonProperty("c_hash")
    @Schema(
            description = "The hash of the access code. Base 64 URL encoded value. Returned when the ID Token is " +
                    "issued from the Authorization Endpoint with a \"code\" or \"code id_token\", or \"code id_token token\" as the response type."
    )
    public String getCodeHash() {
        return claims.getCodeHash();
    }

    public void setCodeHash( String codeHash ) {
        // Like at_hash, the code hash is taken as given, and callers must encode it themselves.
        claims.setCodeHash( codeHash );
        clearSignature();
    }

    @Schema(description = "The end-user's full name in displayable form"
    )
    public String getName() {
        return claims.getName();
    }

    public void setName( String name ) {
        claims.setName( name );
        clearSignature();
    }

    @JsonProperty("given_name")
    @Schema(
            description = "The given name(s) or first name(s) of the end-user"
    )
    public String getGivenName() {
        return claims.getGivenName();
    }

    public void setGivenName( String givenName ) {
        claims.setGivenName( givenName );
        clearSignature();
    }

    @JsonProperty("family_name")
    @Schema(
            description = "The surname(s) or last name(s) of the end-user"
    )
    public String getFamilyName() {
        return claims.getFamilyName();
    }

    public void setFamilyName( String familyName ) {
        claims.setFamilyName( familyName );
        clearSignature();
    }

    @Schema(
            description = "The end-user's preferred e-mail address"
    )
    public String getEmail() {
        return claims.getEmail();
    }

    public void setEmail( String email ) {
        claims.setEmail( email );
        clearSignature();
    }

    @JsonProperty("email_verified")
    @Schema(
            description = "The verified e-mail address of the end-user"
    )
    public Boolean getEmailVerified() {
        return claims.getEmailVerified();
    }

    public void setEmailVerified( Boolean emailVerified ) {
        // A Boolean wrapper, so null (unset, and omitted from JSON) stays distinct from false.
        claims.setEmailVerified( emailVerified );
        clearSignature();
    }

    @Schema(
            description = "The locale of the end-user",
            example = "en_US"
    )
    public String getLocale() {
        return claims.getLocale();
    }

    public void setLocale( String locale ) {
        claims.setLocale( locale );
        clearSignature();
    }

    @JsonProperty("phone_number")
    @Schema(
            description = "The end-user's preferred telephone number"
    )
    public String getPhoneNumber() {
        return claims.getPhoneNumber();
    }

    public void setPhoneNumber( String phoneNumber ) {
        claims.setPhoneNumber( phoneNumber );
        clearSignature();
    }

    @JsonProperty("updated_at")
    @Schema(description = "The time the end-user's information was last updated. Its value is a JSON " +
            "number representing the number of seconds from 1970-01-01T0:0:0Z as " +
            "measured in UTC until the date/time.",
            example = "1539988834"
    )
    public long getUpdatedAt() {
        return claims.getUpdatedAt();
    }

    public void setUpdatedAt( long updatedAt ) {
        // Epoch seconds like iat and exp, and omitted by NON_DEFAULT while still at its default.
        claims.setUpdatedAt( updatedAt );
        clearSignature();
    }

    @JsonProperty("acr")
    @Schema(
            description = "The authentication context used to authenticate the user"
    )
    public String getAuthenticationContextClassReference() {
        return claims.getAuthenticationContextClassReference();
    }

    public void setAuthenticationContextClassReference( String authenticationContextClassReference ) {
        claims.setAuthenticationContextClassReference( authenticationContextClassReference );
        clearSignature();
    }

    @JsonProperty("group_names")
    @Schema(description = "The names of all groups the user belongs to"
    )
    public List<String> getGroupNames() {
        return claims.getGroupNames();
    }

    public void setGroupNames( List<String> groupNames ) {
        // The list reference is handed to the claims object as given.
        claims.setGroupNames( groupNames );
        clearSignature();
    }

    @JsonProperty("group_ids")
    @Schema(description = "The IDs of all groups the user belongs to"
    )
    public List<String> getGroupIds() {
        return claims.getGroupIds();
    }

    public void setGroupIds( List<String> groupIds ) {
        claims.setGroupIds( groupIds );
        clearSignature();
    }

    @JsonProperty("oid")
    @Schema(description = "Get the oid of the user"
    )
    public String getObjectId() {
        return claims.getObjectId();
    }

    public void setObjectId( String objectId ) {
        claims.setObjectId( objectId );
        clearSignature();
    }

    @JsonProperty("user_name")
    @Schema(description = "Get the name of the user"
    )
    public String getUserName() {
        return claims.getUserName();
    }

    public void setUserName( String userName ) {
        claims.setUserName( userName );
        clearSignature();
    }

    @JsonAnyGetter
    @Schema(description = "The JWT custom claims of the token"
    )
    public Map<String, Object> getCustomClaims() {
        // As the any-getter, each map entry is written as its own top-level JSON property rather
        // than under a customClaims key; for example, a map holding tenant=t1 adds "tenant":"t1"
        // beside iss and aud.
        return claims.getCustomClaims();
    }

    public void setCustomClaims( Map<String, Object> customClaims ) {
        // Hands the whole map to the claims object and then calls clearSignature, like the other
        // setters.
        claims.setCustomClaims( customClaims );
        clearSignature();
    }

    @JsonProperty("roles")
    @Schema(description = "List of roles assigned to the subject")
    public List<SubjectRoleMedia> getRoles() {
        return claims.getRoles();
    }

    public void setRoles( final List<SubjectRoleMedia> roles ) {
        // The roles list is serialized under roles as a list of SubjectRoleMedia objects.
        claims.setRoles( roles );
        clearSignature();
    }

    @JsonAnySetter
    public IdTokenMedia withCustomClaim( String key, Object value ) {
        claims.withCustomClaim( key, value );
        return this;
    }
}
