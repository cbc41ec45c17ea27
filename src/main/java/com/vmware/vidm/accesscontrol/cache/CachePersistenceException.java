/*
 * Unchecked cache failure that carries a key along with its cause. The no-argument and cause-only
 * constructors use DEFAULT_KEY, while forTimeout uses TIMEOUT_KEY, so a timed-out cache call is
 * marked apart from other errors.
 */
package com.vmware.vidm.accesscontrol.cache;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.concurrent.TimeoutException;

public class CachePersistenceException extends FormattableRuntimeException {

    public static final String DEFAULT_KEY = "cache.runtime.exception";
    public static final String TIMEOUT_KEY = "cache.timeout";

    public CachePersistenceException() {
        this(null);
    }

    public CachePersistenceException(Throwable e) {
        this(DEFAULT_KEY, e);
    }

    public CachePersistenceException(String key, Throwable e) {
        super(key, e);
    }

    public static final CachePersistenceException forTimeout(TimeoutException te) {
        return new CachePersistenceException(TIMEOUT_KEY, te);
    }
}
