package com.vmware.vidm.accesscontrol.enums;

/**
 * Token type string representation of the subject token. Allowed values :
 * <ol>
 *     <li><b>urn:ietf:params:oauth:token-type:access-token</b>: access token (aka vIDM Token), JWT/string formatted.</li>
 *     <li><b>urn:custom:vcf:params:oauth:token-type:idp_access_token:oidc</b>: Custom IDP access token.</li>
 *     <li><b>urn:com:vmware:ws1c:oauth:subject-tokens</b>: an OIDC provider's tokens as a JSON bundle.</li>
 * </ol>
 */
public enum SubjectTokenType {


    /**
     * vIDM Access Token
     */
    OAUTH_SUBJECT_TOKEN_TYPE_ACCESS_TOKEN("urn:ietf:params:oauth:token-type:access-token"),

    /**
     * Custom IDP access token, an OIDC access token issued by an IDP.
     */
    CUSTOM_IDP_ACCESS_TOKEN_OIDC("urn:custom:vcf:params:oauth:token-type:idp_access_token:oidc"),

    /**
     * The bundle of an OIDC provider's access and ID tokens (JSON), taken when delegation is off.
     */
    OIDC_SUBJECT_TOKENS("urn:com:vmware:ws1c:oauth:subject-tokens"),
    ;

    /**
     * The field is declared after the constructor. Java permits this, because it has no
     * initializer.
     */
    SubjectTokenType(final String param) {
        this.param = param;
    }

    private String param;

    /**
     *
     * @return Either vidm access-token or custom oidc access token, depending on tokenType.
     */
    @Override
    public String toString() {
        // Returns the URN rather than name(). For example, name() gives
        // CUSTOM_IDP_ACCESS_TOKEN_OIDC, while this gives the urn:custom value.
        return param;
    }
}
