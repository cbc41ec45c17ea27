/*
 * Carries a request to switch a directory's provisioning type, bound from JSON and checked by Bean
 * Validation before use. Getter-level constraints require a non-blank target type and an identity
 * provider, and the retention period has its own day-period check. @Valid cascades into the JIT
 * groups, into each directory configuration in the list and into the identity provider. The with*
 * methods delegate to the setters and return this for chaining. equals and hashCode cover all
 * seven fields plus superclass state, so two requests match only when every one of these matches.
 */
package com.vmware.vidm.usergroup.broker;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.EnumConstraint;
import com.vmware.vidm.usergroup.validation.ValidDayPeriod;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.Period;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Unknown JSON properties are dropped during deserialization instead of failing the whole request,
 * so clients may send extra fields.
 */
@Schema(name = "BrokerDirectorySwitchProvisioningRequestMedia",
    description = "Represents request details for switching provisioning type")
@JsonIgnoreProperties(ignoreUnknown = true)
public class BrokerDirectorySwitchProvisioningRequestMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.broker.directory.switch.provisioning.request+json";

    private String targetProvisioningType;
    private UUID brokerDirectoryId;
    /**
     * Defaults to FALSE when the property is absent from the JSON; an explicit JSON null or
     * setPreview(null) still stores null, because no null-skipping rule is set on this property,
     * so readers must allow for null.
     */
    private Boolean preview = Boolean.FALSE;
    private Period retentionPeriod;
    /**
     * Cascades validation into the JIT groups object only when it is present; a null value passes.
     */
    @Valid
    private JitPreProvisioningGroups jitPreProvisioningGroups;
    private List<@Valid BrokerDirectoriesConfiguration> directoriesConfiguration;
    @Valid
    private BrokerIdentityProvider identityProvider;

    @Schema(description = "The target provisioning type of the directory",
            allowableValues = {"LDAP", "JIT"},
            example = "LDAP")
    @NotBlank(message = "target.provisioning.type.required")
    @EnumConstraint(enumClass = TargetProvisioningType.class, message = "target.provisioning.type.invalid")
    public String getTargetProvisioningType() {
        return targetProvisioningType;
    }

    public void setTargetProvisioningType(String targetProvisioningType) {
        this.targetProvisioningType = targetProvisioningType;
    }

    @Schema(description = "The unique identifier of the associated SCIM directory", example = "cb7acbfb-8202-4621-ad51-ade0ad49e2d1")
    public UUID getBrokerDirectoryId() {
        return brokerDirectoryId;
    }

    public void setBrokerDirectoryId(UUID brokerDirectoryId) {
        this.brokerDirectoryId = brokerDirectoryId;
    }

    @Schema(description = "If preview is true the switch provisioning process will not be started, only validation of ldap directory configuration will be performed. If there is an error, for example domain mismatch return warning message in the response. If preview is false then start switch provisioning process. Applicable for LDAP provisioning type",
            example = "false")
    public Boolean getPreview() {
        return preview;
    }

    public void setPreview(Boolean preview) {
        this.preview = preview;
    }

    /**
     * Nulls.SKIP makes a JSON null leave the field untouched, so it stays null as it has no
     * initializer, instead of calling the setter; the STRING shape writes the period as ISO-8601
     * text, for example Period.ofDays(7) becomes P7D.
     */
    @JsonSetter(nulls = Nulls.SKIP)
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    @Schema(type = "string",
            description = "Retention period if applicable. Defines how many days will have to " +
                          "migrate users and groups after switching provisioning. When the period " +
                          "expires, the users and group that are not migrated will be deleted. " +
                          " Minimum period is 7 days. Maximum period is 30 days." +
                          "Format spec: https://en.wikipedia.org/wiki/ISO_8601#Durations. " +
                          "Java doc: https://docs.oracle.com/javase/8/docs/api/java/time/Period.html",
            example = "P7D")
    @ValidDayPeriod
    public Period getRetentionPeriod() {
        return retentionPeriod;
    }

    public void setRetentionPeriod(Period retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    public JitPreProvisioningGroups getJitPreProvisioningGroups() {
        return jitPreProvisioningGroups;
    }

    public void setJitPreProvisioningGroups(JitPreProvisioningGroups jitPreProvisioningGroups) {
        this.jitPreProvisioningGroups = jitPreProvisioningGroups;
    }

    public List<BrokerDirectoriesConfiguration> getDirectoriesConfiguration() {
        return directoriesConfiguration;
    }

    public void setDirectoriesConfiguration(List<BrokerDirectoriesConfiguration> directoriesConfiguration) {
        this.directoriesConfiguration = directoriesConfiguration;
    }

    @NotNull(message = "required.identity.provider")
    public BrokerIdentityProvider getIdentityProvider() {
        return identityProvider;
    }

    public void setIdentityProvider(BrokerIdentityProvider identityProvider) {
        this.identityProvider = identityProvider;
    }

    public BrokerDirectorySwitchProvisioningRequestMedia withTargetProvisioningType(String targetProvisioningType) {
        setTargetProvisioningType(targetProvisioningType);
        return this;
    }

    public BrokerDirectorySwitchProvisioningRequestMedia withBrokerDirectoryId(UUID brokerDirectoryId) {
        setBrokerDirectoryId(brokerDirectoryId);
        return this;
    }

    public BrokerDirectorySwitchProvisioningRequestMedia withPreview(Boolean preview) {
        setPreview(preview);
        return this;
    }

    public BrokerDirectorySwitchProvisioningRequestMedia withRetentionPeriod(Period retentionPeriod) {
        setRetentionPeriod(retentionPeriod);
        return this;
    }

    public BrokerDirectorySwitchProvisioningRequestMedia withJitPreProvisioningGroups(JitPreProvisioningGroups jitPreProvisioningGroups) {
        setJitPreProvisioningGroups(jitPreProvisioningGroups);
        return this;
    }

    public BrokerDirectorySwitchProvisioningRequestMedia withBrokerDirectoriesConfiguration(List<BrokerDirectoriesConfiguration> directoriesConfiguration) {
        setDirectoriesConfiguration(directoriesConfiguration);
        return this;
    }

    public BrokerDirectorySwitchProvisioningRequestMedia withBrokerIdentityProvider(BrokerIdentityProvider identityProvider) {
        setIdentityProvider(identityProvider);
        return this;
    }

    /**
     * Compares with getClass rather than instanceof, so an instance of a subclass never equals an
     * instance of this class, keeping the relation symmetric.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Checks the superclass first so any state it holds takes part in equality before the
        // fields below are compared.
        if (!super.equals(o)) return false;
        BrokerDirectorySwitchProvisioningRequestMedia that = (BrokerDirectorySwitchProvisioningRequestMedia) o;
        return Objects.equals(targetProvisioningType, that.targetProvisioningType) && Objects.equals(brokerDirectoryId, that.brokerDirectoryId) && Objects.equals(preview, that.preview) && Objects.equals(retentionPeriod, that.retentionPeriod) && Objects.equals(jitPreProvisioningGroups, that.jitPreProvisioningGroups) && Objects.equals(identityProvider, that.identityProvider) && Objects.equals(directoriesConfiguration, that.directoriesConfiguration);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields as equals plus the superclass hash, so objects that are
        // equal always get equal hash codes; the differing field order does not affect this.
        return Objects.hash(super.hashCode(), targetProvisioningType, brokerDirectoryId, preview, retentionPeriod, jitPreProvisioningGroups, directoriesConfiguration, identityProvider);
    }
}
