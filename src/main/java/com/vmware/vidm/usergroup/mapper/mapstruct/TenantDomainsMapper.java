/*
 * Maps tenant domain records to domain media and wraps a list of them in a list media object. The
 * per-tenant conversion is left abstract for the implementing subclass, and the list and wrapper
 * methods here build on it.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.TenantDomainsListMedia;
import com.vmware.vidm.usergroup.TenantDomainsMedia;
import com.vmware.vidm.usergroup.model.TenantDomains;
import com.vmware.vidm.usergroup.resource.util.UriHelper;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@Mapper(unmappedTargetPolicy = ReportingPolicy.WARN)
public abstract class TenantDomainsMapper {
    @Autowired
    @Qualifier("uriHelperUsergroup")
    protected UriHelper uriHelper;

    public abstract TenantDomainsMedia toTenantDomainsMedia(TenantDomains tenantDomains);

    /**
     * A null input list yields an empty list rather than null, while null elements still map to
     * null entries.
     */
    public List<TenantDomainsMedia> toTenantDomainsMedia(List<TenantDomains> tenantDomainsList) {
        return Optional.ofNullable(tenantDomainsList)
                .map(theTenantDomains -> theTenantDomains.stream().map(this::toTenantDomainsMedia).collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    public TenantDomainsListMedia toTenantDomainsListMedia(List<TenantDomains> tenantDomainsList) {
        List<TenantDomainsMedia> tenantDomainsMediaList = toTenantDomainsMedia(tenantDomainsList);
        // The cast narrows what withItems returns back to TenantDomainsListMedia.
        return (TenantDomainsListMedia) new TenantDomainsListMedia().withItems(tenantDomainsMediaList);
    }
}
