/*
 * Decides what kind of subject a UUID belongs to by querying the user, group and OAuth2 client
 * services concurrently and recording each kind that matches. A single match becomes a Subject of
 * that type with an empty name. No match gives an empty Optional, and more than one match fails
 * the future with SubjectConflictException.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.exceptions.SubjectConflictException;
import com.vmware.vidm.accesscontrol.model.Subject;
import com.vmware.vidm.accesscontrol.model.SubjectImpl;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.usergroup.service.GroupService;
import com.vmware.vidm.usergroup.service.UserService;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Nonnull
@Validated
public class SubjectServiceImpl implements SubjectService {

    private final UserService userService;
    private final GroupService groupService;
    private final OAuth2ClientService clientService;

    public SubjectServiceImpl(UserService userService, GroupService groupService, OAuth2ClientService clientService) {
        this.userService = userService;
        this.groupService = groupService;
        this.clientService = clientService;
    }

    @Override
    public CompletableFuture<Optional<Subject>> getSubject(String tenantId, UUID id) {
        // Synchronized because the three callbacks may add entries from different threads at the
        // same time.
        List<SubjectType> foundTypes = Collections.synchronizedList(new LinkedList<SubjectType>());
        CompletableFuture<Void> userFuture = this.userService.get(tenantId, id, false)
                .exceptionally(e -> {
                    return null;
                })
                .thenAccept(user -> {
                    if (user != null) {
                        foundTypes.add(SubjectType.user);
                    }
                });
        CompletableFuture<Void> groupFuture = this.groupService.get(tenantId, id, false)
                .thenAccept(groupOptional -> groupOptional.map(group -> foundTypes.add(SubjectType.group)));

        CompletableFuture<Void> clientFuture = this.clientService.getOAuth2ClientByUuid(tenantId, id)
                .exceptionally(e -> {
                    return null;
                })
                .thenAccept(client -> {
                    if (client != null) {
                        foundTypes.add(SubjectType.client);
                    }
                });
        return CompletableFuture.allOf(userFuture, groupFuture, clientFuture)
                .thenApply(f -> {
                    // Example: a UUID found both as a user and as a client gives two entries and
                    // fails the future; a UUID found only as a group yields a subject of type
                    // group.
                    if (foundTypes.size() > 1) {
                        throw SubjectConflictException.withSubjectId(id);
                    }
                    if (foundTypes.isEmpty()) {
                        return Optional.empty();
                    }
                    return Optional.of(new SubjectImpl(id, "", foundTypes.get(0)));
                })
                .thenApply(subjectTypeOpt -> subjectTypeOpt.map(Subject.class::cast));
    }
}
