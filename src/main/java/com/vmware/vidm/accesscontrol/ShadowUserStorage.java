/*
 * Supplies the shadow user list stored under a key, returned asynchronously.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.bootstrap.ShadowUser;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface ShadowUserStorage {
    CompletableFuture<List<ShadowUser>> loadShadowUserJson(String key);
}
