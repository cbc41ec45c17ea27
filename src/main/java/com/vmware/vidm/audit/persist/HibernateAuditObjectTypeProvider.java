/*
 * Returns the trimmed name from a class's JPA @Entity annotation, or null for a null class, no
 * annotation, or a blank name.
 */
package com.vmware.vidm.audit.persist;

import com.vmware.vidm.audit.generation.AuditObjectTypeProvider;

import javax.persistence.Entity;

import org.apache.commons.lang3.StringUtils;

public class HibernateAuditObjectTypeProvider implements AuditObjectTypeProvider {
    @Override
    public String getObjectType(Class<?> clazz) {
        if (clazz != null) {
            Entity annotation = clazz.getAnnotation(Entity.class);
            if ((annotation != null) && StringUtils.isNoneBlank(annotation.name())) {
                return annotation.name().trim();
            }
        }

        return null;
    }
}
