/*
 * Declares the asynchronous deactivation of a just-in-time user, identified by id.
 */
package com.vmware.vidm.usergroup.service;

import java.util.concurrent.CompletableFuture;

public interface DeactivateJitUserService {
    CompletableFuture<Void> deactivateJitUser(String userId);
}
