/*
 * Does the field-by-field mapping between SyncClientConfiguration and its media form: client id,
 * default domain and directory ids. It is registered under the "delegate" qualifier, which is how
 * the decorator finds it. Directory id sets are copied into new LinkedHashSet instances in both
 * directions, so the two models never share a set and the source iteration order is kept.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.SyncClientConfigurationMedia;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;

import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("delegate")
public class SyncClientConfigurationMapperImpl_ implements SyncClientConfigurationMapper {

    /**
     * Creates the business object for inbound mapping.
     */
    @Autowired
    private EntityFactory entityFactory;

    @Override
    public SyncClientConfigurationMedia toSyncClientConfigurationMedia(SyncClientConfiguration syncClientConfiguration, RoutingContext context, String tenantIdFromPath) {
        // Returns null only when all three arguments are null. A null configuration with a
        // non-null context still yields an empty media object.
        if ( syncClientConfiguration == null && context == null && tenantIdFromPath == null ) {
            return null;
        }

        SyncClientConfigurationMedia syncClientConfigurationMedia = new SyncClientConfigurationMedia();

        if ( syncClientConfiguration != null ) {
            syncClientConfigurationMedia.setClientId( syncClientConfiguration.getClientId() );
            syncClientConfigurationMedia.setDefaultDomain( syncClientConfiguration.getDefaultDomain() );
            Set<UUID> set = syncClientConfiguration.getDirectoryIds();
            if ( set != null ) {
                syncClientConfigurationMedia.setDirectoryIds( new LinkedHashSet<UUID>( set ) );
            }
        }

        return syncClientConfigurationMedia;
    }

    /**
     * Null list gives null. Each element goes through the single-argument helper, which keeps
     * order and turns null elements into null entries.
     */
    @Override
    public List<SyncClientConfigurationMedia> toSyncClientConfigurationsMedia(List<SyncClientConfiguration> syncClientConfigurationList) {
        if ( syncClientConfigurationList == null ) {
            return null;
        }

        List<SyncClientConfigurationMedia> list = new ArrayList<SyncClientConfigurationMedia>( syncClientConfigurationList.size() );
        for ( SyncClientConfiguration syncClientConfiguration : syncClientConfigurationList ) {
            list.add( syncClientConfigurationToSyncClientConfigurationMedia( syncClientConfiguration ) );
        }

        return list;
    }

    /**
     * A null directory set stays null here; the decorator replaces it with an empty set before
     * calls reach this method.
     */
    @Override
    public SyncClientConfiguration toSyncClientConfiguration(SyncClientConfigurationMedia syncClientConfigurationMedia) {
        if ( syncClientConfigurationMedia == null ) {
            return null;
        }

        SyncClientConfiguration syncClientConfiguration = entityFactory.createSyncClientConfiguration();

        syncClientConfiguration.setClientId( syncClientConfigurationMedia.getClientId() );
        syncClientConfiguration.setDefaultDomain( syncClientConfigurationMedia.getDefaultDomain() );
        Set<UUID> set = syncClientConfigurationMedia.getDirectoryIds();
        if ( set != null ) {
            syncClientConfiguration.setDirectoryIds( new LinkedHashSet<UUID>( set ) );
        }

        return syncClientConfiguration;
    }

    /**
     * Per-item helper for list mapping; it copies the same fields as
     * toSyncClientConfigurationMedia but takes no request context.
     */
    protected SyncClientConfigurationMedia syncClientConfigurationToSyncClientConfigurationMedia(SyncClientConfiguration syncClientConfiguration) {
        if ( syncClientConfiguration == null ) {
            return null;
        }

        SyncClientConfigurationMedia syncClientConfigurationMedia = new SyncClientConfigurationMedia();

        syncClientConfigurationMedia.setClientId( syncClientConfiguration.getClientId() );
        syncClientConfigurationMedia.setDefaultDomain( syncClientConfiguration.getDefaultDomain() );
        Set<UUID> set = syncClientConfiguration.getDirectoryIds();
        if ( set != null ) {
            syncClientConfigurationMedia.setDirectoryIds( new LinkedHashSet<UUID>( set ) );
        }

        return syncClientConfigurationMedia;
    }
}
