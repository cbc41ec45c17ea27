/*
 * Builds the SCIM Directory resource for an internal directory, copying its id, name, type,
 * dynamic-domain flag and domain names, and returns it in generic form.
 */
package com.vmware.vidm.usergroup.provisioning.mapper;

import com.unboundid.scim2.common.GenericScimResource;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.provisioning.types.DirectoryScimResource;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Component;

@Component
public class Scim20InternalDirectoryMapper {

    public static final String DIRECTORY_SCIM_RESOURCE_TYPE = "Directory";
    public static final String DIRECTORY_SCHEMA_URI = "urn:ietf:params:scim:schemas:core:2.0:Directory";

    public GenericScimResource convert(Directory directory) {
        DirectoryScimResource directoryScimResource = new DirectoryScimResource();
        // Needs a non-null id, because the id is converted to text without a check.
        directoryScimResource.setExternalId(directory.getId().toString());
        directoryScimResource.setName(directory.getName());
        directoryScimResource.setType(directory.getType());
        directoryScimResource.setDynamicDomainSupported(directory.isDynamicDomainSupported());

        Set<Domain> domains = directory.getDomains();
        // A null or empty domain set leaves the domains attribute unset; otherwise only the domain
        // names are sent, and equal names collapse into one entry in the set.
        if (!ObjectUtils.isEmpty(domains)) {
            directoryScimResource.setDomains(domains.stream().map(Domain::getName).collect(Collectors.toSet()));
        }

        return directoryScimResource.asGenericScimResource();
    }
}
