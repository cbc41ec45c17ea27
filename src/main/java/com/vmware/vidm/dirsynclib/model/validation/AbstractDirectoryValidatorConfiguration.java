/*
 * Base type for every directory validation configuration. It stores the values common to all
 * kinds: directory config id, communication mode and certificate. It also declares abstract
 * getters for host, port, secondary host and port, bind account, credential and base DN, so a
 * validator can read any subclass through this one type. Each subclass decides whether it stores,
 * derives or returns null for those values. Jackson skips unknown JSON properties on this class
 * instead of failing deserialization.
 */
package com.vmware.vidm.dirsynclib.model.validation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.dirsynclib.model.DirectoryConfigurationSecureMode;
import com.vmware.vidm.validators.UUIDConstraint;

import jakarta.validation.constraints.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings("ALL")
public abstract class AbstractDirectoryValidatorConfiguration
{
    public static final String MSG_INVALID_TCP_PORT_NUMBERS = "dirsynclib.config.port.invalid";
    public static final String MSG_SECURE_MODE_REQUIRED = "dirsynclib.config.securemode.required";

    public static final String MSG_DIRECTORY_ID_INVALID = "dirsynclib.directory.config.directoryId.invalid";

    /**
     * The setter accepts any value; only the UUIDConstraint check during validation can report
     * MSG_DIRECTORY_ID_INVALID. Likewise, a null communicationMode is reported with
     * MSG_SECURE_MODE_REQUIRED only when a validator runs.
     */
    @UUIDConstraint( message = MSG_DIRECTORY_ID_INVALID )
    protected String directoryConfigId;

    /**
     * Communication mode
     */
    @NotNull( message = MSG_SECURE_MODE_REQUIRED )
    protected DirectoryConfigurationSecureMode communicationMode;
    /**
     * LDAPS certificate
     */
    protected String certificate;

    public DirectoryConfigurationSecureMode getCommunicationMode()
    {
        return communicationMode;
    }

    public void setCommunicationMode( DirectoryConfigurationSecureMode communicationMode )
    {
        this.communicationMode = communicationMode;
    }

    public String getCertificate()
    {
        return certificate;
    }

    public void setCertificate( String certificate )
    {
        this.certificate = certificate;
    }

    public String getDirectoryConfigId()
    {
        return directoryConfigId;
    }

    public void setDirectoryConfigId( String directoryConfigId )
    {
        this.directoryConfigId = directoryConfigId;
    }

    /**
     * Variants that locate servers by DNS return null from these four host and port getters, so
     * callers must handle null.
     */
    public abstract String getDomainControllerHost();

    public abstract Integer getDomainControllerPort();

    public abstract String getDomainControllerSecondaryHost();

    public abstract Integer getDomainControllerSecondaryPort();

    public abstract String getBindAccount();

    public abstract String getBindAccountCredential();

    public abstract String getBaseDn();

    /**
     * withSecureMode writes communicationMode. Under Jackson's default naming, the JSON property
     * follows the setter and is named communicationMode, not secureMode.
     */
    public AbstractDirectoryValidatorConfiguration withSecureMode(final DirectoryConfigurationSecureMode secureMode){
        setCommunicationMode( secureMode );

        return this;
    }
    public AbstractDirectoryValidatorConfiguration withCertificate(final String certificate){
        setCertificate( certificate );

        return this;
    }
}
