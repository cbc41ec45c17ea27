/*
 * Immutable-reference holder for one connector alert: its level, type, message key and the
 * arguments substituted into that key.
 */
package com.vmware.vidm.dirsynclib.model.syncprofile;

import com.vmware.vidm.dirsynclib.model.directorysync.Alert;
import com.vmware.vidm.dirsynclib.model.directorysync.AlertLevel;

public class ConnectorAlerts {

    private final Alert.Type alertType;
    private final String alertMessageKey;
    private final AlertLevel alertLevel;
    /**
     * The array is stored and returned as the same reference, so changes made by a caller to it
     * are seen by every holder of this object.
     */
    private final String[] keyArgs;

    public ConnectorAlerts(AlertLevel alertLevel, Alert.Type alertType, String alertMessageKey, String[] keyArgs) {
        this.alertLevel = alertLevel;
        this.alertMessageKey = alertMessageKey;
        this.keyArgs = keyArgs;
        this.alertType = alertType;
    }

    public String getAlertMessageKey() {
        return alertMessageKey;
    }

    public AlertLevel getAlertLevel() {
        return alertLevel;
    }

    public String[] getKeyArgs() {
        return keyArgs;
    }

    public Alert.Type getAlertType() {
        return alertType;
    }
}
