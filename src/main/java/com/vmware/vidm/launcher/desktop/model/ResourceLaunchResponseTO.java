package com.vmware.vidm.launcher.desktop.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of a resource launch response; its properties are written unwrapped into
 * {@code ResourceLaunchResponseMediaType}. Properties this side doesn't know are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceLaunchResponseTO {
}
