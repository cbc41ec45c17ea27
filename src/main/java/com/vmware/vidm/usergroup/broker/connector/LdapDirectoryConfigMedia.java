/*
 * Describes a tenant's full LDAP directory configuration as a JSON body. On top of the patch
 * fields it inherits, it adds a broker directory id, a bind password that must not be blank, and a
 * domain-changed flag. Every with method sets one value through its setter and returns this same
 * object. Those that override the parent's narrow the return type, so a chain of calls keeps this
 * type and can still reach withBrokerDirectoryId or withBindDnPassword. Unknown JSON properties
 * are skipped on reading rather than causing an error.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

import jakarta.validation.constraints.NotBlank;

import java.util.UUID;

@Schema(name = "LdapDirectoryConfigMedia", description = "Represents the directory configuration for a tenant")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapDirectoryConfigMedia extends LdapDirectoryConfigPatchMedia{
	
	/**
	 * Identifier for the media-type.
	 */
	public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig+json";
	/**
	 * Id of the associated SCIM directory as the schema documents it; no validation constraint is
	 * declared, so it may stay null.
	 */
	private UUID brokerDirectoryId;
	/**
	 * Stored in this class's own field; the overridden getter and setter below read and write only
	 * this field.
	 */
	private String bindDnPassword;
	/**
	 * Boxed Boolean, so null (not supplied) stays distinct from an explicit false.
	 */
	private Boolean isDomainChanged;
	
	@Schema(
			description = "The unique identifier of the associated SCIM directory", 
			example = "cb7acbfb-8202-4621-ad51-ade0ad49e2d1")
	public UUID getBrokerDirectoryId() {
		return brokerDirectoryId;
	}
	public void setBrokerDirectoryId(UUID brokerDirectoryId) {
		this.brokerDirectoryId = brokerDirectoryId;
	}
	
	/**
	 * The override lets this full form demand the password. When bean validation runs, a null,
	 * empty or whitespace-only value fails with the given message key, and the schema marks the
	 * field required.
	 */
	@Override
    @Schema(description = "Identifies the bind distinguished name password", example = "sample_password", requiredMode = RequiredMode.REQUIRED)
	@NotBlank(message = "ldapdirectoryconfig.bind.dn.password.required")
	public String getBindDnPassword() {
		return bindDnPassword;
	}
	
	@Override
	public void setBindDnPassword(String bindDnPassword) {
		this.bindDnPassword = bindDnPassword;
	}

	/**
	 * With the usual getter naming, the JSON property derived from this getter is isDomainChanged.
	 */
	public Boolean getIsDomainChanged() {
		return isDomainChanged;
	}

	/**
	 * Unlike the plain setters above, it returns this, so it can sit in a chain of with calls.
	 */
	public LdapDirectoryConfigMedia setIsDomainChanged(Boolean isDomainChanged) {
		this.isDomainChanged = isDomainChanged;
		return this;
	}
	
	@Override
	public LdapDirectoryConfigMedia withId(UUID id) {
		this.setId(id);
		return this;
	}
	
	@Override
	public LdapDirectoryConfigMedia withName(String name) {
		this.setName(name);
		return this;
	}

	/**
	 * Declared only here, so in a chain it must follow calls that return this type.
	 */
	public LdapDirectoryConfigMedia withBrokerDirectoryId(UUID brokerDirectoryId) {
		this.setBrokerDirectoryId(brokerDirectoryId);
		return this;
	}


	@Override
	public LdapDirectoryConfigMedia withDomainControllerHost(String host) {
		this.setDomainControllerHost(host);
		return this;
	}

	@Override
	public LdapDirectoryConfigMedia withDomainControllerPort(Integer port) {
		this.setDomainControllerPort(port);
		return this;
	}

	@Override
	public LdapDirectoryConfigMedia withDomainControllerSecondaryHost(String secondHost) {
		this.setDomainControllerSecondaryHost(secondHost);
		return this;
	}

	@Override
	public LdapDirectoryConfigMedia withDomainControllerSecondaryPort(Integer secondPort) {
		this.setDomainControllerSecondaryPort(secondPort);
		return this;
	}

	@Override
	public LdapDirectoryConfigMedia withType(String type) {
		this.setType(type);
		return this;
	}

	@Override
	public LdapDirectoryConfigMedia withCertificate(LdapCertificate certificate) {
		this.setCertificate(certificate);
		return this;
	}
	
	@Override
	public LdapDirectoryConfigMedia withBindDn(String bindDn) {
		this.setBindDn(bindDn);
		return this;
	}
	
	/**
	 * Goes through the overridden setter, so the value lands in this class's field and is checked
	 * by the NotBlank rule on validation.
	 */
	public LdapDirectoryConfigMedia withBindDnPassword(String bindDnPassword) {
		this.setBindDnPassword(bindDnPassword);
		return this;
	}

	@Override
	public LdapDirectoryConfigMedia withBaseDn(String baseDn) {
		this.setBaseDn(baseDn);
		return this;
	}

	@Override
	public LdapDirectoryConfigMedia withDirectorySearchAttribute(String directorySearchAttribute) {
		this.setDirectorySearchAttribute(directorySearchAttribute);
		return this;
	}
	
	@Override
	public LdapDirectoryConfigMedia withCommunicationMode(String communicationMode) {
		this.setCommunicationMode(communicationMode);
		return this;
	}
	
	@Override
	public LdapDirectoryConfigMedia withGroupsFilterQuery(String groupsFilterQuery) {
		this.setGroupsFilterQuery(groupsFilterQuery);
		return this;
	} 

	@Override
	public LdapDirectoryConfigMedia withUsersFilterQuery(String usersFilterQuery) {
		this.setUsersFilterQuery(usersFilterQuery);
		return this;
	} 
	
	@Override
	public LdapDirectoryConfigMedia withObjectUuidAttribute(String objectUuidAttribute) {
		this.setObjectUuidAttribute(objectUuidAttribute);
		return this;
	} 

	@Override
	public LdapDirectoryConfigMedia withBindUserFilterQuery(String bindUserFilterQuery) {
		this.setBindUserFilterQuery(bindUserFilterQuery);
		return this;
	} 


	@Override
	public LdapDirectoryConfigMedia withOpenLdapConfigurations(OpenLdapConfigurations openLdapConfigurations) {
		this.setOpenLdapConfigurations(openLdapConfigurations);
		return this;
	}

	@Override
	public LdapDirectoryConfigMedia withSyncProfileConfig(LdapDirectorySyncProfileMedia syncProfileConfig) {
		this.setSyncProfileConfig(syncProfileConfig);
		return this;
	}

	@Override
	public LdapDirectoryConfigMedia withSecondaryServerCertificate(LdapCertificate secondaryServerCertificate) {
		this.setSecondaryServerCertificate(secondaryServerCertificate);
		return this;
	}

	@Override
	public LdapDirectoryConfigMedia withUseForAuthentication(boolean useForAuthentication) {
		this.setUseForAuthentication(useForAuthentication);
		return this;
	}

}
