/*
 * Persists one tenant's attribute definition for a resource type in UGS_AttributeDefinition,
 * extending VersionedDb and implementing AttributeDefinition. Plain properties map to their own
 * columns. The multi-valued flag, the SCIM sub-attribute mapping and the extended flag are
 * @Transient on the entity and delegate to a nested configuration object. The nested converter
 * stores that object whole as JSON in one column, so every delegating accessor depends on
 * configuration being non-null. Annotations on the getters give the entity property access.
 */
package com.vmware.vidm.usergroup.datastore.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.Identifier;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.datastore.converters.JsonConverter;
import com.vmware.vidm.usergroup.model.ResourceType;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;

import jakarta.annotation.Nullable;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Converter;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

@Auditable
@Entity
@Table(name = "\"UGS_AttributeDefinition\"")
@SequenceGenerator(
        name = "idgen",
        sequenceName = "\"UGS_AttributeDefinition_internalId_seq\"",
        allocationSize = 51,
        initialValue = 101
)
@ParametersAreNonnullByDefault
public class AttributeDefinitionDb extends VersionedDb<AttributeDefinition> implements AttributeDefinition
{
    private Integer internalId;
    private String tenantId;
    private ResourceType resourceType;
    private String scimAttributeName;

    /**
     * Several properties persisted as JSON in a single "configuration" column.
     */
    private AttributeDefinitionConfiguration configuration = new AttributeDefinitionConfiguration();

    /**
     * No-argument constructor needed by JPA. The field initializer has already created a
     * configuration with both flags false and an empty sub-attribute mapping.
     */
    public AttributeDefinitionDb()
    {
    }

    /**
     * Calls this() first so construction follows the same path as the no-argument form.
     * resourceType is insert-only, so it must be set here or through its setter before the first
     * persist.
     */
    public AttributeDefinitionDb(ResourceType resourceType)
    {
        this();
        this.resourceType = resourceType;
    }

    /**
     * Keys come from the idgen sequence declared on this class, which names its own database
     * sequence rather than the async task one.
     */
    @Override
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

    @Override
    @Column(updatable = false)
    public String getTenantId()
    {
        return tenantId;
    }

    @Override
    public void setTenantId(String tenantId)
    {
        this.tenantId = tenantId;
    }

    @Override
    @Column(name = "scimAttrName")
    public String getScimAttributeName()
    {
        return scimAttributeName;
    }

    public void setScimAttributeName(String scimAttributeName)
    {
        this.scimAttributeName = scimAttributeName;
    }

    @Enumerated(EnumType.STRING)
    @Column(updatable = false)
    public ResourceType getResourceType()
    {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType)
    {
        this.resourceType = resourceType;
    }

    @Transient
    public boolean isMultiValued()
    {
        return configuration.isMultiValued();
    }

    public void setMultiValued(boolean multiValued)
    {
        configuration.setMultiValued(multiValued);
    }

    /**
     * Reads through configuration and wraps the result read-only. A null mapping, which the setter
     * accepts, comes back as an empty map. The wrapper is a view, not a copy, so later changes to
     * the stored map show through.
     */
    @Override
    @Transient
    public Map<String, String> getScimSubAttributeMapping()
    {
        return Collections.unmodifiableMap(
                Optional.ofNullable(configuration.getScimSubAttributeMappings())
                        .orElse(Collections.emptyMap())
        );
    }

    /**
     * Keeps the caller's map itself, not a copy; null is allowed and is read back as an empty map.
     */
    public void setScimSubAttributeMapping(Map<String, String> subAttributeMap)
    {
        configuration.setScimSubAttributeMappings(subAttributeMap);
    }

    @Transient
    public boolean isExtended()
    {
        return configuration.isExtended();
    }

    public void setExtended(boolean extended)
    {
        configuration.setExtended(extended);
    }

    @Convert(converter = AttributeDefinitionConfigurationConverter.class)
    protected AttributeDefinitionConfiguration getConfiguration()
    {
        return configuration;
    }

    /**
     * Must not receive null, since every delegating accessor would then throw
     * NullPointerException.
     */
    protected void setConfiguration(AttributeDefinitionConfiguration configuration)
    {
        this.configuration = configuration;
    }

    @Override
    public String toString()
    {
        // Shows only the class name, id and tenant, so configuration contents stay out of the
        // text.
        return String.format("%s [id %s, tenantId %s]", this.getClass().getSimpleName(), internalId, tenantId);
    }

    /**
     * JSON shape of the configuration column, with keys multiValued, scimSubAttrMap and, by
     * Jackson's default bean naming, extended. Renaming a key stops it matching values already
     * stored.
     */
    static class AttributeDefinitionConfiguration
    {
        private boolean multiValued;

        private Map<String, String> scimSubAttributeMappings = new HashMap<>(); // maps sub attribute names between IdM and SCIM

        private boolean extended;

        @JsonProperty("multiValued")
        public boolean isMultiValued()
        {
            return multiValued;
        }

        public void setMultiValued(boolean multiValued)
        {
            this.multiValued = multiValued;
        }

        /**
         * Serialized under the key scimSubAttrMap. The value may be null, which the entity getter
         * treats as an empty map.
         */
        @JsonProperty("scimSubAttrMap")
        @Nullable
        public Map<String, String> getScimSubAttributeMappings()
        {
            return scimSubAttributeMappings;
        }

        public void setScimSubAttributeMappings(@Nullable Map<String, String> scimSubAttributeMappings)
        {
            this.scimSubAttributeMappings = scimSubAttributeMappings;
        }

        public boolean isExtended() {
            return extended;
        }

        public void setExtended(boolean extended) {
            this.extended = extended;
        }

        /**
         * Value equality over all three fields. The getClass check means a subclass instance never
         * equals a base instance.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            AttributeDefinitionConfiguration that = (AttributeDefinitionConfiguration) o;
            return multiValued == that.multiValued
                    && extended == that.extended
                    && Objects.equals(scimSubAttributeMappings, that.scimSubAttributeMappings);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields as equals, so equal configurations produce equal hash
            // codes.
            return Objects.hash(multiValued, extended, scimSubAttributeMappings);
        }
    }

    @Converter
    static class AttributeDefinitionConfigurationConverter extends JsonConverter<AttributeDefinitionConfiguration> {

        public AttributeDefinitionConfigurationConverter() {
            super(new TypeReference<AttributeDefinitionConfiguration>(){});
        }
    }
}
