/*
 * Holds one LDAP directory configuration request body as a mutable bean that Jackson fills through
 * its setters and reads through its getters, skipping unknown JSON fields. Jakarta Bean Validation
 * reads the constraints placed on the getters, so the checks run only when a caller validates the
 * whole object, for example through a @Valid parameter, and never when a setter or with method is
 * called. The OpenAPI @Schema annotations only describe the API: a requiredMode or maxLength with
 * no matching constraint annotation is not enforced. The with methods route every change through
 * the setters, so a subclass that overrides a setter also changes what the matching with method
 * does.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.EnumConstraint;
import com.vmware.vidm.common.validations.FriendlyNameConstraint;
import com.vmware.vidm.usergroup.validation.ValidHostUrl;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.AccessMode;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.util.UUID;

/**
 * Partial directory configuration body. The full media inherits the constraints on these getters,
 * so they also apply when it is validated. Unknown JSON fields are dropped instead of failing
 * deserialization.
 */
@Schema(name = "LdapDirectoryConfigPatchMedia", description = "Represents the directory configuration patch request for a tenant")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapDirectoryConfigPatchMedia extends AbstractMediaType {
	
    /**
     * Identifier for the media-type.
     */
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfigpatch+json";
    /**
     * Shared by the schema maxLength and the FriendlyNameConstraint max, so both always state the
     * same 64-character limit.
     */
    private static final int LDAP_DIRECTORY_CONFIG_NAME_MAXIMUM_LENGTH = 64;
    /**
     * Every field except useForAuthentication starts as null and stays null until a setter or
     * Jackson sets it, so an omitted JSON property and an explicit JSON null end up as the same
     * value here.
     */
    private UUID id;
    private String name;
    private String domainControllerHost;
    private Integer domainControllerPort;
    private String domainControllerSecondaryHost;
    private Integer domainControllerSecondaryPort;
    private String type;
    private LdapCertificate certificate;
    private LdapCertificate secondaryServerCertificate;
    private String bindDn;
    private String baseDn;
    /**
     * Used by this class only; the full media overrides both accessors and stores its own value.
     */
    private String bindDnPassword;
    private String directorySearchAttribute;
    private String communicationMode;
    private String groupsFilterQuery;
    private String usersFilterQuery;
    private String objectUuidAttribute;
    private String bindUserFilterQuery;
    /**
     * A primitive with a true initializer, so a body that omits the field leaves it true and there
     * is no unset state.
     */
    private boolean useForAuthentication = true;
    private LdapDirectorySyncProfileMedia syncProfileConfig;
    private OpenLdapConfigurations openLdapConfigurations;
    private DirectorySwitchProvisioningResult provisioningResult;

    /**
     * AccessMode.READ_ONLY only shapes the generated API description; Jackson still binds an id
     * sent in a request body.
     */
    @JsonProperty("id")
    @Schema(
            description = "Uniquely identifies the LDAP directory configuration", 
            example = "5e895ddb-c2ae-414a-9db3-a2d693ee0db1",
            accessMode = AccessMode.READ_ONLY)
    public UUID getId() {
        // An id arrives in JSON as a string that must parse as a UUID, for example
        // 5e895ddb-c2ae-414a-9db3-a2d693ee0db1; Jackson rejects a malformed one during
        // deserialization, before any constraint in this class runs.
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * A blank name fails with ldapdirectoryconfig.name.required. A value failing
     * FriendlyNameConstraint, which is given max 64, reports ldapdirectoryconfig.name.invalid.
     */
    @Schema(
            description = "Identifies the name of the LDAP directory configuration with the tenant", 
            example = "example_ldap_dir_config_name",
            maxLength = LDAP_DIRECTORY_CONFIG_NAME_MAXIMUM_LENGTH,
            requiredMode = RequiredMode.REQUIRED)
    @NotBlank(message = "ldapdirectoryconfig.name.required")
    @FriendlyNameConstraint(
            max = LDAP_DIRECTORY_CONFIG_NAME_MAXIMUM_LENGTH,
            message = "ldapdirectoryconfig.name.invalid"
        )
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Stores the value exactly as given, without trimming, so leading or trailing spaces stay
        // part of the name that the constraints later check.
        this.name = name;
    }

    @Schema(
            description = "Identifies the Domain Controller host. LDAP is not a secure connection, its highly recommended to use LDAPS.", 
            maxLength = 256, 
            requiredMode = RequiredMode.REQUIRED)
    @ValidHostUrl
    public String getDomainControllerHost() {
        return domainControllerHost;
    }

    public void setDomainControllerHost(String domainControllerHost) {
        this.domainControllerHost = domainControllerHost;
    }

    /**
     * The secondary host and port are independent properties: nothing in this class requires one
     * when the other is set, so a secondary host with a null secondary port passes these checks.
     */
    @Schema(
            description = "Identifies the Domain Controller Secondary host. LDAP is not a secure connection, its highly recommended to use LDAPS.", 
            maxLength = 256)
    @ValidHostUrl
    public String getDomainControllerSecondaryHost() {
    	return domainControllerSecondaryHost;
    }
    
    public void setDomainControllerSecondaryHost(String domainControllerSecondaryHost) {
    	this.domainControllerSecondaryHost = domainControllerSecondaryHost;
    }

    @Schema(
            description = "Identifies the port of the single target directory's Domain Controller", 
            example = "636", 
            minimum = "1", 
            maximum = "65535", 
            requiredMode = RequiredMode.REQUIRED)
    @Min(value = 1, message = "ldapdirectoryconfig.domain.controller.port.under.minimum")
    @Max(value = 65535, message = "ldapdirectoryconfig.domain.controller.port.over.maximum")
    public Integer getDomainControllerPort() {
        return domainControllerPort;
    }

    public void setDomainControllerPort(Integer domainControllerPort) {
        this.domainControllerPort = domainControllerPort;
    }

    /**
     * Reuses the primary port's message keys, so a violation on this port is told apart only by
     * its property path, domainControllerSecondaryPort, and not by its message.
     */
    @Schema(
            description = "Identifies the secondary port of the single target directory's Domain Controller", 
            example = "636", 
            minimum = "1", 
            maximum = "65535")
    @Min(value = 1, message = "ldapdirectoryconfig.domain.controller.port.under.minimum")
    @Max(value = 65535, message = "ldapdirectoryconfig.domain.controller.port.over.maximum")
    public Integer getDomainControllerSecondaryPort() {
    	return domainControllerSecondaryPort;
    }
    
    public void setDomainControllerSecondaryPort(Integer domainControllerSecondaryPort) {
    	this.domainControllerSecondaryPort = domainControllerSecondaryPort;
    }
    
    /**
     * The check is case-sensitive against LdapDirectoryConfigType constant names, so
     * ACTIVE_DIRECTORY_LDAP passes and active_directory_ldap is rejected. Renaming a constant
     * changes the accepted input.
     */
    @Schema(
            description = "Identifies the Active Directory connection type", 
            implementation = LdapDirectoryConfigType.class, 
            example = "ACTIVE_DIRECTORY_LDAP",
            requiredMode = RequiredMode.REQUIRED)
    @NotBlank(message = "ldapdirectoryconfig.connection.type.required")
    @EnumConstraint(isCaseSensitive = true,
        enumClass = LdapDirectoryConfigType.class, 
        message = "ldapdirectoryconfig.connection.type.invalid")
    public String getType() {
        // A blank or whitespace-only type reports ldapdirectoryconfig.connection.type.required
        // through @NotBlank. A non-blank value must also exactly match a constant name to pass the
        // enum check.
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Schema(
            description = "A certificate encoded in PEM format and it's filename. It is an optional field for creating the LDAP directory config.")
    @Valid
    public LdapCertificate getCertificate() {
        return certificate;
    }

    public void setCertificate(LdapCertificate certificate) {
        this.certificate = certificate;
    }
    
    /**
     * Validated the same way as the primary certificate; null is skipped.
     */
    @Schema(
            description = "A certificate encoded in PEM format. It is an optional field for creating the LDAP directory config.")
    @Valid
    public LdapCertificate getSecondaryServerCertificate() {
    	return secondaryServerCertificate;
    }
    
    public void setSecondaryServerCertificate(LdapCertificate secondaryServerCertificate) {
    	this.secondaryServerCertificate = secondaryServerCertificate;
    }

    /**
     * No constraint covers the password, so null, empty or blank values all pass validation in
     * this class.
     */
    @Schema(
        description = "Identifies the bind distinguished name password", 
        example = "sample_password")
    public String getBindDnPassword() {
        return bindDnPassword;
    }

    public void setBindDnPassword(String bindDnPassword) {
        this.bindDnPassword = bindDnPassword;
    }
    
    /**
     * A whitespace-only bindDn fails with ldapdirectoryconfig.bind.dn.required. The value is not
     * parsed as a distinguished name, so any non-blank text passes.
     */
    @Schema(
            description = "Identifies the bind distinguished name", 
            example = "uid=admin,ou=system", 
            requiredMode = RequiredMode.REQUIRED)
    @NotBlank(message = "ldapdirectoryconfig.bind.dn.required")
    public String getBindDn() {
        return bindDn;
    }

    public void setBindDn(String bindDn) {
        this.bindDn = bindDn;
    }

    /**
     * Carries no constraint and no required mode, so baseDn may be null or blank and still pass
     * validation.
     */
    @Schema(
        description = "Identifies the base distinguished name", 
        example = "dc=example,dc=org")
    public String getBaseDn() {
        return baseDn;
    }

    public void setBaseDn(String baseDn) {
        this.baseDn = baseDn;
    }

    /**
     * Whitespace-only values fail, as for bindDn.
     */
    @Schema(
        description = "Identifies the name of the attribute that will be used to search for users in a directory", 
        example = "sAMAccountName", 
        requiredMode = RequiredMode.REQUIRED)
    @NotBlank(message = "ldapdirectoryconfig.directory.search.attribute.required")
    public String getDirectorySearchAttribute() {
		return directorySearchAttribute;
	}

	public void setDirectorySearchAttribute(String directorySearchAttribute) {
		this.directorySearchAttribute = directorySearchAttribute;
	}
	

    /**
     * The allowableValues list is written separately from the CommunicationMode check, so both
     * need changing together. The enum check is case-sensitive.
     */
    @Schema(
            description = "Communication mode to use with the ldap server",
            allowableValues = { "SSL", "UNSECURE" }, 
            example = "SSL")
    @EnumConstraint(isCaseSensitive = true,
        enumClass = CommunicationMode.class, 
        message = "ldapdirectoryconfig.communication.mode.invalid")
    public String getCommunicationMode() {
        return communicationMode;
    }

    public void setCommunicationMode(String communicationMode) {
        this.communicationMode = communicationMode;
    }
    
    /**
     * This property and the three after it are marked required only in the schema; with no
     * constraint annotation on any of them, a null or empty value passes validation in this class.
     */
    @Schema(
    	    description = "Custom filter query for groups in the schema", 
    	    example = "(objectClass=group)", 
    	    requiredMode = RequiredMode.REQUIRED)
    public String getGroupsFilterQuery() {
        return groupsFilterQuery;
    }

    public void setGroupsFilterQuery(String groupsFilterQuery) {
        this.groupsFilterQuery = groupsFilterQuery;
    }
    
    @Schema(
            description = "Custom filter query for Users in the schema", 
            example = "(objectClass=user)", 
            requiredMode = RequiredMode.REQUIRED)
    public String getUsersFilterQuery() {
    	return usersFilterQuery;
    }
    
    public void setUsersFilterQuery(String usersFilterQuery) {
    	this.usersFilterQuery = usersFilterQuery;
    }
    
    @Schema(
            description = "Name of the UUID attribute for user or group in the schema", 
            example = "entryUUID", 
            requiredMode = RequiredMode.REQUIRED)
    public String getObjectUuidAttribute() {
    	return objectUuidAttribute;
    }
    
    public void setObjectUuidAttribute(String objectUuidAttribute) {
    	this.objectUuidAttribute = objectUuidAttribute;
    }

    @Schema(
            description = "Custom filter query for bind user in the schema", 
            example = "(objectClass=user)", 
            requiredMode = RequiredMode.REQUIRED)
	public String getBindUserFilterQuery() {
		return bindUserFilterQuery;
	}

	public void setBindUserFilterQuery(String bindUserFilterQuery) {
		this.bindUserFilterQuery = bindUserFilterQuery;
	}

    @JsonProperty("useForAuthentication")
    @Schema(
            description = "Indicates whether this LDAP directory configuration will be used for user authentication."
                + "If yes, it will be linked to the vIDB's embedded IdP.",
            example = "true")
    public boolean getUseForAuthentication() {
        return useForAuthentication;
    }
	
	/**
	 * The parameter is a primitive boolean, so callers can set only true or false and never clear
	 * the flag to an unset state.
	 */
	public void setUseForAuthentication(boolean useForAuthentication) {
        this.useForAuthentication = useForAuthentication;
    }
	
	/**
	 * The annotation on this getter makes unknown fields inside the nested sync profile ignored as
	 * well.
	 */
	@JsonProperty("syncProfileConfig")
	@Schema(name = "syncProfileConfig",description = "Represents the Directory Sync Profile")
	@JsonIgnoreProperties(ignoreUnknown = true)
	public LdapDirectorySyncProfileMedia getSyncProfileConfig() {
		return syncProfileConfig;
	}

	public void setSyncProfileConfig(LdapDirectorySyncProfileMedia syncProfileConfig) {
		this.syncProfileConfig = syncProfileConfig;	
	}
	
	/**
	 * The description ties this object to the OPEN_LDAP type, but no annotation in this class
	 * links it to type, so null passes validation for every type value.
	 */
	@Schema(description = "OpenLDAP configurations, required when type = \"OPEN_LDAP\"")
	public OpenLdapConfigurations getOpenLdapConfigurations() {
		return openLdapConfigurations;
	}

	public void setOpenLdapConfigurations(OpenLdapConfigurations openLdapConfigurations) {
		this.openLdapConfigurations = openLdapConfigurations;
	}

	/**
	 * Carries no schema annotation, yet the getter still exposes it to Jackson serialization.
	 */
	public DirectorySwitchProvisioningResult getProvisioningResult() {
		return provisioningResult;
	}
	
	public void setProvisioningResult(DirectorySwitchProvisioningResult provisioningResult) {
		this.provisioningResult = provisioningResult;
	}

	/**
	 * Each with method sets the field through its setter and returns this for chaining. The full
	 * media overrides all of them except withDirectorySwitchProvisioningResult.
	 */
	public LdapDirectoryConfigPatchMedia withId(UUID id) {
		// Returns the same instance rather than a copy, so every call in a chain modifies one
		// shared object.
		this.setId(id);
		return this;
	}
	
	/**
	 * Stores the name without checking it; a value built here is checked against NotBlank and
	 * FriendlyNameConstraint only when the whole object is validated.
	 */
	public LdapDirectoryConfigPatchMedia withName(String name) {
		this.setName(name);
		return this;
	}
	
	public LdapDirectoryConfigPatchMedia withDomainControllerHost(String host) {
		this.setDomainControllerHost(host);
		return this;
	}

	/**
	 * withDomainControllerPort(0) stores 0 as it is; the range check of 1 to 65535 reports it only
	 * at validation time.
	 */
	public LdapDirectoryConfigPatchMedia withDomainControllerPort(Integer port) {
		this.setDomainControllerPort(port);
		return this;
	}

	public LdapDirectoryConfigPatchMedia withDomainControllerSecondaryHost(String secondHost) {
		this.setDomainControllerSecondaryHost(secondHost);
		return this;
	}

	public LdapDirectoryConfigPatchMedia withDomainControllerSecondaryPort(Integer secondPort) {
		this.setDomainControllerSecondaryPort(secondPort);
		return this;
	}

	public LdapDirectoryConfigPatchMedia withType(String type) {
		this.setType(type);
		return this;
	}
	
	/**
	 * Sets only the primary certificate; the secondary one has its own with method,
	 * withSecondaryServerCertificate.
	 */
	public LdapDirectoryConfigPatchMedia withCertificate(LdapCertificate certificate) {
		this.setCertificate(certificate);
		return this;
	}
	
	public LdapDirectoryConfigPatchMedia withBindDn(String bindDn) {
		this.setBindDn(bindDn);
		return this;
	}

	public LdapDirectoryConfigPatchMedia withBaseDn(String baseDn) {
		this.setBaseDn(baseDn);
		return this;
	}

	public LdapDirectoryConfigPatchMedia withDirectorySearchAttribute(String directorySearchAttribute) {
		this.setDirectorySearchAttribute(directorySearchAttribute);
		return this;
	}
	
	public LdapDirectoryConfigPatchMedia withCommunicationMode(String communicationMode) {
		this.setCommunicationMode(communicationMode);
		return this;
	}
	
	public LdapDirectoryConfigPatchMedia withGroupsFilterQuery(String groupsFilterQuery) {
		this.setGroupsFilterQuery(groupsFilterQuery);
		return this;
	} 

	public LdapDirectoryConfigPatchMedia withUsersFilterQuery(String usersFilterQuery) {
		this.setUsersFilterQuery(usersFilterQuery);
		return this;
	} 
	
	public LdapDirectoryConfigPatchMedia withObjectUuidAttribute(String objectUuidAttribute) {
		this.setObjectUuidAttribute(objectUuidAttribute);
		return this;
	} 

	public LdapDirectoryConfigPatchMedia withBindUserFilterQuery(String bindUserFilterQuery) {
		this.setBindUserFilterQuery(bindUserFilterQuery);
		return this;
	} 

	/**
	 * Passing null here clears any earlier OpenLDAP configuration, because the setter assigns the
	 * argument without a null check.
	 */
	public LdapDirectoryConfigPatchMedia withOpenLdapConfigurations(OpenLdapConfigurations openLdapConfigurations) {
		this.setOpenLdapConfigurations(openLdapConfigurations);
		return this;
	}
	
	public LdapDirectoryConfigPatchMedia withSyncProfileConfig(LdapDirectorySyncProfileMedia syncProfileConfig) {
		this.setSyncProfileConfig(syncProfileConfig);
		return this;
	}
	
	public LdapDirectoryConfigPatchMedia withSecondaryServerCertificate(LdapCertificate secondaryServerCertificate) {
		this.setSecondaryServerCertificate(secondaryServerCertificate);
		return this;
	}
	
	/**
	 * Takes a primitive, matching the field, so a chain cannot pass null for this flag.
	 */
	public LdapDirectoryConfigPatchMedia withUseForAuthentication(boolean useForAuthentication) {
        this.setUseForAuthentication(useForAuthentication);
        return this;
    }

	/**
	 * Not overridden in the full media, so on an LdapDirectoryConfigMedia this returns the patch
	 * type. Later calls to its own with methods then need a cast.
	 */
	public LdapDirectoryConfigPatchMedia withDirectorySwitchProvisioningResult(
			DirectorySwitchProvisioningResult provisioningResult) {
		// Unlike the other with methods, the name differs from the property: it sets
		// provisioningResult through setProvisioningResult.
		this.setProvisioningResult(provisioningResult);
		return this;
	} 
}
