/*
 * No-argument callback that DynamicProxyChangeListener runs after registration and on proxy
 * changes.
 */
package com.vmware.vidm.federation.utils.http.proxy;

@FunctionalInterface
public interface ProxySettingsChangeProcedure {
    void execute();
}
