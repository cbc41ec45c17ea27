/*
 * Extends the LDAP directory configuration body with the set of domain names of the associated
 * directory. The set is serialized under the "domains" property, and unknown properties are
 * ignored on read.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

/**
 * Directory configuration body that also carries the domain names of the associated broker
 * directory.
 */
@Schema(name = "LdapDirectoryConfigExtendedMedia", description = "Represents the directory configuration for a tenant with the domains of its directory")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapDirectoryConfigExtendedMedia extends LdapDirectoryConfigMedia {

	/**
	 * Identifier for the media-type.
	 */
	public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.ldapdirectoryconfig.extended+json";

	private Set<String> domains;

	@JsonProperty("domains")
	@Schema(description = "The domain names of the associated directory", example = "[\"example.com\"]")
	public Set<String> getDomains() {
		return domains;
	}

	public void setDomains(Set<String> domains) {
		this.domains = domains;
	}

	/**
	 * Fluent setter: it stores the given set itself through setDomains and returns this same
	 * instance, so calls can be chained.
	 */
	public LdapDirectoryConfigExtendedMedia withDomains(Set<String> domains) {
		setDomains(domains);
		return this;
	}
}
