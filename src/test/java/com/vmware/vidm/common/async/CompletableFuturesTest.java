package com.vmware.vidm.common.async;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class CompletableFuturesTest {

    private ExecutorService worker;

    @BeforeClass
    public void startWorker() throws Exception {
        worker = Executors.newSingleThreadExecutor();
        // the worker thread exists before any test changes the caller's context
        worker.submit(() -> { }).get();
    }

    @AfterClass
    public void stopWorker() {
        worker.shutdownNow();
    }

    @Test
    public void allOfGivesTheValuesInTheOrderOfTheFutures() {
        CompletableFuture<String> first = new CompletableFuture<>();
        CompletableFuture<String> second = new CompletableFuture<>();
        CompletableFuture<List<String>> all = CompletableFutures.allOf(List.of(first, second));

        second.complete("b");
        first.complete("a");

        assertEquals(all.join(), List.of("a", "b"));
    }

    @Test
    public void allOfFailsAsSoonAsOneFutureFails() {
        CompletableFuture<String> pending = new CompletableFuture<>();
        IllegalStateException failure = new IllegalStateException("down");
        CompletableFuture<List<String>> all =
                CompletableFutures.allOf(List.of(pending, CompletableFutures.<String>failed(failure)));

        assertTrue(all.isCompletedExceptionally());
        assertSame(expectThrows(IllegalStateException.class, () -> CompletableFutures.block(all)), failure);
    }

    @Test
    public void blockWrapsACheckedFailureInACompletionException() {
        IOException failure = new IOException("io");

        CompletionException thrown = expectThrows(CompletionException.class,
                () -> CompletableFutures.block(CompletableFutures.failed(failure)));

        assertSame(thrown.getCause(), failure);
    }

    @Test
    public void blockWithTimeoutGivesUpWithATimeoutException() {
        CompletionException thrown = expectThrows(CompletionException.class,
                () -> CompletableFutures.block(new CompletableFuture<String>(), 20));

        assertTrue(thrown.getCause() instanceof TimeoutException);
    }

    @Test
    public void supplyAsyncRunsWithTheCallersContext() {
        ClassLoader callerLoader = new URLClassLoader(new URL[0]);
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(callerLoader);
        try {
            CompletableFuture<ClassLoader> seen = CompletableFutures.supplyAsync(
                    () -> Thread.currentThread().getContextClassLoader(), worker);
            assertSame(seen.join(), callerLoader);
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    @Test
    public void delayedExecutorRunsLaterWithTheContextOfSubmission() {
        ClassLoader callerLoader = new URLClassLoader(new URL[0]);
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        CompletableFuture<ClassLoader> seen = new CompletableFuture<>();
        long start = System.nanoTime();
        Thread.currentThread().setContextClassLoader(callerLoader);
        try {
            new DelayedExecutor(100, TimeUnit.MILLISECONDS, worker)
                    .execute(() -> seen.complete(Thread.currentThread().getContextClassLoader()));
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }

        assertSame(seen.join(), callerLoader);
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 100);
    }
}
