/*
 * Creates a new internal OAuth2 client record from a client id. The record has a freshly generated
 * secret, a fixed scope, a fixed grant type, a fixed rule-set list and a fixed token lifetime.
 */
package com.vmware.vidm.usergroup.transformers;

import com.vmware.horizon.random.SecureRandomUtils;
import com.vmware.vidm.accesscontrol.db.entity.OAuth2ClientDb;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class OAuth2ClientTransformer {
    //
    // Broker Sync Client
    //
    public static final String BROKER_SYNC_CLIENT_SCOPES = "admin";
    private static final String BROKER_SYNC_CLIENT_AUTH_GRANT_TYPES = "client_credentials";
    private static final String USER_GROUP_PUSH_ADMIN_RULE_SET_ID = "00000000-0000-0000-0000-300000000000";
    /**
     * One immutable single-element list is shared by every client this class builds.
     */
    private static final List<UUID> BROKER_SYNC_CLIENT_RULE_SET_IDS = Collections.singletonList(UUID.fromString(USER_GROUP_PUSH_ADMIN_RULE_SET_ID));
    private static final int BROKER_SYNC_CLIENT_SECRET_LENGTH = 32;
    /**
     * Given in minutes and converted to seconds when set: 262800 minutes is 4380 hours, or 182.5
     * days.
     */
    private static final int BROKER_SYNC_CLIENT_TOKEN_TTL = 262800;

    /**
     * Each call generates a new secret, so two calls with the same id give different secrets. The
     * id also serves as the display name.
     */
    public OAuth2ClientDb toOAuth2InternalClient(String clientId) {
        OAuth2ClientDb client = new OAuth2ClientDb();
        client.setClientId(clientId);
        client.setDisplayName(clientId);
        client.setSecret(SecureRandomUtils.generateSecurityToken(BROKER_SYNC_CLIENT_SECRET_LENGTH));
        client.setScopes(BROKER_SYNC_CLIENT_SCOPES);
        client.setGrantTypes(BROKER_SYNC_CLIENT_AUTH_GRANT_TYPES);
        client.setRuleSetIds(BROKER_SYNC_CLIENT_RULE_SET_IDS);
        client.setAccessTokenTTL(OAuth2Util.convertMinutesToSeconds(BROKER_SYNC_CLIENT_TOKEN_TTL));
        client.setIsInternal(true);
        return client;
    }
}
