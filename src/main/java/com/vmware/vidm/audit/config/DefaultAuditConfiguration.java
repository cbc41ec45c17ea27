/*
 * Concrete configuration that takes every value from the interface defaults.
 */
package com.vmware.vidm.audit.config;

public class DefaultAuditConfiguration implements AuditConfiguration {
}
