/*
 * Declares the two-way conversion between HealthStatus and its REST media. The media's selfUri and
 * links are left unset, and WARN turns any other unmapped target into a warning, not an error.
 */
package com.vmware.vidm.common.auth.rest.mapper;

import com.vmware.vidm.common.auth.model.HealthStatus;
import com.vmware.vidm.common.auth.rest.media.HealthStatusMedia;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;

@Mapper(unmappedTargetPolicy = ReportingPolicy.WARN)
public interface HealthStatusMapper {
    
    @Mappings({
        @Mapping(target = "selfUri", ignore = true),
        @Mapping(target = "links", ignore = true)
    })
    HealthStatusMedia toMedia(HealthStatus healthStatus);
    HealthStatus fromMedia(HealthStatusMedia healthStatusMedia);

}
