/*
 * Turns incoming bulk sync request media into domain sync operations, and turns domain sync
 * responses back into response media. A lookup table built in the constructor maps each concrete
 * request operation class to its converter, and the request-side convert dispatches every
 * operation through that table. HTTP methods and operation types are mapped in both directions:
 * POST to CREATE, PUT to UPDATE and DELETE to DELETE. On the response side, numeric codes become
 * JAX-RS statuses.
 */
package com.vmware.vidm.usergroup.resource.bulksync;

import com.vmware.vidm.usergroup.service.bulksync.model.BaseSyncOperation;
import com.vmware.vidm.usergroup.service.bulksync.model.SyncAttributeTO;
import com.vmware.vidm.usergroup.service.bulksync.model.SyncGroupMembershipOperation;
import com.vmware.vidm.usergroup.service.bulksync.model.SyncGroupOperation;
import com.vmware.vidm.usergroup.service.bulksync.model.SyncOperationType;
import com.vmware.vidm.usergroup.service.bulksync.model.SyncResponse;
import com.vmware.vidm.usergroup.service.bulksync.model.SyncUserOperation;
import com.vmware.vidm.usergroup.sync.bulk.BulkSyncRequestMedia;
import com.vmware.vidm.usergroup.sync.bulk.BulkSyncResponseMedia;
import com.vmware.vidm.usergroup.sync.bulk.GroupSyncRequestOperation;
import com.vmware.vidm.usergroup.sync.bulk.HttpMethod;
import com.vmware.vidm.usergroup.sync.bulk.SyncRequestOperation;
import com.vmware.vidm.usergroup.sync.bulk.SyncResponseOperation;
import com.vmware.vidm.usergroup.sync.bulk.SyncStatus;
import com.vmware.vidm.usergroup.sync.bulk.UserGroupMembershipSyncRequestOperation;
import com.vmware.vidm.usergroup.sync.bulk.UserSyncRequestOperation;
import com.vmware.vidm.usergroup.sync.entity.MembershipDirectness;
import com.vmware.vidm.usergroup.sync.entity.SyncAttribute;
import com.vmware.vidm.usergroup.sync.entity.SyncGroup;
import com.vmware.vidm.usergroup.sync.entity.SyncUser;
import com.vmware.vidm.usergroup.sync.entity.SyncUserGroupMembership;

import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Class which converts the request and response media objects
 * to internal domain objects
 */
@Component
public class BulkSyncMediaConverter {
	/**
	 * Keyed by exact runtime class, so an instance of a subclass of a registered type finds no
	 * converter.
	 */
	private final Map<Class<?>, Function<SyncRequestOperation, BaseSyncOperation>> converters;

	public BulkSyncMediaConverter() {
		this.converters = new HashMap<>();
		// Each converter casts its argument to one subtype, so an entry must be registered under
		// exactly the class its converter casts to, or apply throws ClassCastException.
		this.converters.put(UserSyncRequestOperation.class, (Function<SyncRequestOperation, BaseSyncOperation>) this::asSyncUserOperation);
		this.converters.put(GroupSyncRequestOperation.class, (Function<SyncRequestOperation, BaseSyncOperation>) this::asSyncGroupOperation);
		this.converters.put(UserGroupMembershipSyncRequestOperation.class, (Function<SyncRequestOperation, BaseSyncOperation>) this::asSyncUserGroupMembershipOperation);
	}

	public List<BaseSyncOperation> convert(BulkSyncRequestMedia media) {
		// Results keep request order. Operations with no registered converter map to null and are
		// filtered out, so three operations with one unregistered type yield a list of two.
		return media.getOperations().stream()
				.map(this::convert)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * Produces one response operation per sync response, in the same order, with the operation
	 * type mapped back to its HTTP method and the code mapped to a status.
	 */
	public BulkSyncResponseMedia convert(List<SyncResponse> syncResponses) {
		return new BulkSyncResponseMedia(
				syncResponses.stream().
						map(syncResponse -> new SyncResponseOperation(toHttpMethod(syncResponse.getType()),
								new SyncStatus(toHttpStatus(syncResponse.getCode()),
										syncResponse.getDescription()))).collect(Collectors.toList()));
	}

	private BaseSyncOperation convert(SyncRequestOperation operation) {
		// Returning null instead of throwing lets the public convert silently drop unsupported
		// operation classes.
		Function<SyncRequestOperation, BaseSyncOperation> converter = converters.get(operation.getClass());
		return converter != null ? converter.apply(operation) : null;
	}

	private Response.Status toHttpStatus(final int code) {
		// Response.Status.fromStatusCode returns null for codes not in the enum, so SyncStatus can
		// receive a null status.
		return Response.Status.fromStatusCode(code);
	}

	private BaseSyncOperation asSyncUserOperation(SyncRequestOperation operation) {
		UserSyncRequestOperation userSyncRequestOperation = (UserSyncRequestOperation) operation;
		SyncUser syncUser = userSyncRequestOperation.getSyncableEntity();
		// Version, external id and attributes are copied straight from the entity. Only the HTTP
		// method is translated.
		return new SyncUserOperation(toSyncOperationType(userSyncRequestOperation.getHttpMethod()),
				syncUser.getVersion(),
				syncUser.getExternalId(),
				toSyncAttributeTO(syncUser.getAttributes()));
	}

	private SyncGroupMembershipOperation asSyncUserGroupMembershipOperation(SyncRequestOperation operation) {
		UserGroupMembershipSyncRequestOperation userSyncRequestOperation = (UserGroupMembershipSyncRequestOperation) operation;
		SyncUserGroupMembership membership = userSyncRequestOperation.getSyncableEntity();
		// Directness is reduced to a boolean that is true only for DIRECT. Any other value,
		// including null, gives false, because equals is called on the constant.
		return new SyncGroupMembershipOperation(toSyncOperationType(operation.getHttpMethod()),
				membership.getGroupExternalId(),
				membership.getUserExternalId(), MembershipDirectness.DIRECT.equals(membership.getMembershipDirectness()));
	}

	private SyncGroupOperation asSyncGroupOperation(SyncRequestOperation operation) {
		GroupSyncRequestOperation userSyncRequestOperation = (GroupSyncRequestOperation) operation;
		SyncGroup syncGroup = userSyncRequestOperation.getSyncableEntity();
		return new SyncGroupOperation(toSyncOperationType(operation.getHttpMethod()),
				syncGroup.getVersion(),
				syncGroup.getExternalId(),
				toSyncAttributeTO(syncGroup.getAttributes()));
	}

	private List<SyncAttributeTO> toSyncAttributeTO(List<SyncAttribute> attributes) {
		// Copies each attribute's name and values into a transfer object. The attribute list must
		// not be null.
		return attributes.stream().
				map(attribute -> new SyncAttributeTO(
						attribute.getName(),
						attribute.getValues()))
				.collect(Collectors.toList());
	}

	private SyncOperationType toSyncOperationType(HttpMethod httpMethod) {
		// Only POST, PUT and DELETE are accepted. Any other method throws, which aborts the whole
		// request conversion because the exception escapes the stream.
		switch (httpMethod) {
			case POST:
				return SyncOperationType.CREATE;
			case PUT:
				return SyncOperationType.UPDATE;
			case DELETE:
				return SyncOperationType.DELETE;
			default:
				throw new IllegalStateException("Unexpected value: " + httpMethod);
		}
	}

	private HttpMethod toHttpMethod(SyncOperationType type) {
		// Inverse of toSyncOperationType, so a CREATE response is reported as POST.
		switch (type) {
			case CREATE:
				return HttpMethod.POST;
			case UPDATE:
				return HttpMethod.PUT;
			case DELETE:
				return HttpMethod.DELETE;
			default:
				throw new IllegalStateException("Unexpected value: " + type);
		}
	}
}
