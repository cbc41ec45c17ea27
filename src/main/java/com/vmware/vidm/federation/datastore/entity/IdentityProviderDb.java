/*
 * Maps one identity provider to a row of fed_IdentityProvider, with JPA reading and writing every
 * value through the getters because @Id sits on a getter. Simple values get their own columns.
 * Directory ids, auth types, network ids, the SAML, OIDC and embedded profiles, label, JIT domain
 * settings and validity date are kept in a nested Configuration, which ConfigurationConverter
 * writes as one JSON column; their getters are @Transient and only forward to it. Certificate
 * chains and metadata each have their own JSON converter. The key comes from the assigned-sequence
 * generator, and the status row is a separate entity that owns the one-to-one link.
 */
package com.vmware.vidm.federation.datastore.entity;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.persistence.exceptions.PersistenceException;
import com.vmware.vidm.federation.datastore.converter.JpaJsonConverter;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProviderMetadata;
import com.vmware.vidm.federation.datastore.model.IdentityProviderStatus;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;
import com.vmware.vidm.federation.datastore.model.IdpEmbeddedProfile;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.datastore.model.IdpSamlProfile;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.datastore.model.ProvisionedType;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Converter;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * The assigned-sequence generator keeps a legacyIdpId that is already set and otherwise takes a
 * value from fed_IdentityProvider_legacyId_seq. An increment_size of 51 lets Hibernate hand out
 * ids in blocks instead of querying the sequence for every insert, so it has to agree with the
 * increment of the database sequence.
 */
@Entity
@Table(name = "fed_IdentityProvider")
@GenericGenerator(
        name = "assigned-sequence",
        strategy = "com.vmware.vidm.federation.datastore.entity.AssignedSequenceStyleGenerator",
        parameters = {
                @Parameter(name = "sequence_name", value = "fed_IdentityProvider_legacyId_seq"),
                @Parameter(name = "increment_size", value = "51")
        })
public class IdentityProviderDb extends VersionedDb<IdentityProvider> implements IdentityProvider {

    private String tenantId;
    private UUID idpId;
    private String idpName;
    private IdpType idpType;
    private boolean isJitEnabled;
    private boolean disabled=false;
    // Backs the primary key column "id". Set it before persisting to keep a migrated id, or leave
    // it null to get a sequence value.
    private Integer legacyIdpId;
    private ProvisionedType provisionedType;
    // Starts as an empty Configuration so the forwarding getters and setters work on a new entity
    // before any value is set.
    private Configuration configuration = new Configuration();
    private String[] certificateChains;
    // The transient keyword only excludes this field from Java serialization. Because access goes
    // through properties, its mapping comes from the @OneToOne on getIdentityProviderStatus.
    private transient IdentityProviderStatusDb identityProviderStatusDb;
    private List<IdentityProviderMetadata> metadata;

    // Written on insert and left out of updates. Status rows join on this column, so changing it
    // would orphan them.
    @Override
    @Column(updatable = false)
    public UUID getIdpId() {
        return this.idpId;
    }

    public void setIdpId(UUID idpId) {
        this.idpId = idpId;
    }

    @Override
    public String getTenantId() {
        return this.tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }


    public String getIdpName() {
        return this.idpName;
    }

    public void setIdpName(String idpName) {
        this.idpName = idpName;
    }

    public IdpType getIdpType() {
        return this.idpType;
    }

    public void setIdpType(IdpType idpType) {
        this.idpType = idpType;
    }

    public boolean getJitEnabled() {
        return this.isJitEnabled;
    }

    @Override
    public void setJitEnabled(boolean jitEnabled) {
        this.isJitEnabled = jitEnabled;
    }

    // Like the other @Transient configuration getters, this value is stored inside the
    // configuration JSON column rather than in a column of its own.
    @Transient
    public String getJitDefaultDomain() {
        return this.configuration.jitDefaultDomain;
    }

    public void setJitDefaultDomain(String jitDefaultDomain) {
        this.configuration.jitDefaultDomain = jitDefaultDomain;
    }

    @Transient
    public boolean isJitDynamicUserAttrsEnabled() {
        return this.configuration.jitDynamicUserAttrsEnabled;
    }

    public void setJitDynamicUserAttrsEnabled(boolean jitDynamicUserAttrsEnabled) {
        this.configuration.jitDynamicUserAttrsEnabled = jitDynamicUserAttrsEnabled;
    }

    @Transient
    public List<UUID> getDirectoryIds() {
        return this.configuration.directoryIds;
    }

    @Override
    public void setDirectoryIds(List<UUID> directoryIds) {
        this.configuration.directoryIds = directoryIds;
    }

    @Transient
    public List<IdpAuthType> getIdpAuthTypes() {
        return this.configuration.idpAuthTypes;
    }

    public void setIdpAuthTypes(@Nullable List<IdpAuthType> idpAuthTypes) {
        this.configuration.idpAuthTypes = idpAuthTypes;
    }

    @Transient
    public List<UUID> getOrgNetworkIds() {
        return this.configuration.orgNetworkIds;
    }

    public void setOrgNetworkIds(List<UUID> orgNetworkIds) {
        this.configuration.orgNetworkIds = orgNetworkIds;
    }

    public boolean getDisabled() {
        return this.disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    @Transient
    public IdpSamlProfile getIdpSamlProfile() {
        return this.configuration.idpSamlProfile;
    }

    public void setIdpSamlProfile(IdpSamlProfile idpSamlProfile) {
        this.configuration.idpSamlProfile = idpSamlProfile;
    }

    @Transient
    public IdpEmbeddedProfile getIdpEmbeddedProfile() {
        return this.configuration.idpEmbeddedProfile;
    }

    public void setIdpEmbeddedProfile(IdpEmbeddedProfile idpEmbeddedProfile) {
        this.configuration.idpEmbeddedProfile = idpEmbeddedProfile;
    }

    // The primary key is this Integer and not idpId. The UUID is only a separate, non-updatable
    // column.
    @Id
    @Column(name = "id", updatable = false)
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "assigned-sequence")
    public Integer getLegacyIdpId() {
        return legacyIdpId;
    }

    public void setLegacyIdpId(Integer legacyIdpId) {
        this.legacyIdpId = legacyIdpId;
    }

    @Override
    @Transient
    public IdpOidcProfile getIdpOidcProfile() {
        return this.configuration.idpOidcProfile;
    }

    public void setIdpOidcProfile(IdpOidcProfile idpOidcProfile) {
        this.configuration.idpOidcProfile = idpOidcProfile;
    }

    public ProvisionedType getProvisionedType() {
        // A null provisionedType reads as MANUAL. Since persistence reads through this getter, an
        // entity inserted without a type is stored as MANUAL.
        return (this.provisionedType == null) ? ProvisionedType.MANUAL : this.provisionedType;
    }

    @Transient
    public String getLabel() {
        return this.configuration.label;
    }

    public void setLabel(String label) {
        this.configuration.label = label;
    }

    public void setProvisionedType(ProvisionedType provisionedType) {
        this.provisionedType = provisionedType;
    }

    // Stored as a JSON array string by CertificateChainsJsonConverter, which drops blank entries
    // on write.
    @Convert(converter = CertificateChainsJsonConverter.class)
    public String[] getCertificateChains() {
        return this.certificateChains;
    }

    public void setCertificateChains(String[] certificateChains) {
        this.certificateChains = certificateChains;
    }

    @Transient
    public LocalDateTime getValidUntilDate() {
        return this.configuration.validUntilDate;
    }

    public void setValidUntilDate(LocalDateTime validUntilDate) {
        this.configuration.validUntilDate = validUntilDate;
    }

    // mappedBy puts the foreign key on the status side, so this side writes no column. With
    // cascade ALL, persisting, merging or removing the provider does the same to the status that
    // is set here. The status is loaded lazily.
    @Override
    @OneToOne(mappedBy = "identityProvider", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    public IdentityProviderStatusDb getIdentityProviderStatus() {
        return identityProviderStatusDb;
    }


    public void setIdentityProviderStatus(IdentityProviderStatus identityProviderStatus) {
        // Only IdentityProviderStatusDb instances are accepted: any other implementation throws
        // ClassCastException, while null is stored as null.
        identityProviderStatusDb = (IdentityProviderStatusDb) identityProviderStatus;
    }

    // The single persisted property behind all @Transient configuration accessors. It is
    // package-private, so only code in this package can swap the whole object.
    @Convert(converter = ConfigurationConverter.class)
    Configuration getConfiguration() {
        return this.configuration;
    }

    void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * The metadata list is declared with the {@link IdentityProviderMetadata} interface type, so Jackson
     * deserialization goes through {@link IdentityProviderMetadataDeserializer}, which reads every element
     * as {@link IdentityProviderMetadataDb}.
     */
    @Convert(converter = IdentityProviderMetadataConverter.class)
    @JsonDeserialize(using = IdentityProviderMetadataDeserializer.class)
    public List<IdentityProviderMetadata> getMetadata() {
        // A null list is replaced by an immutable empty list and kept in the field, so callers
        // never get null, but adding to that list throws UnsupportedOperationException; call
        // setMetadata with a mutable list instead.
        if (metadata == null) {
            metadata = Collections.emptyList();
        }
        return metadata;
    }

    public void setMetadata(List<IdentityProviderMetadata> metadata) {
        this.metadata = metadata;
    }

    // Short JSON keys keep the stored column compact. Field visibility lets Jackson use the
    // private fields without accessors, and stored keys not declared here are skipped instead of
    // failing the read.
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Configuration {
        @JsonProperty("dl")
        private List<UUID> directoryIds;

        @JsonProperty("itp")
        private List<IdpAuthType> idpAuthTypes;

        @JsonProperty("onl")
        private List<UUID> orgNetworkIds;

        @JsonProperty("isp")
        private IdpSamlProfile idpSamlProfile;

        @JsonProperty("iop")
        private IdpOidcProfile idpOidcProfile;

        @JsonProperty("iep")
        private IdpEmbeddedProfile idpEmbeddedProfile;

        @JsonProperty("lbl")
        private String label;

        @JsonProperty("jdd")
        private String jitDefaultDomain;

        /**
         * A primitive, so JSON without "jdae" decodes as false.
         */
        @JsonProperty("jdae")
        private boolean jitDynamicUserAttrsEnabled;

        @JsonProperty("vud")
        private LocalDateTime validUntilDate;
    }

    // Also named explicitly on getConfiguration, so the mapping does not depend on autoApply.
    @Converter(autoApply = true)
    private static class ConfigurationConverter implements AttributeConverter<Configuration, String> {

        @Override
        public String convertToDatabaseColumn(Configuration configuration) {
            try {
                // A null configuration becomes a NULL column. Any runtime failure in Json.encode
                // is wrapped in PersistenceException.
                return Optional.ofNullable(configuration)
                        .map(Json::encode)
                        .orElse(null);
            } catch (RuntimeException e) {
                throw new PersistenceException("Failed to serialize configuration to json string", e);
            }
        }

        @Override
        public Configuration convertToEntityAttribute(String json) {
            try {
                // Null, empty or whitespace-only text gives a null Configuration rather than a
                // decode error. Decode failures are wrapped the same way as on write.
                return Optional.ofNullable(json)
                        .filter(StringUtils::isNotBlank)
                        .map(value -> Json.decodeValue(value, Configuration.class))
                        .orElse(null);
            } catch (RuntimeException e) {
                throw new PersistenceException("Failed to deserialize json to configuration", e);
            }
        }
    }

    @Converter(autoApply = true)
    @VisibleForTesting
    static class CertificateChainsJsonConverter implements AttributeConverter<String[], String> {

        @Override
        public String convertToDatabaseColumn(String[] certificatesOpt) {
            return Optional.ofNullable(certificatesOpt
                    ).map(certificates -> Arrays.stream(certificates)
                    .filter(StringUtils::isNotBlank)
                    .collect(JsonArray::new, JsonArray::add, JsonArray::addAll).toString())
                    .orElse(null);
        }

        @Override
        public String[] convertToEntityAttribute(String encodedCertificatesJson) {
            return Optional.ofNullable(encodedCertificatesJson)
                    .map(JsonArray::new)
                    .map(jsonArray -> jsonArray.stream()
                            .map(Object::toString)
                            .toArray(String[]::new))
                    .orElse(null);
        }
    }

    @Converter(autoApply = true)
    static class IdentityProviderMetadataConverter extends JpaJsonConverter<List<IdentityProviderMetadataDb>> {
        public IdentityProviderMetadataConverter() {
            // The anonymous TypeReference subclass keeps the element type, which erasure would
            // otherwise lose, so elements are read as IdentityProviderMetadataDb.
            super(new TypeReference<List<IdentityProviderMetadataDb>>() {
            });
        }
    }



    /**
     * Reads a JSON array of metadata explicitly element by element as {@link IdentityProviderMetadataDb},
     * so the interface-typed metadata list is filled with entity instances.
     * Anything other than an array yields an empty list.
     */
    static class IdentityProviderMetadataDeserializer extends JsonDeserializer<List<IdentityProviderMetadataDb>> {

        /**
         * A single static mapper shared by all calls. It is separate from the mapper that drives
         * the outer parse, so that mapper's settings do not apply to the elements.
         */
        static final ObjectMapper mapper = new ObjectMapper();
        @Override
        public List<IdentityProviderMetadataDb> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            List<IdentityProviderMetadataDb> objectList = new ArrayList<>();
            // Anything other than an array start yields an empty list.
            if (p.isExpectedStartArrayToken()) {
                // Each nextToken lands on an element's start. readValue then consumes the whole
                // element, so the next call reaches the following element or END_ARRAY:
                // [{...},{...}] gives two entries and [] gives none.
                while (p.nextToken() != JsonToken.END_ARRAY) {
                    IdentityProviderMetadataDb object = mapper.readValue(p, IdentityProviderMetadataDb.class);
                    objectList.add(object);
                }
            }
            return objectList;
        }
    }
}
