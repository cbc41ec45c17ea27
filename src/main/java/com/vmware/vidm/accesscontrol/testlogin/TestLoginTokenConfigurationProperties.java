/*
 * Holds the test login token settings, each read from a Spring property with a built-in default,
 * so the token and validation services can read them through the Lombok getters.
 */
package com.vmware.vidm.accesscontrol.testlogin;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

/**
 *
 * These are default configuration values which can be
 * overridden through configuration properties.
 *
 */

@Component
@Configuration
@Getter
public class TestLoginTokenConfigurationProperties {
    /**
     * Hours added to the creation time to get a token's expiration date; with the default 24, a
     * token made at 10:00 UTC expires at 10:00 UTC the next day.
     */
    @Value("${test.login.token.expiration-ttl-in-hours:24}") private int expirationTtlInHours;
    @Value("${test.login.token.string-length:16}") private int tokenStringLength;
    @Value("${test.login.token.alphabet:abcdefghijklmnopqrstuvwxyz0123456789}") private String tokenAlphabet;
    @Value("${test.login.token.pkce.client.id:vidb_ui_validate_login_internal_client}") private String pkceClientId;
    @Value("${test.login.token.pkce.client.scopes:user openid profile email group}") private String pkceClientScopes;
    @Value("${test.login.token.pkce.client.access.token.ttl:60}") private int pkceClientAccessTokenTtl;
    @Value("${test.login.token.pkce.client.refresh.token.ttl:60}") private int pkceClientRefreshTokenTtl;
}
