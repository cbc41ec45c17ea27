package com.vmware.horizon.api.v2.catalog;

/**
 * Type of catalog resource an access policy applies to. AnyApp stands for every application.
 */
public enum ResourceType {
    AnyApp
}
