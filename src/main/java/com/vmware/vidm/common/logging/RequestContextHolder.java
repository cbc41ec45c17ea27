package com.vmware.vidm.common.logging;

import com.vmware.vidm.common.ContextHolder;

import jakarta.annotation.Nullable;

/**
 * Delegates to RequestContextThreadLocal, so set also fills the MDC and set(null) clears both.
 */
public class RequestContextHolder extends ContextHolder<RequestContext> {
    @Override
    public void set(@Nullable final RequestContext value) {
        RequestContextThreadLocal.set(value);
    }

    @Override
    @Nullable
    public RequestContext get() {
        return RequestContextThreadLocal.get();
    }
}
