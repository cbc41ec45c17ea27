/*
 * SCIM resource for a directory: name, type, dynamic-domain flag and domain names on top of the
 * fields of BaseScimResource. Each field is filled through its own setter. The type is the one
 * field that changes form on the way in: setType stores the constant's name as a string, and
 * getType returns that string. Unknown JSON properties are ignored on reading.
 */
package com.vmware.vidm.usergroup.provisioning.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.unboundid.scim2.common.BaseScimResource;
import com.unboundid.scim2.common.annotations.Attribute;
import com.unboundid.scim2.common.annotations.Schema;
import com.unboundid.scim2.common.types.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.DirectoryType;

import java.util.Set;

/**
 * A directory as provisioned to a target system over SCIM. The directory id travels as the
 * externalId; the type is sent as the name of its constant.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(id = "urn:ietf:params:scim:schemas:core:2.0:Directory", name = "Directory", description = "Directory")
public class DirectoryScimResource extends BaseScimResource {

    @Attribute(description = "The name of the directory",
            isRequired = true,
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_WRITE,
            returned = AttributeDefinition.Returned.DEFAULT,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String name;

    /**
     * Kept as a String while the setter takes a DirectoryType, so what is sent is the declared
     * constant name, and renaming a constant changes the value sent.
     */
    @Attribute(description = "The type of the directory",
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_WRITE,
            returned = AttributeDefinition.Returned.DEFAULT,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String type;

    /**
     * A Boolean so an absent flag stays null rather than false.
     */
    @Attribute(description = "Whether domains are added to the directory as users of new domains arrive",
            mutability = AttributeDefinition.Mutability.READ_WRITE,
            returned = AttributeDefinition.Returned.DEFAULT)
    private Boolean dynamicDomainSupported;

    /**
     * multiValueClass gives the SCIM SDK the element type of this multi-valued attribute, which
     * the Set type does not carry at runtime. As a Set it collapses repeated names into one, but
     * case variants stay distinct because String equality is case-sensitive.
     */
    @Attribute(description = "The domain names of the directory",
            isCaseExact = false,
            multiValueClass = String.class,
            mutability = AttributeDefinition.Mutability.READ_WRITE,
            returned = AttributeDefinition.Returned.DEFAULT,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private Set<String> domains;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    /**
     * A null type leaves the attribute unset.
     */
    public void setType(DirectoryType type) {
        // name() yields the exact declared constant name, whatever the enum's toString returns.
        this.type = type == null ? null : type.name();
    }

    public Boolean getDynamicDomainSupported() {
        return dynamicDomainSupported;
    }

    public void setDynamicDomainSupported(Boolean dynamicDomainSupported) {
        this.dynamicDomainSupported = dynamicDomainSupported;
    }

    public Set<String> getDomains() {
        return domains;
    }

    public void setDomains(Set<String> domains) {
        this.domains = domains;
    }
}
