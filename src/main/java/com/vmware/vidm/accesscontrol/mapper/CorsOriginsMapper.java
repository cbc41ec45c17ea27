/*
 * Wraps a set of allowed CORS origins in a CorsOriginsMedia and checks it before returning it. The
 * media is rejected if its origin set is missing or contains an unusable origin.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.CorsOriginsMedia;
import com.vmware.vidm.accesscontrol.exceptions.InvalidCorsOriginsException;

import java.util.Objects;
import java.util.Set;

import org.mapstruct.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mapper
public abstract class CorsOriginsMapper {

    private static final Logger logger = LoggerFactory.getLogger(CorsOriginsMapper.class);

    /**
     * Validation runs after construction, so callers never receive media that failed the checks;
     * failures surface as InvalidCorsOriginsException.
     */
    public CorsOriginsMedia toMedia(Set<String> corsOrigins) throws InvalidCorsOriginsException {
        CorsOriginsMedia corsOriginsMedia = new CorsOriginsMedia(corsOrigins);
        validate(corsOriginsMedia);
        return corsOriginsMedia;
    }
    private void validate(CorsOriginsMedia corsOriginsMedia) throws InvalidCorsOriginsException {
        if(Objects.isNull(corsOriginsMedia) || Objects.isNull(corsOriginsMedia.getCorsOrigins())) {
            logger.error("Invalid Cors Origins Media object: {}", corsOriginsMedia);
            throw InvalidCorsOriginsException.invalidCorsMediaObject();
        }
        // isBlank treats empty and whitespace-only strings alike, so "" and "  " are both
        // rejected. An empty set passes, because anyMatch over no elements is false.
        boolean isOriginsContainsNullOrBlank = corsOriginsMedia.getCorsOrigins().stream()
                .anyMatch(origin -> Objects.isNull(origin) || origin.isBlank());
        if(isOriginsContainsNullOrBlank) {
            logger.error("Invalid Cors Allowed Origin: Origin maybe null or empty ");
            throw InvalidCorsOriginsException.invalidCorsOrigins();
        }
    }
}
