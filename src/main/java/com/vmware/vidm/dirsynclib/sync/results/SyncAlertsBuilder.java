/*
 * Splits two alert lists into ConnectorSyncAlerts batches tagged with one sync execution id.
 * Callers set the id and lists through the fluent with-methods, then call getAllAlerts. That
 * method converts connector alerts and service-push alerts with separate mapping functions and
 * batches each list on its own.
 */
package com.vmware.vidm.dirsynclib.sync.results;

import com.vmware.vidm.dirsynclib.model.directorysync.Alert;
import com.vmware.vidm.dirsynclib.model.directorysync.AlertLevel;
import com.vmware.vidm.dirsynclib.model.syncprofile.ConnectorAlerts;
import com.vmware.vidm.dirsynclib.model.syncprofile.ConnectorSyncAlerts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class SyncAlertsBuilder {
    /**
     * Static and shared by all instances; sets the maximum number of alerts in one
     * ConnectorSyncAlerts batch.
     */
    static int batchSize = 1000;
    private UUID syncExecutionId;
    /**
     * Defaults to an empty list so getAllAlerts returns an empty list when nothing is supplied;
     * the withers replace it, and a null list would fail at isEmpty in getAlerts.
     */
    private List<Alert> syncAlertsFromConnector = new ArrayList<>();
    private List<Alert> servicePushAlerts = new ArrayList<>();

    public SyncAlertsBuilder withSyncExecutionId(UUID syncExecutionId) {
        this.syncExecutionId = syncExecutionId;
        return this;
    }

    public SyncAlertsBuilder withDirectorySyncAlerts(List<Alert> syncAlerts) {
        this.syncAlertsFromConnector = syncAlerts;
        return this;
    }

    public SyncAlertsBuilder withServicePushAlerts(List<Alert> servicePushAlerts) {
        this.servicePushAlerts = servicePushAlerts;
        return this;
    }

    /**
     * Connector batches always come before service-push batches, and no batch mixes the two
     * sources.
     */
    public List<ConnectorSyncAlerts> getAllAlerts() {
        List<ConnectorSyncAlerts> allAlerts = new ArrayList<>();
        var connectorSyncAlertsList = getAlerts(syncAlertsFromConnector, this::createAlertWithConnectorSyncAlerts);
        if (!connectorSyncAlertsList.isEmpty()) {
            allAlerts.addAll(connectorSyncAlertsList);
        }
        var servicePushAlertsList = getAlerts(servicePushAlerts, this::createAlertWithServicePushSyncAlerts);
        if (!servicePushAlertsList.isEmpty()) {
            allAlerts.addAll(servicePushAlertsList);
        }
        return allAlerts;
    }

    private List<ConnectorSyncAlerts> getAlerts(List<Alert> alerts, Function<Alert, ConnectorAlerts> createAlertFunction) {
        if (alerts.isEmpty()) {
            return Collections.emptyList();
        }
        // Start indices are the multiples of batchSize; for 2500 alerts they are 0, 1000 and 2000,
        // giving sublists of 1000, 1000 and 500.
        List<List<Alert>> alertsLists = IntStream.range(0, alerts.size())
                .filter(i -> i % batchSize == 0)
                .mapToObj(i -> alerts.subList(i, Math.min(i + batchSize, alerts.size())))
                .toList();

        // Each batch is mapped into a new list, so the returned batches don't hold subList views
        // of the caller's list.
        List<List<ConnectorAlerts>> servicePushAlertConnectorAlertLists = alertsLists.stream()
                .map(singlePushAlertList -> singlePushAlertList.stream()
                        .map(createAlertFunction)
                        .collect(Collectors.toList()))
                .toList();
        return servicePushAlertConnectorAlertLists.stream()
                .map(this::createConnectorSyncAlerts)
                .collect(Collectors.toList());
    }

    private ConnectorSyncAlerts createConnectorSyncAlerts(List<ConnectorAlerts> serviceConnectorAlertList) {
        ConnectorSyncAlerts connectorSyncAlerts = new ConnectorSyncAlerts();
        // Every batch gets the same syncExecutionId, which is null if withSyncExecutionId was
        // never called.
        connectorSyncAlerts.setSyncExecutionUuid(syncExecutionId);
        connectorSyncAlerts.setAlerts(serviceConnectorAlertList);
        return connectorSyncAlerts;
    }

    private ConnectorAlerts createAlertWithConnectorSyncAlerts(Alert alert) {
        // Level and type are converted by enum constant name, so each source constant needs a
        // same-named constant in AlertLevel and Alert.Type, or valueOf throws
        // IllegalArgumentException.
        AlertLevel connectorAlertLevel = AlertLevel.valueOf(alert.getAlertLevel().name());
        Alert.Type connectorAlertType = Alert.Type.valueOf(alert.getType().name());
        return new ConnectorAlerts(connectorAlertLevel,
                connectorAlertType,
                alert.getMessageKey(),
                alert.getKeyArgs());
    }

    /**
     * Unlike the connector mapping, level and type are passed through as they are.
     */
    private ConnectorAlerts createAlertWithServicePushSyncAlerts(Alert servicePushAlert) {
        return new ConnectorAlerts(servicePushAlert.getAlertLevel(),
                servicePushAlert.getType(),
                servicePushAlert.getMessageKey(),
                servicePushAlert.getKeyArgs());
    }
}
