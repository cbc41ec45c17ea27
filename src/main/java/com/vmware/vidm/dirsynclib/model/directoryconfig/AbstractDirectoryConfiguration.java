/*
 * Forms the root of every directory configuration: a required config id and communication mode, an
 * optional secondary mode, and primary and secondary certificates. Subclasses supply controller
 * host and port, bind credentials, base DN and the user search attribute through the abstract
 * getters, so callers can read any configuration through this one type. Fluent with* methods set a
 * field and return this instance.
 */
package com.vmware.vidm.dirsynclib.model.directoryconfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.dirsynclib.model.DirectoryConfigurationSecureMode;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

/**
 * Unknown JSON properties are skipped during Jackson deserialization, so input carrying fields of
 * another configuration subtype does not fail to bind.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public abstract class AbstractDirectoryConfiguration {

    public static final String MSG_DIRECTORY_ID_REQUIRED = "dirsynclib.directory.config.directoryId.required";

    /**
     * Must be non-null to pass validation. No value is generated here, so the caller has to supply
     * the UUID.
     */
    @NotNull(message = MSG_DIRECTORY_ID_REQUIRED)
    protected UUID directoryConfigId;

    @NotNull(message = "dirsynclib.config.securemode.required")
    protected DirectoryConfigurationSecureMode communicationMode;

    /**
     * The secondary mode and both certificates carry no constraints, so each may stay null even
     * when a secondary host is configured in a subclass.
     */
    protected DirectoryConfigurationSecureMode secondaryCommunicationMode;

    protected String certificate;
    protected String secondaryCertificate;

    public UUID getDirectoryConfigId() {
        return directoryConfigId;
    }

    public void setDirectoryConfigId(UUID directoryConfigId) {
        this.directoryConfigId = directoryConfigId;
    }

    public DirectoryConfigurationSecureMode getCommunicationMode() {
        return communicationMode;
    }

    public void setCommunicationMode(DirectoryConfigurationSecureMode communicationMode) {
        this.communicationMode = communicationMode;
    }

    public DirectoryConfigurationSecureMode getSecondaryCommunicationMode() {
        return secondaryCommunicationMode;
    }

    public void setSecondaryCommunicationMode(DirectoryConfigurationSecureMode secondaryCommunicationMode) {
        this.secondaryCommunicationMode = secondaryCommunicationMode;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getSecondaryCertificate() {
        return secondaryCertificate;
    }

    public void setSecondaryCertificate(String secondaryCertificate) {
        this.secondaryCertificate = secondaryCertificate;
    }

    /**
     * These with* methods return the base type, so chaining them on a subclass loses access to its
     * own with* methods unless the result is cast.
     */
    public AbstractDirectoryConfiguration withDirectoryConfigId(final UUID directoryConfigId) {
        this.setDirectoryConfigId(directoryConfigId);
        return this;
    }

    public AbstractDirectoryConfiguration withCommunicationMode(final DirectoryConfigurationSecureMode communicationMode) {
        this.setCommunicationMode(communicationMode);
        return this;
    }

    public AbstractDirectoryConfiguration withCertificate(final String certificate) {
        this.setCertificate(certificate);
        return this;
    }

    public AbstractDirectoryConfiguration withSecondaryCommunicationMode(final DirectoryConfigurationSecureMode secondaryCommunicationMode) {
        this.setSecondaryCommunicationMode(secondaryCommunicationMode);
        return this;
    }

    public AbstractDirectoryConfiguration withSecondaryCertificate(final String secondaryCertificate) {
        this.setSecondaryCertificate(secondaryCertificate);
        return this;
    }

    /**
     * Subclasses that do not hold a fixed host and port return null from these four getters, so
     * callers must handle null.
     */
    public abstract String getDomainControllerHost();

    public abstract Integer getDomainControllerPort();

    public abstract String getDomainControllerSecondaryHost();

    public abstract Integer getDomainControllerSecondaryPort();

    public abstract String getBindAccount();

    public abstract String getBindAccountCredential();

    public abstract String getBaseDn();

    public abstract String getUserSearchAttribute();
}
