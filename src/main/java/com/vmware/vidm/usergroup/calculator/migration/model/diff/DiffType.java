package com.vmware.vidm.usergroup.calculator.migration.model.diff;

/**
 * Enum representing possible difference types between a downstream entity and UGS data.
 * It contains 3 options:
 * <li>NEW - entity exists in downstream, but not in UGS
 * <li>MISSING - entity exists in UGS, but not in downstream
 * <li>EXISTING - entity exists both in downstream and in UGS
 */
public enum DiffType
{
    /**
     * ordinal() and compareTo follow this declaration order: NEW, EXISTING, MISSING.
     */
    NEW,
    EXISTING,
    MISSING
}
