/*
 * Identifies one execution of one job by the pair of job key and execution id, optionally carrying
 * a function to run against the job afterwards. Equality, hashing and toString use only the key
 * and the id, so references that differ only in their post-processing function are equal and
 * collide as map keys.
 */
package com.vmware.vidm.calculators;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.annotation.Nullable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CalculationJobExecutionReference {
    private CalculationJobKey key;
    private String executionId;
    /**
     * Null unless withPostProcessingFunction is called; the function returns a future, so the
     * follow-up work can complete asynchronously.
     */
    private Function<CalculationJob, CompletableFuture<Void>> postProcessingFunction;

    /**
     * Leaves key and execution id null; two such instances still compare equal because
     * Objects.equals treats a pair of nulls as equal.
     */
    private CalculationJobExecutionReference() {
    }

    public CalculationJobExecutionReference(final CalculationJobKey key, final String executionId) {
        this();
        this.key = key;
        this.executionId = executionId;
    }

    public CalculationJobKey getKey() {
        return key;
    }

    public String getExecutionId() {
        return executionId;
    }

    @Nullable
    public Function<CalculationJob, CompletableFuture<Void>> getPostProcessingFunction() {
        return postProcessingFunction;
    }

    public CalculationJobExecutionReference withPostProcessingFunction(final Function<CalculationJob, CompletableFuture<Void>> postProcessingFunction) {
        this.postProcessingFunction = postProcessingFunction;
        return this;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj instanceof CalculationJobExecutionReference) {
            final CalculationJobExecutionReference other = (CalculationJobExecutionReference) obj;
            return Objects.equals(key, other.key) && Objects.equals(executionId, other.executionId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, executionId);
    }

    @Override
    public String toString() {
        // Renders as [key:executionId]; for example, a key whose toString is K with id 42 gives
        // [K:42].
        return new StringBuilder()
                .append("[")
                .append(key)
                .append(':')
                .append(executionId)
                .append(']')
                .toString();
    }
}
