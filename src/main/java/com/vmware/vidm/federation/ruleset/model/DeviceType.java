/*
 * Device platform values for the ruleset model; some overlap, such as IOS beside IPAD and IPHONE.
 */
package com.vmware.vidm.federation.ruleset.model;

public enum DeviceType {
    IPAD,
    IPHONE,
    IOS,
    ANDROID,
    ANDROID_MOBILE,
    ANDROID_TABLET,
    WINDOWS_10,
    WINDOWS_10_DESKTOP,
    WINDOWS_10_MOBILE,
    MAC,
    LINUX,
    CHROMEOS,
    DEVICE_ENROLLMENT,
    UNKNOWN,
}
