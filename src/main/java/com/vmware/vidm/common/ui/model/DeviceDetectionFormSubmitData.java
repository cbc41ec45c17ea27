/*
 * Submitted device-detection result, mapped from a string to a fixed set of device types.
 */
package com.vmware.vidm.common.ui.model;

import org.apache.commons.lang3.StringUtils;

public class DeviceDetectionFormSubmitData extends FormSubmitData {

	public enum DetectedDeviceType {
		UNKNOWN,
		IOS,
		IPAD
	}

	private DetectedDeviceType deviceType;

	public DeviceDetectionFormSubmitData(String submitUrl, String contextId, String deviceType) {
		super(submitUrl, contextId);
		// A null or empty value maps to UNKNOWN. Any other value must match a constant name
		// exactly, so "IPAD" works while "ipad" makes valueOf throw IllegalArgumentException.
		this.deviceType = StringUtils.isEmpty(deviceType) ? DetectedDeviceType.UNKNOWN : DetectedDeviceType.valueOf(deviceType);
	}

	public DetectedDeviceType getDeviceType() {
		return deviceType;
	}
}
