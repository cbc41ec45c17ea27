package com.vmware.vidm.audit.model;

import java.sql.Timestamp;
import java.util.Map;
import java.util.UUID;

/**
 * Common part of the document builders: each {@code with...} method sets one field of the document being built
 * and returns the builder. {@link #build()} returns that same document, so a builder builds one document.
 *
 * @param <B> the builder type
 * @param <D> the document type
 */
public abstract class DocumentBuilder<B extends DocumentBuilder<B, D>, D extends DocumentBase>
        implements AuditContextAware<B> {

    protected final D document;

    protected DocumentBuilder(final D document) {
        this.document = document;
    }

    @SuppressWarnings("unchecked")
    protected B self() {
        return (B) this;
    }

    public B withUuid(final UUID uuid) {
        document.setUuid(uuid);
        return self();
    }

    public B withTimestamp(final long timestamp) {
        document.setTimestamp(new Timestamp(timestamp));
        return self();
    }

    /**
     * Sets the timestamp to the current time, replacing any earlier one.
     */
    public B timestamped() {
        return withTimestamp(System.currentTimeMillis());
    }

    @Override
    public B withTenantId(final String tenantId) {
        document.setTenantId(tenantId);
        return self();
    }

    @Override
    public B withOrgId(final Integer orgId) {
        document.setOrganizationId(orgId);
        return self();
    }

    @Override
    public B withActorDomain(final String actorDomain) {
        document.setActorDomain(actorDomain);
        return self();
    }

    @Override
    public B withActorId(final Integer actorId) {
        document.setActorId(actorId);
        return self();
    }

    @Override
    public B withActorUserName(final String actorUserName) {
        document.setActorUserName(actorUserName);
        return self();
    }

    @Override
    public B withActorUuid(final UUID actorUuid) {
        document.setActorUuid(actorUuid);
        return self();
    }

    @Override
    public B withClientId(final String clientId) {
        document.setClientId(clientId);
        return self();
    }

    @Override
    public B withDeviceId(final String deviceId) {
        document.setDeviceId(deviceId);
        return self();
    }

    @Override
    public B withSourceIp(final String sourceIp) {
        document.setSourceIp(sourceIp);
        return self();
    }

    @Override
    public B withWorkspaceId(final String workspaceId) {
        document.setWorkspaceId(workspaceId);
        return self();
    }

    public B withObjectType(final String objectType) {
        document.setObjectType(objectType);
        return self();
    }

    public B withObjectId(final String objectId) {
        document.setObjectId(objectId);
        return self();
    }

    public B withObjectName(final String objectName) {
        document.setObjectName(objectName);
        return self();
    }

    /**
     * Keeps the given map itself (not a copy), so entries the caller puts into it afterwards still end up in
     * the document.
     */
    public B withValues(final Map<String, String> values) {
        document.setValues(values);
        return self();
    }

    public D build() {
        return document;
    }
}
