/*
 * Describes one user attribute definition: its identity and name, three flags, and the SCIM
 * attribute it maps onto, with an optional type filter and sub-attribute. Validation constraints
 * and schema text sit on the getters rather than the fields, so bean validation reads the values
 * through the getters. The five-argument constructor leaves the three SCIM fields null, so code
 * that builds an instance that way must fill them with the setters.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.FriendlyNameConstraint;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;
import com.vmware.vidm.usergroup.validation.SimpleAttributeName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

@Schema(description = "Represents an user attribute definition")
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserAttributeDefinitionMedia extends AbstractMediaType {
    private UUID id;
    private String name;
    private boolean required;
    private boolean multiValued;
    private boolean standard;
    private String scimAttributeName;
    private String scimTypeFilterValue;
    private String scimSubAttributeName;

    /**
     * Jackson needs this no-argument constructor to create an instance before it fills the fields
     * through the setters.
     */
    public UserAttributeDefinitionMedia()
    {
    }
    
    public UserAttributeDefinitionMedia(UUID id, String name, boolean required, boolean multiValued, boolean standard)
    {
        this.id = id;
        this.name = name;
        this.required = required;
        this.multiValued = multiValued;
        this.standard = standard;
    }

    @Schema(description = "Uniquely identifies the user attribute definition")
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * A name that fails the friendly-name rule or is longer than 128 characters is reported under
     * the message key attribute.alias.name.invalid.
     */
    @Schema(description = "Identifies the name of the user attribute definition")
    @FriendlyNameConstraint(max = 128, message = "attribute.alias.name.invalid")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Schema(description = "Identifies if the user attribute definition is required")
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * The schema shows this flag as read-only with a default of false, but setMultiValued still
     * accepts whatever value the JSON carries.
     */
    @Schema(description = "Identifies if the user attribute definition supports multiple values", defaultValue = "false", example = "true", accessMode = Schema.AccessMode.READ_ONLY)
    public boolean isMultiValued() {
        return multiValued;
    }

    public void setMultiValued(boolean multiValued) {
        this.multiValued = multiValued;
    }
    
    /**
     * Like multiValued, this flag is read-only only in the published schema, and the plain setter
     * below can still set it.
     */
    @Schema(description = "Identifies if the user attribute definitions that are built-in to the service. "
            + "Attribute definitions that are not standard can be deleted.", example = "false", defaultValue = "false", accessMode = Schema.AccessMode.READ_ONLY)
    public boolean isStandard() {
        return standard;
    }

    public void setStandard(boolean standard) {
        this.standard = standard;
    }

    /**
     * The required mark affects only the published schema; the only validation on this getter is
     * SimpleAttributeName.
     */
    @Schema(description = "Fully qualified SCIM attribute name", requiredMode = Schema.RequiredMode.REQUIRED, example = "urn:ietf:params:scim:schemas:core:2.0:User:emails")
    @SimpleAttributeName
    public String getScimAttributeName() {
        return scimAttributeName;
    }

    public void setScimAttributeName(String scimAttributeName) {
        this.scimAttributeName = scimAttributeName;
    }

    /**
     * Together with the sub-attribute name, this picks one entry of a complex multi-valued SCIM
     * attribute, and the schema says the first entry wins when several share the type. For
     * example, attribute emails with type work and sub-attribute value selects the value of the
     * first work email.
     */
    @Schema(description = "SCIM type attribute value to use as filter for complex multi-valued attributes. "
            + "If multiple values have the same type, first one will be used.", example = "work")
    @SafeSingleLineTextConstraint(max = 128, message = "attribute.alias.scim.type.invalid")
    public String getScimTypeFilterValue() {
        return scimTypeFilterValue;
    }

    public void setScimTypeFilterValue(String scimTypeFilterValue) {
        this.scimTypeFilterValue = scimTypeFilterValue;
    }

    /**
     * Shares the 128-character single-line limit of the type filter but reports failures under its
     * own message key.
     */
    @Schema(description = "SCIM sub-attribute name of a complex multi-valued attributes.", example = "value")
    @SafeSingleLineTextConstraint(max = 128, message = "attribute.alias.scim.sub.attribute.invalid")
    public String getScimSubAttributeName() {
        return scimSubAttributeName;
    }

    public void setScimSubAttributeName(String scimSubAttributeName) {
        this.scimSubAttributeName = scimSubAttributeName;
    }
}
