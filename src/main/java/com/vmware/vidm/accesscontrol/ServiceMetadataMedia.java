/*
 * Holds one service's registration metadata for access control: its name and short prefix, a
 * metadata version, a template of the actions, resources and condition keys it allows, its
 * built-in rule sets and links to its endpoints. It is a mutable bean populated through setters,
 * JSON or the chaining with* methods. equals and hashCode combine the AbstractMediaType state with
 * all seven fields. Built-in rule sets are RuleSetMedia objects, so their equality rules carry
 * over here.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(name = "ServiceMetadata",
        description = "Represents service registration metadata")
public class ServiceMetadataMedia extends AbstractMediaType {
   public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.accesscontrol.service.metadata+json";
   /**
    * Default for metadataVersion: a new instance, or one read from JSON with no version property,
    * keeps "1.0" until setMetadataVersion runs.
    */
   public static final String LATEST_METADATA_VERSION = "1.0";

   private UUID id;
   private String serviceName;
   private String metadataVersion = LATEST_METADATA_VERSION;
   private String servicePrefix;

   private List<MetadataTemplateElementTO> metadataTemplate;
   private List<RuleSetMedia> builtInRuleSets;

   /**
    * Starts as an empty, modifiable ArrayList, so withServiceLinkAdded can append straight away.
    */
   @JsonProperty("serviceLinks")
   private List<ServiceLinkTO> serviceLinks = new ArrayList<>();

   @Schema(description = "The version value for the metadata")
   @JsonProperty(value = "version")
   public String getMetadataVersion() {
      return metadataVersion;
   }

   public void setMetadataVersion(String version) {
      this.metadataVersion = version;
   }

   @Schema(example = "\"usergroup\"", description = "The service name")
   public String getServiceName() {
      return serviceName;
   }

   public void setServiceName(String serviceName) {
      this.serviceName = serviceName;
   }

   @Schema(example = "\"ug\"", description = "The service prefix")
   public String getServicePrefix() {
      return servicePrefix;
   }

   public void setServicePrefix(String servicePrefix) {
      this.servicePrefix = servicePrefix;
   }

   @Schema(description = "The list of actions, resources and condition keys allowed by this service")
   public List<MetadataTemplateElementTO> getMetadataTemplate() {
      return metadataTemplate;
   }

   public void setMetadataTemplate(List<MetadataTemplateElementTO> metadataTemplate) {
      this.metadataTemplate = metadataTemplate;
   }

   @Schema(description = "The list of built-in non-modifiable rules for this service")
   public List<RuleSetMedia> getBuiltInRuleSets() {
      return builtInRuleSets;
   }

   public void setBuiltInRuleSets(List<RuleSetMedia> builtInRuleSets) {
      this.builtInRuleSets = builtInRuleSets;
   }

   @Schema(description = "The list of endpoints for this service e.g. validation endpoint")
   public List<ServiceLinkTO> getServiceLinks() {
      return serviceLinks;
   }

   public void setServiceLinks(List<ServiceLinkTO> serviceLinks) {
      this.serviceLinks = serviceLinks;
   }

   /**
    * Kept out of JSON by Jackson but still part of equals and hashCode, so two instances with the
    * same JSON form and different ids are unequal.
    */
   @JsonIgnore
   public UUID getId() {
      return id;
   }

   public void setId(UUID id) {
      this.id = id;
   }

   public ServiceMetadataMedia withServiceName(String name) {
      setServiceName(name);
      return this;
   }

   public ServiceMetadataMedia withServicePrefix(String prefix) {
      setServicePrefix(prefix);
      return this;
   }

   public ServiceMetadataMedia withBuiltInRuleSets(List<RuleSetMedia> builtInRuleSets) {
      setBuiltInRuleSets(builtInRuleSets);
      return this;
   }

   public ServiceMetadataMedia withMetadataTemplate(List<MetadataTemplateElementTO> metadataTemplate) {
      setMetadataTemplate(metadataTemplate);
      return this;
   }

   /**
    * Appends to the current list, first replacing a null list with a new ArrayList. A list passed
    * to setServiceLinks must be modifiable, because add on an unmodifiable list throws
    * UnsupportedOperationException. For example, withServiceLinkAdded(a).withServiceLinkAdded(b)
    * on a new instance leaves the links as [a, b].
    */
   public ServiceMetadataMedia withServiceLinkAdded(ServiceLinkTO serviceLink) {
      if (getServiceLinks() == null) {
         setServiceLinks(new ArrayList<>());
      }
      getServiceLinks().add(serviceLink);
      return this;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }

      if (o == null || o.getClass() != this.getClass()) {
         return false;
      }

      ServiceMetadataMedia that = (ServiceMetadataMedia) o;

      // Lists compare in order, so the same links or rule sets in a different order make two
      // instances unequal.
      return new EqualsBuilder()
              .appendSuper(super.equals(o))
              .append(id, that.id)
              .append(serviceName, that.serviceName)
              .append(metadataVersion, that.metadataVersion)
              .append(servicePrefix, that.servicePrefix)
              .append(metadataTemplate, that.metadataTemplate)
              .append(builtInRuleSets, that.builtInRuleSets)
              .append(serviceLinks, that.serviceLinks)
              .isEquals();
   }

   @Override
   public int hashCode() {
      // Hashes the base hash and the same seven fields as equals, keeping equal instances at equal
      // hashes.
      return new HashCodeBuilder(17, 37)
              .appendSuper(super.hashCode())
              .append(id)
              .append(serviceName)
              .append(metadataVersion)
              .append(servicePrefix)
              .append(metadataTemplate)
              .append(builtInRuleSets)
              .append(serviceLinks)
              .toHashCode();
   }
}
