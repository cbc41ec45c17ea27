/*
 * Outcome of one adapter call on a provisioning state. The constructor and every with-method are
 * private, so instances come only from the static factories. Each factory goes through
 * newAdapterResponse, which sets the state, status, audit data and a UTC timestamp.
 * successResponse then adds the nullable target id and, in its longer form, the service attributes
 * to read. errorResponse sets ERROR status and wraps the error, mapping an empty id Optional to
 * null. Callers can only read fields; nothing outside this class can change them after
 * construction.
 */
package com.vmware.vidm.usergroup.provisioning.model;

import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;

import jakarta.annotation.Nullable;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Response model for adapter implementations
 */
@ParametersAreNonnullByDefault
public class AdapterResponse {

	private ProvisioningState provisioningState;
	private AdapterStatus status;
	/**
	 * Starts empty, so success responses return an empty Optional rather than null.
	 */
	private Optional<PublishingError> publishingError = Optional.empty();
	/**
	 * Wall-clock UTC time without a zone, taken when the response is built.
	 */
	private LocalDateTime updateAttemptTime;
	private String resourceIdInTarget;
	/**
	 * Starts empty and is replaced only by the five-argument successResponse.
	 */
	private Optional<Map<String, String>> serviceAttributesToRead = Optional.empty();
	/**
	 * Default instance, always replaced by the factory argument in newAdapterResponse.
	 */
	private OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData = new OutboundProvisioningAdapterAuditData();

	private AdapterResponse() {
		// force using factories
	}

	/**
	 * The status is passed in, so callers choose among CREATED, UPDATED and the rest;
	 * resourceIdInTarget may be null.
	 */
	public static AdapterResponse successResponse(ProvisioningState provisioningState,
						 AdapterStatus adapterStatus, @Nullable String resourceIdInTarget, OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData
	) {
		return newAdapterResponse(provisioningState, adapterStatus, outboundProvisioningAdapterAuditData).withResourceIdInTarget(resourceIdInTarget);
	}

	/**
	 * Passing Optional.empty() here gives the same result as the four-argument overload.
	 */
	public static AdapterResponse successResponse(ProvisioningState provisioningState, AdapterStatus adapterStatus, @Nullable String resourceIdInTarget, Optional<Map<String, String>> optionalCustomAttributeMap, OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData
	) {
		return successResponse(provisioningState, adapterStatus, resourceIdInTarget, outboundProvisioningAdapterAuditData).withServiceAttributesToReadMap(optionalCustomAttributeMap);
	}

	public static AdapterResponse errorResponse(ProvisioningState provisioningState, PublishingError publishingError, Optional<String> resourceIdInTarget , OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData) {
		// The status is fixed to ERROR whatever the caller's intent; Optional.empty() for the id
		// stores null.
		return newAdapterResponse(provisioningState, AdapterStatus.ERROR, outboundProvisioningAdapterAuditData).withPublishingError(Optional.of(publishingError)).withResourceIdInTarget(resourceIdInTarget.orElse(null));
	}

	private static AdapterResponse newAdapterResponse(ProvisioningState provisioningState, AdapterStatus adapterStatus, OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData) {
		// Clock.systemUTC() makes the timestamp UTC regardless of the JVM's default time zone.
		return new AdapterResponse()
				.withProvisioningState(provisioningState)
				.withStatus(adapterStatus)
				.withUpdateAttemptTime(LocalDateTime.now(Clock.systemUTC()))
				.withOutboundProvisioningAdapterAuditData(outboundProvisioningAdapterAuditData);
	}

	public ProvisioningState getProvisioningState() {
		return provisioningState;
	}

	/**
	 * Derived from the stored state rather than kept separately, so it always matches that state.
	 */
	public ProvisioningResourceType getProvisioningResourceType() { return provisioningState.getResourceType(); }

	public AdapterStatus getStatus() {
		return status;
	}

	public Optional<PublishingError> getPublishingError() {
		return publishingError;
	}

	public LocalDateTime getUpdateAttemptTime() {
		return updateAttemptTime;
	}

	public Optional<Map<String, String>> getServiceAttributesToRead() {
		return serviceAttributesToRead;
	}

	public @Nullable String getResourceIdInTarget() {
		return resourceIdInTarget;
	}

	public OutboundProvisioningAdapterAuditData getOutboundProvisioningAdapterAuditData() { return outboundProvisioningAdapterAuditData; }

	/**
	 * Logs only the state's internal id and resource type, not the whole state; audit data and
	 * service attributes are left out.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("AdapterResponse{");
		sb.append("provisioningStateInternalId=").append(provisioningState.getInternalId());
		sb.append(", status=").append(status);
		sb.append(", publishingError=").append(publishingError);
		sb.append(", updateAttemptTime=").append(updateAttemptTime);
		sb.append(", resourceIdInTarget='").append(resourceIdInTarget).append('\'');
		sb.append(", provisioningResourceType=").append(provisioningState.getResourceType());
		sb.append('}');
		return sb.toString();
	}

	private AdapterResponse withOutboundProvisioningAdapterAuditData(OutboundProvisioningAdapterAuditData outboundProvisioningAdapterAuditData) {
		this.outboundProvisioningAdapterAuditData = outboundProvisioningAdapterAuditData;
		return this;
	}

	private AdapterResponse withProvisioningState(ProvisioningState provisioningState) {
		this.provisioningState = provisioningState;
		return this;
	}

	private AdapterResponse withStatus(AdapterStatus status) {
		this.status = status;
		return this;
	}

	private AdapterResponse withPublishingError(Optional<PublishingError> publishingError) {
		this.publishingError = publishingError;
		return this;
	}

	private AdapterResponse withUpdateAttemptTime(LocalDateTime updatedTime) {
		this.updateAttemptTime = updatedTime;
		return this;
	}
	private AdapterResponse withResourceIdInTarget(@Nullable String resourceIdInTarget) {
		this.resourceIdInTarget = resourceIdInTarget;
		return this;
	}

	private AdapterResponse withServiceAttributesToReadMap(Optional<Map<String, String>> optionalCustomAttributeMap) {
		serviceAttributesToRead = optionalCustomAttributeMap;
		return this;
	}
}
