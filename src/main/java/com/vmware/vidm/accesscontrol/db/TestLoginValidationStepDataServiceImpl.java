/*
 * Saves and lists the validation steps recorded for a test login token, running each repository
 * call on the shared database executor. A step must be the TestLoginValidationStepDb entity handed
 * out by aTestLoginValidationStep to pass the save's type check. The save logs the stored id,
 * token id and step at debug level. The listing returns the repository's steps for one token id,
 * and both chains send failures to the inherited convertAndThrow.
 */
package com.vmware.vidm.accesscontrol.db;

import static java.util.concurrent.CompletableFuture.supplyAsync;

import com.vmware.vidm.accesscontrol.TestLoginValidationStepDataService;
import com.vmware.vidm.accesscontrol.db.entity.TestLoginValidationStepDb;
import com.vmware.vidm.accesscontrol.db.repository.TestLoginValidationStepRepository;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStep;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Nonnull
@TraceSubsegment
public class TestLoginValidationStepDataServiceImpl extends AbstractDataServiceImpl implements TestLoginValidationStepDataService {

    private static final Logger log = LoggerFactory.getLogger(TestLoginValidationStepDataServiceImpl.class);

    private final TestLoginValidationStepRepository testLoginValidationStepRepository;
    private final ContextPassingExecutor executor;

    /**
     * Constructor injection with the same qualified database executor the other data services here
     * use.
     */
    public TestLoginValidationStepDataServiceImpl(@Qualifier("dbOperationsExecutor") final ContextPassingExecutor executor,
            final TestLoginValidationStepRepository testLoginValidationStepRepository) {
        this.testLoginValidationStepRepository = testLoginValidationStepRepository;
        this.executor = executor;
    }

    /**
     * Hands out the entity type that the save path's type check accepts.
     */
    @Override
    public TestLoginValidationStep aTestLoginValidationStep() {
        return new TestLoginValidationStepDb();
    }

    @Override
    public CompletableFuture<TestLoginValidationStep> saveTestLoginValidationStep(final TestLoginValidationStep testLoginValidationStep) {
        // The type check runs inside the supplier, so an unsupported step fails the future with
        // IllegalArgumentException. The logged id is the one on the entity returned by save.
        return supplyAsync(() -> testLoginValidationStepRepository.save(asTestLoginValidationStepsDb(testLoginValidationStep)), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(testLoginValidationStepDb -> {
                    log.debug("Successfully saved test login validation step with id {}, token: {} and type: {}",
                            testLoginValidationStepDb.getId(),
                            testLoginValidationStepDb.getTestLoginTokenId(),
                            testLoginValidationStepDb.getStep());
                    return testLoginValidationStepDb;
                });
    }

    @Override
    public CompletableFuture<List<TestLoginValidationStep>> getTestLoginValidationStepsByTestLoginTokenId(final Integer testLoginTokenId) {
        // The repository list is returned as is, with no per-element cast stage as in the token
        // service's list reads.
        return supplyAsync(() -> testLoginValidationStepRepository.findByTestLoginTokenIdOrderByCreatedDateAsc(testLoginTokenId), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * A null argument fails instanceof and then throws NullPointerException from getClass, not
     * IllegalArgumentException.
     */
    private TestLoginValidationStepDb asTestLoginValidationStepsDb(final Object obj) {
        if (!(obj instanceof TestLoginValidationStepDb)) {
            throw new IllegalArgumentException("Unsupported entity type : " + obj.getClass());
        }
        return (TestLoginValidationStepDb) obj;
    }
}
