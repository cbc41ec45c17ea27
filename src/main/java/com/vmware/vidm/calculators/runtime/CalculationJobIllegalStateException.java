/*
 * Unchecked exception for a calculation job found in an unexpected state. Its static factories
 * build a message from expected and actual values and append a caller-supplied details object in
 * its string form. Each factory returns the exception rather than throwing it, so callers can
 * throw it or use it to fail a future.
 */
package com.vmware.vidm.calculators.runtime;

import com.vmware.vidm.calculators.CalculationJobExecutionOutcome;
import com.vmware.vidm.calculators.CalculationJobKey;
import com.vmware.vidm.calculators.CalculationJobState;

import java.util.Arrays;

public class CalculationJobIllegalStateException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;	
	
	public CalculationJobIllegalStateException(String message) {
		super(message);
	}
	
	/**
	 * The type is taken as a plain string, and both type and key are concatenated through their
	 * string forms.
	 */
	public static CalculationJobIllegalStateException forNotFound(String type,
			CalculationJobKey key) {
		return new CalculationJobIllegalStateException(
				"CalculationJob not found [Type: " + type + ", Key: " + key +  "]");
	}
	
	public static CalculationJobIllegalStateException forExecutionNotPresent(Object details) {
		return new CalculationJobIllegalStateException("Execution is null : " + details);
	}
	
	public static CalculationJobIllegalStateException forExecutionIdMismatch(String expected,
			String actual, Object details) {
		return new CalculationJobIllegalStateException(
				String.format("Execution id mismatch [Expected: %s, Actual: %s] -  %s",
						expected, actual, details));
	}	
	
	public static CalculationJobIllegalStateException forInstanceMismatch(String expected,
			String actual, Object details) {
		return new CalculationJobIllegalStateException(
				String.format("Executing instance mismatch [Expected: %s, Actual: %s] -  %s",
						expected, actual, details));
	}

	/**
	 * %b prints the two booleans as true or false, so the message shows whether the caller
	 * expected the state to be expired and whether it actually was.
	 */
	public static CalculationJobIllegalStateException forStateExpirationMismatch(
			CalculationJobState state, boolean isExpiredStateExpected, boolean isExpiredStateActual, Object details) {
		return new CalculationJobIllegalStateException(
				String.format("State expiration mismatch [State: %s, ExpectedExpired: %b, ActualExpired: %b] - %s",
						state, isExpiredStateExpected, isExpiredStateActual, details));
	}	
	
	/**
	 * Arrays.toString prints the elements of the expected states array rather than its identity; a
	 * null array prints as null.
	 */
	public static CalculationJobIllegalStateException forStateMismatch(
			CalculationJobState[] expectedStates, CalculationJobState actualState, Object details) {
		return new CalculationJobIllegalStateException(
				String.format("State mismatch [Expected: %s, Actual: %s] - %s",
						Arrays.toString(expectedStates), actualState, details));
	}

	/**
	 * Reports an outcome that is missing its completion checkpoint; the outcome is printed through
	 * its string form.
	 */
	public static CalculationJobIllegalStateException forMissingCompletionCheckpoint(
			CalculationJobExecutionOutcome outcome, Object details) {
		return new CalculationJobIllegalStateException(
				String.format("Completion checkpoint missing for success[Outcome: %s] - %s",
						outcome, details));
	}		
	
	
}
