/*
 * Fills a Provisioning document: the inherited builder methods set the audit and base fields, and
 * the methods here set the target-system fields and outcome, each returning this builder for
 * chaining.
 */
package com.vmware.vidm.audit.model;

/**
 * Builds a {@link Provisioning} event.
 */
public class ProvisioningBuilder extends AbstractAuditBuilder<ProvisioningBuilder, Provisioning> {

    /**
     * Each builder owns one new Provisioning, and build() returns that same instance.
     */
    public ProvisioningBuilder() {
        super(new Provisioning());
    }

    public ProvisioningBuilder withExecutionId(final String executionId) {
        document.setExecutionId(executionId);
        return this;
    }

    public ProvisioningBuilder withTargetSystemId(final String targetSystemId) {
        document.setTargetSystemId(targetSystemId);
        return this;
    }

    public ProvisioningBuilder withTargetSystemName(final String targetSystemName) {
        document.setTargetSystemName(targetSystemName);
        return this;
    }

    public ProvisioningBuilder withResourceIdInTarget(final String resourceIdInTarget) {
        document.setResourceIdInTarget(resourceIdInTarget);
        return this;
    }

    /**
     * Named like a getter but sets the flag; without this call the built document reports success
     * as false.
     */
    public ProvisioningBuilder isSuccess(final boolean success) {
        document.setSuccess(success);
        return this;
    }

    public ProvisioningBuilder withFailureMessage(final String failureMessage) {
        document.setFailureMessage(failureMessage);
        return this;
    }
}
