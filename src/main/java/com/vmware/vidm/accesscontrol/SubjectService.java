/*
 * Declares a lookup of a subject by tenant and UUID that resolves to an Optional.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.Subject;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface SubjectService {
    public CompletableFuture<Optional<Subject>> getSubject(String tenantId, UUID id);
}
