/*
 * Maps an attribute alias, owned by a tenant and tied to exactly one attribute definition, to a
 * database row through JPA annotations on its getters. The required flag and the two SCIM values
 * have no columns of their own; their accessors read and write the held Definition, which the
 * nested converter saves as JSON in a single column. The Definition must therefore be set before
 * those accessors are used, and changes to any of them reach the database only when that column is
 * written.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.Identifier;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.datastore.converters.JsonConverter;
import com.vmware.vidm.usergroup.datastore.utils.ObjectCopyUtil;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.model.business.Definition;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Converter;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Optional;
import java.util.UUID;

/**
 * Ids come from this table's own sequence, reserved 51 at a time starting at 101, so stored ids
 * can skip values.
 */
@Auditable
@Entity
@Table(name = "\"UGS_AttributeAlias\"")
@SequenceGenerator(
        name = "idgen",
        sequenceName = "\"UGS_AttributeAlias_internalId_seq\"",
        allocationSize = 51,
        initialValue = 101
)
public class AttributeAliasDb extends VersionedDb<AttributeAlias> implements AttributeAlias
{
    private Integer internalId;
    private UUID id;
    private String tenantId;
    private String name;
    private AttributeDefinitionDb attributeDefinition;
    /**
     * Starts non-null because the required and SCIM accessors below dereference it without a
     * check.
     */
    private Definition definition = new Definition();
    private boolean standard;

    /**
     * The primary key is generated on insert and never updated. Identifier tags it as a primary
     * key with global scope, while SuppressAudit keeps it out of audit output.
     */
    @Id
    @Column(updatable = false)
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    @Identifier(isPrimaryKey = true, unique = Identifier.Scope.GLOBAL)
    @SuppressAudit
    public Integer getInternalId()
    {
        return internalId;
    }

    public void setInternalId(Integer internalId)
    {
        this.internalId = internalId;
    }

    /**
     * This UUID has no generator, so it must be set before insert; it cannot be null and is never
     * changed by an update.
     */
    @Column(nullable = false, updatable = false)
    public UUID getId()
    {
        return id;
    }

    public void setId(UUID id)
    {
        this.id = id;
    }

    /**
     * The tenant is required and fixed at insert, like the alias id.
     */
    @Column(nullable = false, updatable = false)
    @SuppressAudit
    public String getTenantId()
    {
        return tenantId;
    }

    public void setTenantId(String tenantId)
    {
        this.tenantId = tenantId;
    }

    /**
     * The name has no column settings, so it takes the defaults and can be null and changed by
     * updates.
     */
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Required, and fixed at insert through the adInternalId join column.
     */
    @Override
    @ManyToOne(optional = false)
    @JoinColumn(name = "adInternalId", updatable = false)
    @SuppressAudit
    public AttributeDefinitionDb getAttributeDefinition()
    {
        return attributeDefinition;
    }

    public void setAttributeDefinition(AttributeDefinition attributeDefinition)
    {
        // Only AttributeDefinitionDb instances are accepted; any other AttributeDefinition fails
        // the cast.
        this.attributeDefinition = (AttributeDefinitionDb) attributeDefinition;
    }

    /**
     * Kept inside the JSON definition column.
     * @see #getDefinition()
     */
    @Transient
    @SuppressAudit
    public boolean isRequired()
    {
        return this.definition.getRequired();
    }

    /**
     * Writes into the definition, so the value is saved only as part of the JSON definition
     * column.
     */
    public void setRequired(boolean required)
    {
        this.definition.setRequired(required);
    }

    public boolean isStandard()
    {
        return standard;
    }

    /**
     * Unlike required, standard has a column of its own.
     */
    public void setStandard(boolean standard)
    {
        this.standard = standard;
    }

    @Transient
    @SuppressAudit
    public Optional<String> getScimSubAttributeName()
    {
        // Empty when the definition holds no sub-attribute name; the type filter value below works
        // the same way.
        return Optional.ofNullable(definition.getScimSubAttributeName());
    }

    public void setScimSubAttributeName(String scimSubAttributeName)
    {
        this.definition.setScimSubAttributeName(scimSubAttributeName);
    }

    @Transient
    @SuppressAudit
    public Optional<String> getScimTypeFilterValue()
    {
        return Optional.ofNullable(definition.getScimTypeFilterValue());
    }

    public void setScimTypeFilterValue(String scimTypeFilterValue)
    {
        this.definition.setScimTypeFilterValue(scimTypeFilterValue);
    }

    public AttributeAlias copy()
    {
        return ObjectCopyUtil.copyAttributeAlias(this);
    }

    /**
     * The setter is protected, so other classes change the definition only through the required
     * and SCIM setters, all of which write into this same object.
     */
    @Convert(converter = AttributeAliasDefinitionConverter.class)
    @SuppressAudit
    public Definition getDefinition()
    {
        return this.definition;
    }

    /**
     * Replacing the definition with null makes the required and SCIM accessors above throw
     * NullPointerException.
     */
    protected void setDefinition(Definition definition)
    {
        this.definition = definition;
    }

    /**
     * Widens the integer id to a Long, so 101 becomes 101L.
     */
    @Transient
    @SuppressAudit
    public Long getResourceInternalId()
    {
        // Valid only once internalId is assigned; unboxing a null id throws NullPointerException.
        return Long.valueOf(this.getInternalId());
    }
    
    /**
     * Stores the whole Definition, including required and the SCIM values, in a single column.
     */
    @Converter
    static class AttributeAliasDefinitionConverter extends JsonConverter<Definition> {

        public AttributeAliasDefinitionConverter() {
            // The anonymous TypeReference subclass keeps the full Definition type at runtime, so
            // JsonConverter can read stored JSON back into a Definition.
            super(new TypeReference<Definition>(){});
        }
    }


}
