/*
 * Converts an incoming token fingerprint-failure payload into the notification model. The
 * payload's token string is parsed into an AuthToken. fromMedia is abstract and is filled in by a
 * subclass that copies the fields and calls getAuthToken for the token. A blank token gives null
 * with a warning. An unparsable token is logged and rethrown as InvalidAttributeException naming
 * the "token" attribute.
 */
package com.vmware.vidm.token.mapper.mapstruct;

import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.auth.token.AuthTokenException;
import com.vmware.vidm.token.TokenFingerprintFailureNotificationMedia;
import com.vmware.vidm.token.exception.InvalidAttributeException;
import com.vmware.vidm.token.model.TokenFingerprintFailureNotification;

import org.apache.commons.lang3.StringUtils;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mapper
public abstract class FingerprintNotificationMapper {

    private static final Logger log = LoggerFactory.getLogger(FingerprintNotificationMapper.class);

    /**
     * Only the token needs an explicit rule, because its name and type both change. The
     * String-to-AuthToken step is done by getAuthToken below.
     */
    @Mapping(target = "authToken", source = "token")
    public abstract TokenFingerprintFailureNotification fromMedia(TokenFingerprintFailureNotificationMedia notificationMedia);

    public AuthToken getAuthToken(String source) {

        if (StringUtils.isBlank(source)) {
            log.warn("token missing from TokenFingerprintNotificationMedia");
            return null;
        }

        AuthToken authToken;
        try {
            authToken = new AuthToken(source);
        } catch (AuthTokenException e) {
            log.warn("invalid token value passed in TokenFingerprintNotificationMedia", e);
            throw InvalidAttributeException.withAttributeValue("token");
        }

        return authToken;
    }
}
