package com.vmware.horizon.connector.model;

/**
 * Severity of a sync result Alert. Constant names match the sync library's AlertLevel, which is
 * mapped here by name.
 */
public enum AlertLevel {
    WARN,
    ERROR
}
