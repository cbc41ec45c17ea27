/*
 * Formattable exception for an OAuth2 client that could not be found, either by client id or by
 * UUID.
 */
package com.vmware.vidm.accesscontrol.exceptions;

import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class OAuth2ClientNotFoundException extends FormattableRuntimeException {

    public static final String KEY_CLIENT_ID_NOT_FOUND = "oauth2.client.with.client.id.not.found";
    public static final String KEY_UUID_NOT_FOUND = "oauth2.client.with.uuid.not.found";
    public static final String PARAM_CLIENT_ID = "oauth2_client_id";
    public static final String PARAM_UUID = "oauth2_client_uuid";

    public OAuth2ClientNotFoundException(String key) {
        super(key);
    }

    public static OAuth2ClientNotFoundException forClientId(String clientId) {
        return new OAuth2ClientNotFoundException(KEY_CLIENT_ID_NOT_FOUND)
            .addParameter(PARAM_CLIENT_ID, clientId);
    }

    /**
     * Unlike the app template exception, the UUID object itself is stored as the parameter, not
     * its string form.
     */
    public static OAuth2ClientNotFoundException forUuid(UUID uuid) {
        return new OAuth2ClientNotFoundException(KEY_UUID_NOT_FOUND)
            .addParameter(PARAM_UUID, uuid);
    }

    /**
     * Reports the given client through its client id under the same key and parameter as
     * forClientId, so the result matches forClientId(updatedClient.getClientId()); a null client
     * throws NullPointerException.
     */
    public static OAuth2ClientNotFoundException forOAuth2Client(OAuth2Client updatedClient) {
        return new OAuth2ClientNotFoundException(KEY_CLIENT_ID_NOT_FOUND)
            .addParameter(PARAM_CLIENT_ID, updatedClient.getClientId());
    }
}
