/*
 * Reads the deviceType claim from a token and maps it to a DeviceType, falling back to UNKNOWN.
 */
package com.vmware.vidm.federation.utils;

import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.federation.ruleset.model.DeviceType;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceTypeUtils {
    private static final Logger log = LoggerFactory.getLogger(DeviceTypeUtils.class);

    private DeviceTypeUtils() {
    }

    public static DeviceType getDeviceType(AuthToken authToken) {
        // The cast throws ClassCastException when the claim is present but not a String.
        String deviceType = (String) authToken.getClaim("deviceType");
        // A missing or blank claim gives UNKNOWN. Other values are trimmed and upper-cased, so
        // lower-case input matches its constant, and values with no match are logged and give
        // UNKNOWN.
        return Optional.ofNullable(StringUtils.trimToNull(deviceType))
            .map(value -> {
                try {
                    return DeviceType.valueOf(value.toUpperCase());
                } catch (IllegalArgumentException e) {
                    log.error("Device type value in token is invalid: '{}'", value);
                    return DeviceType.UNKNOWN;
                }
            })
            .orElse(DeviceType.UNKNOWN);
    }
}
