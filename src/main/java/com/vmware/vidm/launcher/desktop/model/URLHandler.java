/*
 * Enumerates the client handler that should open a LaunchURL's URL.
 */
package com.vmware.vidm.launcher.desktop.model;

public enum URLHandler {
    BROWSER_ANY,
    BROWSER_NPAPI_SUPPORTED,
    HORIZON_VIEW,
    CITRIX_RECEIVER
}
