package com.vmware.vidm.usergroup.provisioning.service;

/**
 * Keys of the map that compares a resource before and after a change: the changed attributes'
 * new values, and their old values.
 */
public enum DiffMapKey {
    NEW_VALUES,
    OLD_VALUES
}
