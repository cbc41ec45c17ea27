/*
 * Maps a service's name, prefix, metadata template, built-in rule sets and service links to a JPA
 * entity exposed through the ServiceMetadata interface. The list properties are stored through
 * converters, while the full built-in rule sets live in memory only and their IDs are what is
 * stored. Setters take the interface types but keep each element as its Db class.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.db.converter.JpaMetadataElementConverter;
import com.vmware.vidm.accesscontrol.db.converter.JpaRuleSetIdsConverter;
import com.vmware.vidm.accesscontrol.db.converter.JpaServiceLinkConverter;
import com.vmware.vidm.accesscontrol.model.MetadataTemplateElement;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.accesscontrol.model.ServiceLink;
import com.vmware.vidm.accesscontrol.model.ServiceMetadata;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

@Entity(name = "ACS_ServiceMetadata")
@Nonnull
public class ServiceMetadataDb extends VersionedEntity implements ServiceMetadata {

    private UUID id;
    private String serviceName;
    private String servicePrefix;
    private List<MetadataTemplateElementDb> metadataTemplate;
    /**
     * This list is not stored; builtInRuleSetIds is the persisted form, and setting one list does
     * not change the other.
     */
    private List<RuleSet> builtInRuleSets;
    private List<UUID> builtInRuleSetIds;
    private List<ServiceLinkDb> serviceLinks;

    @Id
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServicePrefix() {
        return servicePrefix;
    }

    public void setServicePrefix(String servicePrefix) {
        this.servicePrefix = servicePrefix;
    }

    /**
     * Returns a new list on each call, so adding to the returned list leaves the entity unchanged.
     */
    @Convert(converter = JpaMetadataElementConverter.class)
    public List<MetadataTemplateElement> getMetadataTemplate() {
        return CollectionUtils.isEmpty(this.metadataTemplate) ?
                new ArrayList<>() :
                this.metadataTemplate.stream().map(i -> (MetadataTemplateElement) i).collect(Collectors.toList());
    }

    /**
     * Elements must be MetadataTemplateElementDb or the cast throws ClassCastException. Null and
     * empty both store an empty list, so setMetadataTemplate(null) followed by
     * getMetadataTemplate() gives [], not null.
     */
    public void setMetadataTemplate(List<MetadataTemplateElement> metadataTemplates) {
        this.metadataTemplate = CollectionUtils.isEmpty(metadataTemplates)
                ? new ArrayList<>()
                : metadataTemplates.stream().map(i -> (MetadataTemplateElementDb) i).collect(Collectors.toList());
    }

    @Nullable
    @Transient
    public List<RuleSet> getBuiltInRuleSets() {
        return this.builtInRuleSets;
    }

    public void setBuiltInRuleSets(@Nullable List<RuleSet> builtInRuleSets) {
        this.builtInRuleSets = builtInRuleSets;
    }

    @Nullable
    @Convert(converter = JpaRuleSetIdsConverter.class)
    public List<UUID> getBuiltInRuleSetIds() {
        return builtInRuleSetIds;
    }

    public void setBuiltInRuleSetIds(@Nullable List<UUID> builtInRuleSetIds) {
        this.builtInRuleSetIds = builtInRuleSetIds;
    }

    @Nullable
    @Convert(converter = JpaServiceLinkConverter.class)
    public List<ServiceLink> getServiceLinks() {
        // Unlike the template, null is kept: after setServiceLinks(null) this returns null.
        // Elements given to the setter must be ServiceLinkDb.
        return (this.serviceLinks == null ? null : this.serviceLinks.stream().map(i -> (ServiceLink) i).collect(Collectors.toList()));
    }

    public void setServiceLinks(@Nullable List<ServiceLink> serviceLinks) {
        this.serviceLinks = serviceLinks == null ? null : serviceLinks.stream()
                                                                      .map(i -> (ServiceLinkDb) i)
                                                                      .collect(Collectors.toList());
    }

    /**
     * Appends to the stored list, not to a copy. The null branch covers only a list that was never
     * set, because the setter turns null into an empty list.
     */
    public ServiceMetadata withMetadataTemplateElementAdded(MetadataTemplateElement metadataTemplateElement) {
        if (this.metadataTemplate == null) {
            setMetadataTemplate(new ArrayList<>());
        }
        this.metadataTemplate.add(((MetadataTemplateElementDb) metadataTemplateElement));
        return this;
    }
}
