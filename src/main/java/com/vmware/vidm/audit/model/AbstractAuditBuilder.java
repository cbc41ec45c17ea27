/*
 * Adds setters for the Audit-level fields to the shared document builder, so the same chained
 * calls serve Audit and its Provisioning subtype. Each method writes one field straight into the
 * document the builder holds and returns self(), typed as the concrete builder, so
 * subtype-specific calls can still follow in the chain.
 */
package com.vmware.vidm.audit.model;

import java.util.Map;

/**
 * Common part of the builders of {@link Audit} and its subtypes.
 *
 * @param <B> the builder type
 * @param <D> the document type
 */
public abstract class AbstractAuditBuilder<B extends AbstractAuditBuilder<B, D>, D extends Audit>
        extends DocumentBuilder<B, D> {

    /**
     * The document passed in is the one build() later returns; the concrete builders pass a new
     * instance.
     */
    protected AbstractAuditBuilder(final D document) {
        super(document);
    }

    public B withObjectAction(final Audit.Type objectAction) {
        document.setObjectAction(objectAction);
        return self();
    }

    public B withRecordType(final String recordType) {
        document.setRecordType(recordType);
        return self();
    }

    public B withRecordAction(final Audit.Type recordAction) {
        document.setRecordAction(recordAction);
        return self();
    }

    public B withLinkedObjectType(final String linkedObjectType) {
        document.setLinkedObjectType(linkedObjectType);
        return self();
    }

    public B withLinkedObjectId(final String linkedObjectId) {
        document.setLinkedObjectId(linkedObjectId);
        return self();
    }

    public B withLinkedObjectName(final String linkedObjectName) {
        document.setLinkedObjectName(linkedObjectName);
        return self();
    }

    public B withRoleName(final String roleName) {
        document.setRoleName(roleName);
        return self();
    }

    public B withRoleId(final Long roleId) {
        document.setRoleId(roleId);
        return self();
    }

    /**
     * Keeps the given map itself, as {@link #withValues(Map)} does.
     */
    public B withOldValues(final Map<String, String> oldValues) {
        // A null map is stored by the setter as an empty map.
        document.setOldValues(oldValues);
        return self();
    }
}
