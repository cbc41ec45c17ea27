/*
 * A response body that reports the migration status of one directory configuration after a retry.
 * The status is held as a String rather than an enum and is checked against
 * DirectoryConfigMigrationStatus by @EnumConstraint; the schema advertises COMPLETED, IN_PROGRESS
 * and ERROR. The id is marked required in the schema only, with no validation constraint on it.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.EnumConstraint;
import com.vmware.vidm.usergroup.broker.DirectoryConfigMigrationStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;
import java.util.UUID;

@Schema(name = "RetryMigratingStatusResponseMedia", description = "Represents the list of directory configuration ids and domain")
@JsonIgnoreProperties(ignoreUnknown = true)
public class RetryMigratingStatusResponseMedia extends AbstractMediaType {

	public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.retry.migrating.status.response+json";

	private UUID directoryConfigurationId;
	/**
	 * Kept as text, so a value outside the enum only fails when validation runs, not when the JSON
	 * is read.
	 */
	private String migrationStatus;

	@Schema(description = "The directory configuration id", example = "f4d49163-1cb3-4a8b-b966-3528c7470972", requiredMode = Schema.RequiredMode.REQUIRED)
	public UUID getDirectoryConfigurationId() {
		return directoryConfigurationId;
	}

	public void setDirectoryConfigurationId(UUID directoryConfigurationId) {
		this.directoryConfigurationId = directoryConfigurationId;
	}

	@Schema(description = "The status of directory config migration", allowableValues = { "COMPLETED",
			"IN_PROGRESS", "ERROR" }, example = "COMPLETED")
	@EnumConstraint(enumClass = DirectoryConfigMigrationStatus.class, message = "migration.status.invalid")
	public String getMigrationStatus() {
		return migrationStatus;
	}

	public void setMigrationStatus(String migrationStatus) {
		this.migrationStatus = migrationStatus;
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
		RetryMigratingStatusResponseMedia that = (RetryMigratingStatusResponseMedia) o;
		// String comparison is case-sensitive, so "completed" and "COMPLETED" make two responses
		// unequal.
		return Objects.equals(directoryConfigurationId, that.directoryConfigurationId)
				&& Objects.equals(migrationStatus, that.migrationStatus);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), directoryConfigurationId, migrationStatus);
	}
}
