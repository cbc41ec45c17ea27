package com.vmware.vidm.usergroup.model.business;

import com.vmware.vidm.usergroup.model.Identifiable;
import com.vmware.vidm.usergroup.model.Processable;
import com.vmware.vidm.usergroup.model.TenantEntity;
import com.vmware.vidm.usergroup.model.Versioned;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotBlank;

import java.util.Optional;

/**
 * <P>
 * Interface to present attribute alias entity.
 * </p>
 */
public interface AttributeAlias extends Identifiable<AttributeAlias>, Processable, TenantEntity<AttributeAlias>, Versioned<AttributeAlias> {

    /**
     * Get internal Id
     *
     * @return id
     */
    Integer getInternalId();

    /**
     * Get the name of the attribute alias
     *
     * @return name
     */
    @NotBlank(message = "attribute.alias.name.required")
    String getName();

    /**
     * Nothing is checked here. The NotBlank constraint sits on getName() and applies only when a
     * validator runs.
     */
    void setName(String name);

    /**
     * Get the associated base attribute definition for this alias
     *
     * @return the associated attribute definition
     */
    AttributeDefinition getAttributeDefinition();

    void setAttributeDefinition(@Nullable AttributeDefinition input);

    /**
     * Get whether this attribute is required
     *
     * @return required
     */
    boolean isRequired();

    void setRequired(boolean required);

    /**
     * Get whether this attribute is a standard attribute
     *
     * @return standard
     */
    boolean isStandard();

    void setStandard(boolean isStandard);

    /**
     * Get an optional SCIM sub-attribute name
     *
     * @return the optional SCIM sub-attribute name
     */
    Optional<String> getScimSubAttributeName();

    void setScimSubAttributeName(@Nullable String scimSubAttributeName);

    /**
     * Get an optional SCIM type filter value
     * For example, email.type[value eq "work"].value filters on email.type being "work".
     *
     * @return an optional SCIM type filter value
     */
    Optional<String> getScimTypeFilterValue();

    void setScimTypeFilterValue(@Nullable String scimTypeFilterValue);

    /**
     * @return a copy of this attribute alias
     */
    AttributeAlias copy();

    Definition getDefinition();

    /**
     * The default fluent methods delegate to the setters, so implementations only need to supply
     * the setters.
     */
    default AttributeAlias withName(String name) {
        setName(name);
        return this;
    }

    default AttributeAlias withAttributeDefinition(AttributeDefinition input) {
        setAttributeDefinition(input);
        return this;
    }

    default AttributeAlias withRequired(boolean required) {
        setRequired(required);
        return this;
    }

    default AttributeAlias withStandard(boolean isStandard) {
        setStandard(isStandard);
        return this;
    }

    default AttributeAlias withScimSubAttributeName(@Nullable String scimSubAttr) {
        setScimSubAttributeName(scimSubAttr);
        return this;
    }

    default AttributeAlias withScimTypeFilterValue(@Nullable String scimAttributeTypeFilterValue) {
        setScimTypeFilterValue(scimAttributeTypeFilterValue);
        return this;
    }

    /**
     * Copies the name, required flag, SCIM sub-attribute name and type filter value into this
     * alias, then returns this. The attribute definition and standard flag are left untouched. A
     * null argument throws IllegalArgumentException.
     */
    default AttributeAlias fill(AttributeAlias from) {
        if (from == null) {
            throw new IllegalArgumentException("AttributeAlias from not provided");
        }

        // An empty Optional on the source becomes null here. That clears the value on this alias
        // rather than keeping the old one.
        return withName(from.getName())
                .withRequired(from.isRequired())
                .withScimSubAttributeName(from.getScimSubAttributeName().orElse(null))
                .withScimTypeFilterValue(from.getScimTypeFilterValue().orElse(null));
    }
}
