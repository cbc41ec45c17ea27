/*
 * Declares a SCIM user extension schema with a single value, the user's internal identifier. The
 * UnboundID SCIM 2 SDK reads the Schema and Attribute annotations to build its schema definition.
 */
package com.vmware.vidm.usergroup.scim2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.unboundid.scim2.common.annotations.Attribute;
import com.unboundid.scim2.common.annotations.Schema;
import com.unboundid.scim2.common.types.AttributeDefinition;

/**
 * SCIM user extension schema carrying Access service specific information.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(id = AccessServiceUserExtensionSchema.SCHEMA_URI_ACCESS_USER_EXTENSION,
        name = "AccessServiceUserExtensionSchema",
        description = "WS1 Broker User Extension Schema for Access Service")
public class AccessServiceUserExtensionSchema {

    /**
     * The same URN is the schema id in the class annotation, so changing it changes the key this
     * extension has in SCIM user payloads.
     */
    public static final String SCHEMA_URI_ACCESS_USER_EXTENSION = "urn:ietf:params:scim:schemas:extension:ws1b:services:access:2.0:User";

    /**
     * Read-only and returned only on request, so a SCIM response includes it only when the client
     * names this attribute.
     */
    @Attribute(description = "The rowId of the user in Access",
               isCaseExact = false,
               mutability = AttributeDefinition.Mutability.READ_ONLY,
               returned = AttributeDefinition.Returned.REQUEST,
               uniqueness = AttributeDefinition.Uniqueness.NONE)
    private String internalUserId;

    public String getInternalUserId() {
        return internalUserId;
    }

    /**
     * Returns this so the extension can be built and attached in one expression.
     */
    public AccessServiceUserExtensionSchema withInternalUserId(String internalUserId) {
        this.internalUserId = internalUserId;
        return this;
    }
}
