/*
 * Binds the ContextHolder get and set operations to the X-Ray SDK's ThreadLocalStorage, so the
 * held Entity is the one stored for the current thread.
 */
package com.vmware.vidm.common.tracing.context;

import com.amazonaws.xray.ThreadLocalStorage;
import com.amazonaws.xray.entities.Entity;
import com.vmware.vidm.common.ContextHolder;

public class TraceEntityHolder extends ContextHolder<Entity> {

    @Override
    public Entity get() {
        return ThreadLocalStorage.get();
    }

    @Override
    public void set(Entity context) {
        ThreadLocalStorage.set(context);
    }

}
