/*
 * A request body that sets one retention period for the directories of one identity provider. Both
 * properties carry @NotNull constraints on their getters, so bean validation rejects a body
 * missing either, and the period is also checked by @ValidDayPeriod. The period travels as text in
 * ISO-8601 form, so "P7D" reads as a Period of seven days.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.usergroup.validation.ValidDayPeriod;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.time.Period;
import java.util.Objects;
import java.util.UUID;

@Schema(name = "RetentionPeriodBulkUpdateRequestMedia", description = "Represents the list of directory configuration ids and retention period for update")
@JsonIgnoreProperties(ignoreUnknown = true)
public class RetentionPeriodBulkUpdateRequestMedia extends AbstractMediaType {

	public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.retention.period.bulk.update.request+json";

	/**
	 * Used as the constraint message as written; with no braces around it, bean validation returns
	 * this key text instead of looking it up.
	 */
	private static final String IDENTITY_PROVIDER_ID_REQUIRED_MESSAGE = "identity.provider.id.required";
	private static final String RETENTION_PERIOD_REQUIRED_MESSAGE = "retention.period.required";

	private UUID identityProviderId;

	private Period retentionPeriod;

	@Schema(description = "The identity provider id", requiredMode = Schema.RequiredMode.REQUIRED)
	@NotNull(message = IDENTITY_PROVIDER_ID_REQUIRED_MESSAGE)
	public UUID getIdentityProviderId() {
		return identityProviderId;
	}

	public void setIdentityProviderId(UUID identityProviderId) {
		this.identityProviderId = identityProviderId;
	}

	/**
	 * Period.equals compares years, months and days separately, so P1M and P30D are different
	 * values here even though they can span the same time.
	 */
	@Schema(type = "string", description = "The total number of days that data will be retained after the directory is created", example = "P7D", requiredMode = Schema.RequiredMode.REQUIRED)
	@NotNull(message = RETENTION_PERIOD_REQUIRED_MESSAGE)
	@ValidDayPeriod
	@JsonFormat(shape = JsonFormat.Shape.STRING)
	public Period getRetentionPeriod() {
		return retentionPeriod;
	}

	public void setRetentionPeriod(Period retentionPeriod) {
		this.retentionPeriod = retentionPeriod;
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
		RetentionPeriodBulkUpdateRequestMedia that = (RetentionPeriodBulkUpdateRequestMedia) o;
		// Equality covers both fields plus whatever AbstractMediaType compares.
		return Objects.equals(identityProviderId, that.identityProviderId)
				&& Objects.equals(retentionPeriod, that.retentionPeriod);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), identityProviderId, retentionPeriod);
	}

}
