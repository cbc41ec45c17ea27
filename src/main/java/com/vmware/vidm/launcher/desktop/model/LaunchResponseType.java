package com.vmware.vidm.launcher.desktop.model;

// Type of launch to be done by the client for a LaunchURL.
public enum LaunchResponseType {
    /**
     * Held in LaunchURL.launchContext; when that field is null it is left out of the JSON.
     */
    URL_LAUNCHABLE,
    URL_FILE_DOWNLOAD,
    URL_TEMPLATE
}
