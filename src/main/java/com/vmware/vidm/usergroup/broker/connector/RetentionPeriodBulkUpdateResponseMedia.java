/*
 * A response body for a bulk retention-period update: it echoes the identity provider and the
 * retention period and lists the directory configuration ids the update applied to. The period is
 * written as ISO-8601 text such as P7D. It declares no validation constraints, so any field may be
 * null when serialized.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Period;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

@Schema(name = "RetentionPeriodBulkUpdateResponseMedia", description = "Represents the bulk response for updating retention period of directories configuration.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class RetentionPeriodBulkUpdateResponseMedia extends AbstractMediaType {

	public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.retention.period.bulk.update.response+json";

	private UUID identityProviderId;

	/**
	 * The setter stores the caller's list reference, so later changes to that list show through
	 * this object.
	 */
	private List<UUID> directoryConfigurationIds;

	private Period retentionPeriod;

	@Schema(description = "The list of directory configuration ids")
	public List<UUID> getDirectoryConfigurationIds() {
		return directoryConfigurationIds;
	}

	public void setDirectoryConfigurationIds(List<UUID> directoryConfigurationIds) {
		this.directoryConfigurationIds = directoryConfigurationIds;
	}

	/**
	 * Same string form as the request, so a value read from the request can be copied straight
	 * into this response.
	 */
	@Schema(type = "string", description = "The total number of days that data will be retained after the directory is created", example = "P7D")
	@JsonFormat(shape = JsonFormat.Shape.STRING)
	public Period getRetentionPeriod() {
		return retentionPeriod;
	}

	public void setRetentionPeriod(Period retentionPeriod) {
		this.retentionPeriod = retentionPeriod;
	}

	@Schema(description = "The Identity Provider Id", example = "9b7dab67-397e-4f42-a256-7c77aec91e3d")
	public UUID getIdentityProviderId() {
		return identityProviderId;
	}

	public void setIdentityProviderId(UUID identityProviderId) {
		this.identityProviderId = identityProviderId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		RetentionPeriodBulkUpdateResponseMedia that = (RetentionPeriodBulkUpdateResponseMedia) o;
		// List equality is order-sensitive: ids [a, b] and [b, a] make two responses unequal.
		// Listing identityProviderId last here and first in hashCode does not change the result.
		return Objects.equals(directoryConfigurationIds, that.directoryConfigurationIds)
				&& Objects.equals(retentionPeriod, that.retentionPeriod)
				&& Objects.equals(identityProviderId, that.identityProviderId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), identityProviderId, directoryConfigurationIds, retentionPeriod);
	}
}
