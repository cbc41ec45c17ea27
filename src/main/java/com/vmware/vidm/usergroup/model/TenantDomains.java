package com.vmware.vidm.usergroup.model;

import com.vmware.vidm.usergroup.model.business.Domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The domain names of one tenant. The list is mutable, so domains of further directories of the
 * same tenant can be appended to it.
 */
public class TenantDomains implements com.vmware.vidm.accesscontrol.model.TenantDomains {

    private String tenantId;
    private List<String> domains;

    public TenantDomains() {
        this.domains = new ArrayList<>();
    }

    /**
     * Takes the names of the given domains; a null collection gives an empty list.
     */
    public TenantDomains(String tenantId, Collection<Domain> domains) {
        this.tenantId = tenantId;
        this.domains = domains == null ? new ArrayList<>()
                : domains.stream().map(Domain::getName).collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public List<String> getDomains() {
        return domains;
    }

    @Override
    public void setDomains(List<String> domains) {
        this.domains = domains;
    }

    @Override
    public String toString() {
        return "TenantDomains{tenantId='" + tenantId + "', domains=" + domains + "}";
    }
}
