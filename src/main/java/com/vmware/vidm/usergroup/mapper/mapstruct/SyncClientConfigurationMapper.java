/*
 * Declares the conversions between sync client configurations and their media forms, for single
 * items, lists and the inbound direction. MapStruct is set to ignore target properties that have
 * no source, and to route every call through SyncClientConfigurationDecorator, which adds self
 * links around the field mapping. Business objects come from EntityFactory.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.SyncClientConfigurationListMedia;
import com.vmware.vidm.usergroup.SyncClientConfigurationMedia;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.SyncClientConfiguration;

import io.vertx.ext.web.RoutingContext;

import java.util.List;

import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;

@Mapper(uses = EntityFactory.class, unmappedTargetPolicy = ReportingPolicy.IGNORE)
@DecoratedWith(SyncClientConfigurationDecorator.class)
public interface SyncClientConfigurationMapper {

    SyncClientConfigurationMedia toSyncClientConfigurationMedia(SyncClientConfiguration syncClientConfiguration,
            RoutingContext context, String tenantIdFromPath);

    List<SyncClientConfigurationMedia> toSyncClientConfigurationsMedia(List<SyncClientConfiguration> syncClientConfigurationList);

    /**
     * Default list wrapper: the items come from toSyncClientConfigurationsMedia and go into a
     * fresh list media. The delegate the decorator calls inherits this default.
     */
    default SyncClientConfigurationListMedia toListMedia(List<SyncClientConfiguration> syncClientConfigurationList,
            RoutingContext context, String tenantIdFromPath) {
        List<SyncClientConfigurationMedia> list = toSyncClientConfigurationsMedia(syncClientConfigurationList);
        return (SyncClientConfigurationListMedia) new SyncClientConfigurationListMedia().withItems(list);
    }

    SyncClientConfiguration toSyncClientConfiguration(SyncClientConfigurationMedia syncClientConfigurationMedia);

}
