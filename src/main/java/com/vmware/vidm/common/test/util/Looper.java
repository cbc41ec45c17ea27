/*
 * Polls a supplier until a criteria function accepts its result or a timeout passes. Fluent
 * setters configure the timeout (5 seconds by default), the pause between calls (50 ms by
 * default), whether results are logged and whether a timeout throws. loop() calls the supplier,
 * logs the attempt and returns the result as soon as the criteria holds; otherwise it sleeps and
 * tries again. Any exception from the supplier or the criteria ends the loop at once, and on
 * timeout it either throws or returns the last result.
 */
package com.vmware.vidm.common.test.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Nullable;

import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looper Test Helper. Performs a loop until criteria met or Timeout.
 * <br/>
 *
 * Options : Timeout in seconds (default is 5s), criteria, sleep in between loops (default is 50msec),
 * fail options (failOnTimeout = true, isVerbose = true)
 */
public class Looper<T>
{
    /**
     * Shared serializer used only to render results as JSON in log and exception messages.
     */
    private static final ObjectMapper jsonWriter = new ObjectMapper();

    private static final Logger logger = LoggerFactory.getLogger(Looper.class);

    private int timeoutInSeconds = 5;

    private long sleepBetweenLoops = 50;

    /**
     * With no criteria set, no result is accepted, so loop runs until the timeout or an exception.
     */
    private Function<T, Boolean> criteria;

    private boolean failOnTimeout = true;

    private boolean isVerbose = true;

    public Looper<T> withTimeoutInSeconds(int timeout)
    {
        this.timeoutInSeconds = timeout;
        return this;
    }

    public Looper<T> withSleepInMilliSeconds(long sleepBetweenLoops)
    {
        this.sleepBetweenLoops = sleepBetweenLoops;
        return this;
    }

    public Looper<T> silently()
    {
        this.isVerbose = false;
        return this;
    }

    public Looper<T> until(final Function<T, Boolean> criteria)
    {
        this.criteria = criteria;
        return this;
    }

    public Looper<T> failOnTimeout()
    {
        return failOnTimeout(true);
    }

    public Looper<T> failOnTimeout(boolean failOnTimeout)
    {
        this.failOnTimeout = failOnTimeout;
        return this;
    }

    @Nullable
    public T loop(Supplier<T> supplier)
    {
        final long startTime = System.currentTimeMillis();

        T result = null;

        int loopCounter = 1;

        // For the default of 5 seconds this is 5000 ms; with 50 ms pauses and an instant supplier
        // that allows roughly 100 calls.
        long timeoutInMilliSeconds = timeoutInSeconds * 1000;

        // The check is <=, so with a non-negative timeout the supplier runs at least once. Because
        // the sleep follows each call, the total time can exceed the timeout by up to one pause
        // plus one call.
        while ((System.currentTimeMillis() - startTime) <= timeoutInMilliSeconds)
        {
            /** invoke and store result */
            try
            {
                result = supplier.get();

                // Silent mode drops only the serialized result; the attempt number is still logged
                // at info level.
                logger.info("Loop # " + loopCounter + (isVerbose ? " [Execution Result : " + toString(result) + "]" : ""));

                /** check if criteria is met then return successful result */
                if (criteria != null && criteria.apply(result))
                {
                    return result;
                }

            }
            catch (Exception e)
            {
                // Exceptions are not retried. The message carries the last result obtained: the
                // current one if the criteria threw, the previous one if the supplier threw.
                logger.error("Loop Execution Exception : " + e, e);
                throw new RuntimeException(e.getClass() + " encountered during loop # " + loopCounter
                                           + ", last known result : " + toString(result), e);
            }

            try
            {
                Thread.sleep(sleepBetweenLoops);
                loopCounter++;
            }
            catch (InterruptedException e)
            {
                // An interrupted sleep aborts the loop instead of continuing to poll.
                throw new RuntimeException(e);
            }

        }

        /** ended up with timeout fail if requested */
        if (failOnTimeout)
        {
            long duration = System.currentTimeMillis() - startTime;
            throw new RuntimeException("Could not satisfy criteria within '" + duration + "' milliseconds, last known result : "
                                       + toString(result));
        }

        /** return last known supplied result */
        return result;
    }

    private String toString(Object object)
    {
        try
        {
            // Falls back to String.valueOf when Jackson cannot serialize the object, so such a
            // value still appears in messages.
            return jsonWriter.writeValueAsString(object);
        }
        catch (Exception e)
        {
            return String.valueOf(object);
        }
    }
}
