/*
 * Exposes the calling thread's context class loader through the ContextHolder get/set contract, so
 * each read or write affects only the current thread.
 */
package com.vmware.vidm.common;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ContextClassLoaderHolder extends ContextHolder<ClassLoader> {
    @Nonnull
    @Override
    public ClassLoader get() {
        return Thread.currentThread().getContextClassLoader();
    }

    @Override
    public void set(@Nullable ClassLoader value) {
        Thread.currentThread().setContextClassLoader(value);
    }
}
