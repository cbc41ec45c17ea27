/*
 * Adds an encryption flag to a Property; AuditGenerator reads it to replace that field's audited
 * value with a placeholder.
 */
package com.vmware.vidm.audit.generation;

import java.lang.reflect.Method;

/**
 * Holder of an audited properties
 *
*/
public class AuditedProperty extends Property {

    private final boolean isEncrypted;

    public AuditedProperty(Class<?> entity, Field field, Method accessor, boolean isEncrypted) {

        super(entity, field, accessor);
        this.isEncrypted = isEncrypted;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

}
