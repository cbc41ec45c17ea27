/*
 * Holds the profile name under which latency-injection beans such as PersistWatcherAspect load.
 */
package com.vmware.vidm.common.resiliency.latencymonkey;

public class Constants {
    public static final String PROFILE_SIMIAN = "simian";

    private Constants() {
    }
}
