package com.vmware.vidm.common.async;

import com.vmware.vidm.common.ContextHolder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fixed-size thread pool that passes the context of the submitting thread (its
 * {@link ContextHolder}s) to the worker thread running the task, as {@link ContextPassingExecutor}
 * does.
 */
public class ContextPassingThreadPoolExecutor extends ThreadPoolExecutor {

    public ContextPassingThreadPoolExecutor(int nThreads, ThreadFactory threadFactory) {
        super(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), threadFactory);
    }

    @Override
    public void execute(Runnable command) {
        super.execute(ContextPassingExecutor.wrap(command, ContextHolder.getContextHolders()));
    }
}
