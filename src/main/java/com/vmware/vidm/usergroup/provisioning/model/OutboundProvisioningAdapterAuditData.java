package com.vmware.vidm.usergroup.provisioning.model;

import com.vmware.vidm.usergroup.provisioning.AdapterOperation;

import java.util.Map;

/**
 * What an adapter did to one resource in the target system, for the provisioning audit: the
 * operation, and the attribute values after it and (on update) before it. Setters and with-methods
 * both modify this same instance.
 */
public class OutboundProvisioningAdapterAuditData {

    private AdapterOperation adapterOperation;
    private Map<String, String> values;
    private Map<String, String> oldValues;

    public AdapterOperation getAdapterOperation() {
        return adapterOperation;
    }

    public void setAdapterOperation(AdapterOperation adapterOperation) {
        this.adapterOperation = adapterOperation;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }

    public Map<String, String> getOldValues() {
        return oldValues;
    }

    public void setOldValues(Map<String, String> oldValues) {
        this.oldValues = oldValues;
    }

    public OutboundProvisioningAdapterAuditData withAdapterOperation(AdapterOperation adapterOperation) {
        setAdapterOperation(adapterOperation);
        return this;
    }

    public OutboundProvisioningAdapterAuditData withValues(Map<String, String> values) {
        setValues(values);
        return this;
    }

    public OutboundProvisioningAdapterAuditData withOldValues(Map<String, String> oldValues) {
        setOldValues(oldValues);
        return this;
    }

    @Override
    public String toString() {
        return "OutboundProvisioningAdapterAuditData{"
                + "adapterOperation=" + adapterOperation
                + ", values=" + values
                + ", oldValues=" + oldValues
                + '}';
    }
}
