/*
 * Serves one fixed array of login module entries under one configuration name, so a JAAS login can
 * be configured in code; refresh changes nothing.
 */
package com.vmware.vidm.dirsynclib.filemanager.krb;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class DynamicConfiguration extends Configuration {

private final AppConfigurationEntry[] configEntries;
private final String configName;

public DynamicConfiguration(String configName, AppConfigurationEntry[] configEntries) {
    this.configName = configName;
    this.configEntries = configEntries;
}


@Override
public void refresh() {
    // Do nothing
}


@Override
public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
    // Other names get null, and a null name throws NullPointerException.
    if (name.equals(this.configName)) {
        return this.configEntries;
    } else {
        return null;
    }
}
}
