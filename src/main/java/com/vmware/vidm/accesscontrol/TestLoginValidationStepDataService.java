/*
 * Declares asynchronous storage for test-login validation steps: callers obtain a step object,
 * save it, and later read back all steps recorded against one test-login token id.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStep;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface TestLoginValidationStepDataService {
    TestLoginValidationStep aTestLoginValidationStep();

    CompletableFuture<TestLoginValidationStep> saveTestLoginValidationStep(final TestLoginValidationStep testLoginValidationStep);

    CompletableFuture<List<TestLoginValidationStep>> getTestLoginValidationStepsByTestLoginTokenId(
            final Integer testLoginTokenId
    );
}
