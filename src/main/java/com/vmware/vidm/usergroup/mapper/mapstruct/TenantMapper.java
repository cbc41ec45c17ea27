/*
 * Turns tenant records into tenant life-cycle media and attaches a self link. The abstract field
 * mapping skips selfUri and links. toTenantLifeCycleMedia then fills selfUri from a URI built with
 * the injected UriHelper for the current request.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.TenantLifeCycleMedia;
import com.vmware.vidm.usergroup.model.TenantInfo;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.resource.util.UriHelper;

import io.vertx.ext.web.RoutingContext;

import java.net.URI;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@Mapper(uses = { EntityFactory.class, UtilMapper.class },
        unmappedTargetPolicy = ReportingPolicy.WARN)
public abstract class TenantMapper {
    @Autowired
    @Qualifier("uriHelperUsergroup")
    protected UriHelper uriHelper;

    // Starts from the request-specific base URI, sets the tenant life-cycle path, and then appends
    // tenantId followed by id.
    protected URI getUri(RoutingContext routingContext, String tenantId, String id) {
        return uriHelper.createVidmUriBuilder(routingContext)
                .withPath("/usergroup/tenantlifecycle").append(tenantId)
                .append(id)
                .build();
    }

    @Mappings({
            @Mapping(target = "selfUri", ignore = true),
            @Mapping(target = "links", ignore = true),
            @Mapping(target = "tenantId", source = "tenantId")})
    public abstract TenantLifeCycleMedia toTenantMedia(TenantInfo tenantTO);
    public TenantLifeCycleMedia toTenantLifeCycleMedia(TenantInfo tenantLifeCycleTO, RoutingContext routingContext,
                                                       String tenantId) {
        TenantLifeCycleMedia tenantLifeCycleMedia = toTenantMedia(tenantLifeCycleTO);
        // Only the path part of the built URI is stored. The last appended value is the record's
        // own tenant id, while the earlier one comes from the tenantId argument.
        return (TenantLifeCycleMedia) tenantLifeCycleMedia.withSelfUri(getUri(routingContext, tenantId, tenantLifeCycleTO.getTenantId()).getPath());
    }
}
