/*
 * Implements the fingerprint-failure mapping by copying each field of the payload onto a new
 * notification. The token string goes through the inherited getAuthToken. Being a Spring
 * component, it is the bean callers receive when they inject the mapper.
 */
package com.vmware.vidm.token.mapper.mapstruct;

import com.vmware.vidm.token.TokenFingerprintFailureNotificationMedia;
import com.vmware.vidm.token.model.TokenFingerprintFailureNotification;

import org.springframework.stereotype.Component;

@Component
public class FingerprintNotificationMapperImpl extends FingerprintNotificationMapper {
    @Override
    public TokenFingerprintFailureNotification fromMedia(TokenFingerprintFailureNotificationMedia tokenFingerprintFailureNotificationMedia) {
        // A null payload gives null, not an empty notification.
        if ( tokenFingerprintFailureNotificationMedia == null ) {
            return null;
        }

        TokenFingerprintFailureNotification tokenFingerprintFailureNotification = new TokenFingerprintFailureNotification();

        // This runs first, so a malformed token throws before any other field is copied, and the
        // half-built notification is dropped. A blank token leaves authToken null and mapping goes
        // on.
        tokenFingerprintFailureNotification.setAuthToken( getAuthToken( tokenFingerprintFailureNotificationMedia.getToken() ) );
        tokenFingerprintFailureNotification.setTokenId( tokenFingerprintFailureNotificationMedia.getTokenId() );
        tokenFingerprintFailureNotification.setUserAgent( tokenFingerprintFailureNotificationMedia.getUserAgent() );
        tokenFingerprintFailureNotification.setIpAddress( tokenFingerprintFailureNotificationMedia.getIpAddress() );
        tokenFingerprintFailureNotification.setOrgNetworkId( tokenFingerprintFailureNotificationMedia.getOrgNetworkId() );
        tokenFingerprintFailureNotification.setMonitoringOnly( tokenFingerprintFailureNotificationMedia.isMonitoringOnly() );

        return tokenFingerprintFailureNotification;
    }
}
