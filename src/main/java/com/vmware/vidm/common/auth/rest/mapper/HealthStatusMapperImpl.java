/*
 * Copies a HealthStatus to and from its media form field by field, as a Spring component. Each
 * direction returns null for null input and copies the attributes map into a new HashMap. Later
 * changes to the source map therefore do not reach the result, though the map values themselves
 * are shared.
 */
package com.vmware.vidm.common.auth.rest.mapper;

import com.vmware.vidm.common.auth.model.HealthStatus;
import com.vmware.vidm.common.auth.rest.media.HealthStatusMedia;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class HealthStatusMapperImpl implements HealthStatusMapper {

    @Override
    public HealthStatusMedia toMedia(HealthStatus healthStatus) {
        if ( healthStatus == null ) {
            return null;
        }

        HealthStatusMedia healthStatusMedia = new HealthStatusMedia();

        healthStatusMedia.setAllOk( healthStatus.isAllOk() );
        Map<String, Object> map = healthStatus.getAttributes();
        // When the map is null the setter is skipped, so the media keeps whatever attributes value
        // its constructor gives.
        if ( map != null ) {
            healthStatusMedia.setAttributes( new HashMap<String, Object>( map ) );
        }

        return healthStatusMedia;
    }

    @Override
    public HealthStatus fromMedia(HealthStatusMedia healthStatusMedia) {
        if ( healthStatusMedia == null ) {
            return null;
        }

        HealthStatus healthStatus = new HealthStatus();

        healthStatus.setAllOk( healthStatusMedia.isAllOk() );
        Map<String, Object> map = healthStatusMedia.getAttributes();
        // Same copy rule in reverse: a null media map leaves the model's own attributes default in
        // place.
        if ( map != null ) {
            healthStatus.setAttributes( new HashMap<String, Object>( map ) );
        }

        return healthStatus;
    }
}
