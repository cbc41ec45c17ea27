/*
 * Exposes the usergroup.scheduling.enabled flag as a bean property, which is false when the
 * property is unset. The setter lets callers change it after injection.
 */
package com.vmware.vidm.usergroup.configs;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SchedulingConfiguration {

    @Value("${usergroup.scheduling.enabled:false}")
    private boolean isEnabled;

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
