/*
 * A request/response body for a directory sync profile: it pairs a sync schedule with a collection
 * of user and group identities and serializes them as JSON under the media type declared below.
 * Both parts start as empty instances, so a body built with the no-argument constructor never
 * holds null until a setter or the two-argument constructor passes one in.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.Objects;

@Schema(name = "LdapDirectorySyncProfileMedia", description = "Represents the Directory Sync Profile")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapDirectorySyncProfileMedia extends AbstractMediaType {

	public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.directory.sync.profile+json";

	private SyncSchedule syncSchedule = new SyncSchedule();

	@Valid
	private IdentityCollection identityInfo = new IdentityCollection();
	
	public LdapDirectorySyncProfileMedia() { }

	/**
	 * Stores whatever it is given; passing null replaces the default empty instances with null.
	 */
	public LdapDirectorySyncProfileMedia(@JsonProperty("identityInfo") IdentityCollection identityInfo,
			@JsonProperty("syncSchedule") SyncSchedule syncSchedule) {
		this.syncSchedule = syncSchedule;
		this.identityInfo = identityInfo;
	}

	@Schema(description = "Sync Schedule of the Sync Profile")
	public SyncSchedule getSyncSchedule() {
		return syncSchedule;
	}

	@Schema(description = "A collection of user and group identities")
	public IdentityCollection getIdentityInfo() {
		return identityInfo;
	}

	public void setSyncSchedule(SyncSchedule syncSchedule) {
		this.syncSchedule = syncSchedule;
	}

	public void setIdentityInfo(IdentityCollection identityInfo) {
		this.identityInfo = identityInfo;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// getClass rather than instanceof means a subclass instance is never equal to an instance
		// of this class.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		LdapDirectorySyncProfileMedia that = (LdapDirectorySyncProfileMedia) o;
		return Objects.equals(syncSchedule, that.syncSchedule) && Objects.equals(identityInfo, that.identityInfo);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), syncSchedule, identityInfo);
	}
}
