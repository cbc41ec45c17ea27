/*
 * Declares MapStruct conversions from stored test-login tokens and validation steps to their
 * response media, with a decorator applied on top of them. It also derives the overall test-login
 * status from the list of steps, which the details mapping uses through an expression.
 */
package com.vmware.vidm.accesscontrol.mapper.testlogin;

import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginToken;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStep;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepType;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginTokenDetailsMedia;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginTokenMedia;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginValidationStepMedia;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginValidationStepStatus;

import io.vertx.ext.web.RoutingContext;

import java.util.List;
import java.util.Optional;

import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;

/**
 * IGNORE keeps target properties that have no source, such as the URI that the decorator sets,
 * from being reported.
 */
@Mapper(
    unmappedTargetPolicy = ReportingPolicy.IGNORE
)
@DecoratedWith(TestLoginTokenDecorator.class)
public interface TestLoginTokenMapper {
  TestLoginTokenMedia toTestLoginTokenMedia(final TestLoginToken testLoginToken, final RoutingContext routingContext);

  @Mappings({
      // Steps become debug entries in the same order, while the status is computed from the same
      // raw model steps rather than from the mapped ones.
      @Mapping(target = "debugInformation", source = "validationSteps"),
      @Mapping(target = "testLoginStatus", expression = "java(toTestLoginStatus(validationSteps))")
  })
  TestLoginTokenDetailsMedia toTestLoginTokenDetailsMedia(final TestLoginToken testLoginToken, final List<TestLoginValidationStep> validationSteps, final RoutingContext routingContext);

  TestLoginValidationStepMedia toTestLoginValidationStepMedia(final TestLoginValidationStep step);

  List<TestLoginValidationStepMedia> toTestLoginValidationStepMedias(final List<TestLoginValidationStep> validationSteps);

  /**
   * The first validation result step decides alone: SUCCESS if its status is SUCCESS, and FAILURE
   * for anything else. Without one, a warning step makes the result SUCCESS unless some step
   * failed; with neither, any failure gives FAILURE and otherwise NONE. Example: token validation
   * SUCCESS plus a warning gives SUCCESS, but the same list without the warning gives NONE.
   */
  default TestLoginValidationStepStatus toTestLoginStatus(final List<TestLoginValidationStep> validationSteps) {
    if (validationSteps == null || validationSteps.isEmpty()) {
      return TestLoginValidationStepStatus.NONE;
    } else {
      Optional<TestLoginValidationStep> finalStep = validationSteps.stream().filter(step -> TestLoginValidationStepType.TEST_LOGIN_VALIDATION_RESULT.equals(step.getStep())).findFirst();
      if (finalStep.isPresent()) {
        return com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepStatus.SUCCESS.equals(finalStep.get().getStatus()) ? TestLoginValidationStepStatus.SUCCESS : TestLoginValidationStepStatus.FAILURE;
      }

      boolean hasWarningStep = validationSteps.stream().anyMatch(step -> TestLoginValidationStepType.TEST_LOGIN_AUTHORIZATION_WARNING.equals(step.getStep()));
      if (hasWarningStep) {
        boolean hasFailure = validationSteps.stream().anyMatch(step -> com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepStatus.FAILURE.equals(step.getStatus()));
        return hasFailure ? TestLoginValidationStepStatus.FAILURE : TestLoginValidationStepStatus.SUCCESS;
      }

      boolean hasFailure = validationSteps.stream().anyMatch(step -> com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepStatus.FAILURE.equals(step.getStatus()));
      return hasFailure ? TestLoginValidationStepStatus.FAILURE : TestLoginValidationStepStatus.NONE;
    }
  }
}
