/*
 * Authentication details that send one fixed token. The no-arg constructor, which Jackson uses
 * when "type" is "authorization_token", fixes the type to AUTHORIZATION_TOKEN. The one-argument
 * constructor chains to it, so both paths carry the same type.
 */
package com.vmware.vidm.usergroup.provisioning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

/**
 * Authorization token TO
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(name = "AuthorizationToken", description = "Authorization token that is fixed. Token will be tested only when changed")
public class AuthorizationTokenTO extends AbstractAuthenticationDetailsTO {

    private String token;

    public AuthorizationTokenTO() {
        super(AuthenticationType.AUTHORIZATION_TOKEN);
    }

    public AuthorizationTokenTO(String token) {
        this();
        this.token = token;
    }

    @Schema(description = "Authorization token which is sent in Authorization header. Value is not returned from server. If set to null or blank, existing value is retained.", accessMode = Schema.AccessMode.WRITE_ONLY, maxLength = 512, example = "Bearer HmBGJNpdwXZgXjoEJeuZeigWw5oCgpL9igr1m4QA")
    @Size(max = 512, message = "provisioning.config.conn.authorization.token.max.length")
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
