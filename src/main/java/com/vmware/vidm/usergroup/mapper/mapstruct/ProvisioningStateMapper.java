/*
 * Declares the provisioning-state mapping as a MapStruct mapper, mixing abstract field-copy
 * methods with hand-written overloads that add a self link. The web-facing overloads take a Vert.x
 * RoutingContext and an id. They call the plain conversion and then attach a path that getUri
 * builds through the injected UriHelper. The per-item, list and last-error conversions are left
 * abstract for the implementing subclass.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateDetails;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateLastError;
import com.vmware.vidm.usergroup.provisioning.ProvisioningStateLastErrorTO;
import com.vmware.vidm.usergroup.provisioning.ProvisioningStateListMedia;
import com.vmware.vidm.usergroup.provisioning.ProvisioningStateMedia;
import com.vmware.vidm.usergroup.resource.util.UriHelper;

import io.vertx.ext.web.RoutingContext;

import java.net.URI;
import java.util.List;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingInheritanceStrategy;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * EntityFactory is listed in uses so that implementations can create business objects through it.
 * Unmapped target properties produce warnings, not build errors.
 */
@Mapper(
    uses = EntityFactory.class,
    unmappedTargetPolicy = ReportingPolicy.WARN,
    mappingInheritanceStrategy = MappingInheritanceStrategy.AUTO_INHERIT_FROM_CONFIG
)
public abstract class ProvisioningStateMapper {

    /**
     * Read only by getUri, where it starts each URI from the current request's context.
     */
    @Autowired
    @Qualifier("uriHelperUsergroup")
    protected UriHelper uriHelper;

    /**
     * Converts the state, then sets its self URI to the path for this id under
     * /usergroup/provisioning/states/. The cast depends on withSelfUri returning the same media
     * type.
     */
    @Mapping(target = "links", ignore = true)
    public ProvisioningStateMedia toProvisioningStateMedia(ProvisioningStateDetails provisioningState,
        RoutingContext routingContext, String id) {
        ProvisioningStateMedia provisioningStateMedia = toProvisioningStateMedia(provisioningState);
        provisioningStateMedia = (ProvisioningStateMedia) provisioningStateMedia.withSelfUri(getUri(routingContext, id).getPath());
        return provisioningStateMedia;
    }

    /**
     * selfUri and links are skipped in the plain conversion; of the two, only the three-argument
     * overload sets selfUri.
     */
    @Mappings({
        @Mapping(target = "selfUri", ignore = true),
        @Mapping(target = "links", ignore = true),
        @Mapping(target = "provisioningStateLastError", source = "provisioningStateLastError")
    })
    public abstract ProvisioningStateMedia toProvisioningStateMedia(ProvisioningStateDetails provisioningState);

    /**
     * Wraps the converted items in a list media whose self URI uses the same id-based path as a
     * single state.
     */
    public ProvisioningStateListMedia toListMedia(List<ProvisioningStateDetails> provisioningStates,
        RoutingContext routingContext, String id) {
        List<ProvisioningStateMedia> list = toProvisioningStateMedias(provisioningStates);
        return (ProvisioningStateListMedia) new ProvisioningStateListMedia()
            .withItems(list)
            .withSelfUri(getUri(routingContext, id).getPath());
    }

    public abstract List<ProvisioningStateMedia> toProvisioningStateMedias(
        List<ProvisioningStateDetails> provisioningStates);

    /**
     * Callers in this class keep only getPath() of the result, so the scheme and host taken from
     * the routing context never reach the media.
     */
    protected URI getUri(RoutingContext routingContext, String id) {
        return uriHelper.createVidmUriBuilder(routingContext)
            .withPath("/usergroup/provisioning/states/")
            .append(id)
            .build();
    }

    public abstract ProvisioningStateLastErrorTO toMedia(ProvisioningStateLastError provisioningStateLastError);

    /**
     * Reuses the mapping configuration of toMedia in reverse.
     */
    @InheritInverseConfiguration
    public abstract ProvisioningStateLastError fromMedia(ProvisioningStateLastErrorTO media);
}
