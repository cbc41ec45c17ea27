/*
 * Describes the field that marks an entity as soft-deleted, with the values meaning deleted and
 * undeleted. AuditGenerator compares them as text with the field's current value to turn an UPDATE
 * audit into DELETE or CREATE.
 */
package com.vmware.vidm.audit.generation;

import java.lang.reflect.Method;

public class SoftDeleteProperty extends Property {

    private final Object deletedValue;
    private final Object undeletedValue;

    public SoftDeleteProperty(Class<?> entity, Field field, Method accessor, Object deletedValue, Object undeletedValue) {
        super(entity, field, accessor);
        this.deletedValue = deletedValue;
        this.undeletedValue = undeletedValue;
    }

    public Object getDeletedValue() {
        return deletedValue;
    }

    public Object getUndeletedValue() {
        return undeletedValue;
    }

    @Override
    public String toString() {

        return "SoftDeleteProperty[Field:" + getField()
                + "][Method:" + getAccessor()
                + "][Deleted Value:" + deletedValue
                + "][Undeleted Value:" + undeletedValue + "]";
    }
}
