/*
 * Static helpers for repository code: the current UTC time, a test that treats a null internal id
 * as a new entity, and stamping of a Versioned entity's created and modified dates before saving.
 */
package com.vmware.vidm.usergroup.datastore.utils;

import com.vmware.vidm.usergroup.model.Versioned;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Optional;

public class RepositoryUtil {
    private RepositoryUtil() {
    }

    public static LocalDateTime getCurrentDateTime() {
        return LocalDateTime.now(Clock.systemUTC());
    }

    public static boolean isNewEntity(Long internalId) {
        return internalId == null;
    }

    public static <T extends Versioned> T asEntityToSaveOrUpdate(T entity) {
        // One timestamp feeds both fields, so a new entity gets equal created and last-modified
        // dates, while an existing created date is kept unchanged.
        LocalDateTime now = LocalDateTime.now(Clock.systemUTC());
        return (T) entity
            .withCreatedDate(Optional.ofNullable(entity.getCreatedDate()).orElse(now))
            .withLastModifiedDate(now);
    }
}
