/*
 * SCIM resource for an attribute alias, adding name, scimExpression and standard to the common
 * fields inherited from the SDK's BaseScimResource. The Schema annotation gives the schema id
 * under which these attributes are described. Unknown JSON properties are dropped on reading, so a
 * response that carries extra attributes still parses.
 */
package com.vmware.vidm.usergroup.provisioning.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.unboundid.scim2.common.BaseScimResource;
import com.unboundid.scim2.common.annotations.Attribute;
import com.unboundid.scim2.common.annotations.Schema;
import com.unboundid.scim2.common.types.AttributeDefinition;

/**
 * An attribute alias as provisioned to a target system over SCIM: its name, the SCIM attribute it
 * stands for, and whether it is built in. The alias id travels as the externalId.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(id = "urn:ietf:params:scim:schemas:core:2.0:AttributeAlias", name = "AttributeAlias", description = "Attribute Alias")
public class AttributeAliasResource extends BaseScimResource {

    /**
     * This is the only required attribute. isCaseExact false lets comparisons such as filters
     * ignore case. Uniqueness NONE means two aliases of one name are not rejected on that account.
     */
    @Attribute(description = "The name of the attribute alias",
            isRequired = true,
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_WRITE,
            returned = AttributeDefinition.Returned.DEFAULT,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String name;

    @Attribute(description = "The fully qualified SCIM attribute the alias stands for",
            isCaseExact = false,
            mutability = AttributeDefinition.Mutability.READ_WRITE,
            returned = AttributeDefinition.Returned.DEFAULT,
            uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String scimExpression;

    /**
     * A Boolean rather than a boolean, so an absent value stays null instead of reading as false.
     */
    @Attribute(description = "Whether the attribute alias is built in",
            mutability = AttributeDefinition.Mutability.READ_WRITE,
            returned = AttributeDefinition.Returned.DEFAULT)
    private Boolean standard;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScimExpression() {
        return scimExpression;
    }

    public void setScimExpression(String scimExpression) {
        this.scimExpression = scimExpression;
    }

    public Boolean getStandard() {
        return standard;
    }

    public void setStandard(Boolean standard) {
        this.standard = standard;
    }
}
