package com.vmware.vidm.common.test.util;

import java.util.concurrent.CompletableFuture;

import org.mockito.internal.stubbing.answers.ReturnsArgumentAt;
import org.mockito.invocation.InvocationOnMock;

/**
 *
 * A special {@link ReturnsArgumentAt} implementation that
 * returns a completed {@link CompletableFuture} holding the argument at the wanted position.
 */
public class ReturnsCompletableFutureOfArgumentAt extends ReturnsArgumentAt {
    public ReturnsCompletableFutureOfArgumentAt(int wantedArgumentPosition) {
        super(wantedArgumentPosition);
    }

    @Override
    public void validateFor(InvocationOnMock invocation) {
        // The stubbed method returns a future wrapping the argument, so the argument type
        // is not expected to match the method's return type.
    }

    @Override
    public Object answer(InvocationOnMock invocation) throws Throwable {
        // The argument is wrapped in an already-completed future, so stubs of asynchronous methods
        // resolve to it immediately.
        return CompletableFuture.completedFuture(super.answer(invocation));
    }
}
