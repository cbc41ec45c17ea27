package com.vmware.vidm.audit.model;

import java.util.UUID;

/**
 * Something that takes the actor and request fields of an audit context (see
 * {@code com.vmware.vidm.audit.context.AuditContext#fill}). Each method sets one field and returns this object.
 *
 * @param <T> the implementing type, returned by every method so calls can be chained
 */
public interface AuditContextAware<T extends AuditContextAware<T>> {

    T withTenantId(String tenantId);

    T withOrgId(Integer orgId);

    T withActorDomain(String actorDomain);

    T withActorId(Integer actorId);

    T withActorUserName(String actorUserName);

    T withActorUuid(UUID actorUuid);

    T withClientId(String clientId);

    T withDeviceId(String deviceId);

    T withSourceIp(String sourceIp);

    T withWorkspaceId(String workspaceId);
}
