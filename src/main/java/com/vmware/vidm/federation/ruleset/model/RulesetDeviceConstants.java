/*
 * String device names, kept apart from the DeviceType enum: several match its constants by name,
 * such as MAC, LINUX, CHROMEOS and WINDOWS_10, while others like ANY, WEB or IOS_DEVICE have no
 * DeviceType counterpart.
 */
package com.vmware.vidm.federation.ruleset.model;

/*
This class enumerates the device list defined in the ruleset schema
 */
public class RulesetDeviceConstants {
    public final static String ANY = "ANY";
    public final static String DEVICE = "DEVICE";
    public final static String WEB = "WEB";
    public final static String WINDOWS_10 = "WINDOWS_10";
    public final static String WINDOWS_10_ENROLLMENT = "WINDOWS_10_ENROLLMENT";
    public final static String MAC = "MAC";
    public final static String IOS_DEVICE = "IOS_DEVICE";
    public final static String ANDROID_DEVICE = "ANDROID_DEVICE";
    public final static String DEVICE_ENROLLMENT = "DEVICE_ENROLLMENT";
    public final static String IPAD_DEVICE = "IPAD_DEVICE";
    public final static String LINUX = "LINUX";
    public final static String CHROMEOS = "CHROMEOS";

    /**
     * Private constructor, as the class only carries constants.
     */
    private RulesetDeviceConstants() {
    }
}
