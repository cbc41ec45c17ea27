/*
 * A request body that names the single directory configuration whose migration status should be
 * retried. The id must be present: the getter's @NotNull makes bean validation reject a body
 * without it. The with-method lets a caller build and fill the object in one expression.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;
import java.util.UUID;

@Schema(name = "RetryMigratingStatusRequestMedia", description = "Represents the list of directory configuration ids and domain")
@JsonIgnoreProperties(ignoreUnknown = true)
public class RetryMigratingStatusRequestMedia extends AbstractMediaType {

	public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.retry.migrating.status.request+json";

	/**
	 * Returned as the violation message as written, since the text has no braces for the validator
	 * to resolve.
	 */
	private static final String DIRECTORY_CONFIGURATION_ID_REQUIRED_MESSAGE = "directory.configuration.id.required";
	private UUID directoryConfigurationId;

	@Schema(description = "The directory configuration id",example = "f4d49163-1cb3-4a8b-b966-3528c7470972", requiredMode = Schema.RequiredMode.REQUIRED)
	@NotNull(message = DIRECTORY_CONFIGURATION_ID_REQUIRED_MESSAGE)
	public UUID getDirectoryConfigurationId() {
		return directoryConfigurationId;
	}

	public void setDirectoryConfigurationId(UUID directoryConfigurationId) {
		this.directoryConfigurationId = directoryConfigurationId;
	}

	/**
	 * Calls the setter and returns this for chaining.
	 */
	public RetryMigratingStatusRequestMedia withDirectoryConfigurationId(UUID directoryConfigurationId) {
		setDirectoryConfigurationId(directoryConfigurationId);
		return this;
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
		RetryMigratingStatusRequestMedia that = (RetryMigratingStatusRequestMedia) o;
		// Equality depends on the id plus whatever AbstractMediaType compares.
		return Objects.equals(directoryConfigurationId, that.directoryConfigurationId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), directoryConfigurationId);
	}

}
