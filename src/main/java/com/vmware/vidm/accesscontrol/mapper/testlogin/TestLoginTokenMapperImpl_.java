/*
 * Copies test-login model objects field by field into response media, and maps the model status
 * and step type enums to the media enums by constant name. It is registered as the bean qualified
 * delegate, which the decorator wraps. Token mappings copy the token, created date and expiration
 * date. The details mapping also converts the step list and computes the overall status through
 * the interface's default method. Null inputs give null results rather than exceptions, except
 * that an enum constant with no matching case throws.
 */
package com.vmware.vidm.accesscontrol.mapper.testlogin;

import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginToken;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStep;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginTokenDetailsMedia;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginTokenMedia;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginValidationStepMedia;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginValidationStepStatus;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginValidationStepType;

import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("delegate")
public class TestLoginTokenMapperImpl_ implements TestLoginTokenMapper {

  @Override
  public TestLoginTokenMedia toTestLoginTokenMedia(TestLoginToken testLoginToken, RoutingContext routingContext) {
    // Null is returned only when every argument is null; a context on its own still produces an
    // empty media object with no token fields set.
    if (testLoginToken == null && routingContext == null) {
      return null;
    }

    // The test-login URI is not set here; the decorator sets it after this method returns.
    TestLoginTokenMedia testLoginTokenMedia = new TestLoginTokenMedia();

    if (testLoginToken != null) {
      testLoginTokenMedia.setToken(testLoginToken.getToken());
      testLoginTokenMedia.setCreatedDate(testLoginToken.getCreatedDate());
      testLoginTokenMedia.setExpirationDate(testLoginToken.getExpirationDate());
    }

    return testLoginTokenMedia;
  }

  @Override
  public TestLoginTokenDetailsMedia toTestLoginTokenDetailsMedia(TestLoginToken testLoginToken, List<TestLoginValidationStep> validationSteps, RoutingContext routingContext) {
    // This follows the same all-null rule as the plain token mapping. If only the steps or the
    // context are given, the token fields stay unset but the steps and status are still filled.
    if (testLoginToken == null && validationSteps == null && routingContext == null) {
      return null;
    }

    TestLoginTokenDetailsMedia testLoginTokenDetailsMedia = new TestLoginTokenDetailsMedia();

    if (testLoginToken != null) {
      testLoginTokenDetailsMedia.setToken(testLoginToken.getToken());
      testLoginTokenDetailsMedia.setCreatedDate(testLoginToken.getCreatedDate());
      testLoginTokenDetailsMedia.setExpirationDate(testLoginToken.getExpirationDate());
    }

    // A null step list gives null debug information, while toTestLoginStatus turns the same null
    // into NONE.
    testLoginTokenDetailsMedia.setDebugInformation(toTestLoginValidationStepMedias(validationSteps));
    testLoginTokenDetailsMedia.setTestLoginStatus(toTestLoginStatus(validationSteps));

    return testLoginTokenDetailsMedia;
  }

  @Override
  public TestLoginValidationStepMedia toTestLoginValidationStepMedia(TestLoginValidationStep step) {
    if (step == null) {
      return null;
    }

    TestLoginValidationStepMedia testLoginValidationStepMedia = new TestLoginValidationStepMedia();

    // Status and step type are converted between the model and media enums of the same names,
    // while message, details and dates are set straight from the step's getters.
    testLoginValidationStepMedia.setStatus(testLoginValidationStepStatusToTestLoginValidationStepStatus(step.getStatus()));
    testLoginValidationStepMedia.setStep(testLoginValidationStepTypeToTestLoginValidationStepType(step.getStep()));
    testLoginValidationStepMedia.setMessage(step.getMessage());
    testLoginValidationStepMedia.setDebugDetails(step.getDebugDetails());
    testLoginValidationStepMedia.setCreatedDate(step.getCreatedDate());

    return testLoginValidationStepMedia;
  }

  @Override
  public List<TestLoginValidationStepMedia> toTestLoginValidationStepMedias(List<TestLoginValidationStep> validationSteps) {
    // Each element goes through toTestLoginValidationStepMedia on this same instance, so a null
    // list is the only case that returns null here.
    if (validationSteps == null) {
      return null;
    }

    // The list is presized to the input size and keeps the input's order; a null element maps to a
    // null entry.
    List<TestLoginValidationStepMedia> list = new ArrayList<TestLoginValidationStepMedia>(validationSteps.size());
    for (TestLoginValidationStep testLoginValidationStep : validationSteps) {
      list.add(toTestLoginValidationStepMedia(testLoginValidationStep));
    }

    return list;
  }

  /**
   * Maps by constant name: SUCCESS, FAILURE and NONE each go to the media constant of the same
   * name, and null stays null.
   */
  protected TestLoginValidationStepStatus testLoginValidationStepStatusToTestLoginValidationStepStatus(com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepStatus testLoginValidationStepStatus) {
    if (testLoginValidationStepStatus == null) {
      return null;
    }

    TestLoginValidationStepStatus testLoginValidationStepStatus1;

    switch (testLoginValidationStepStatus) {
      case SUCCESS:
        testLoginValidationStepStatus1 = TestLoginValidationStepStatus.SUCCESS;
        break;
      case FAILURE:
        testLoginValidationStepStatus1 = TestLoginValidationStepStatus.FAILURE;
        break;
      case NONE:
        testLoginValidationStepStatus1 = TestLoginValidationStepStatus.NONE;
        break;
      default:
        // Any model constant other than these three fails here with an IllegalArgumentException
        // instead of being mapped.
        throw new IllegalArgumentException( "Unexpected enum constant: " + testLoginValidationStepStatus );
    }

    return testLoginValidationStepStatus1;
  }

  /**
   * Each listed step type, covering token validation, the validation result, the authorization
   * warning and the OIDC and SAML stages, maps to the media constant of the same name; null stays
   * null.
   */
  protected TestLoginValidationStepType testLoginValidationStepTypeToTestLoginValidationStepType(com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepType testLoginValidationStepType) {
    if (testLoginValidationStepType == null) {
      return null;
    }

    TestLoginValidationStepType testLoginValidationStepType1;

    switch (testLoginValidationStepType) {
      case TEST_LOGIN_TOKEN_VALIDATION:
        testLoginValidationStepType1 = TestLoginValidationStepType.TEST_LOGIN_TOKEN_VALIDATION;
        break;
      case TEST_LOGIN_VALIDATION_RESULT:
        testLoginValidationStepType1 = TestLoginValidationStepType.TEST_LOGIN_VALIDATION_RESULT;
        break;
      case TEST_LOGIN_AUTHORIZATION_WARNING:
        testLoginValidationStepType1 = TestLoginValidationStepType.TEST_LOGIN_AUTHORIZATION_WARNING;
        break;
      case OIDC_DISCOVERY:
        testLoginValidationStepType1 = TestLoginValidationStepType.OIDC_DISCOVERY;
        break;
      case OIDC_AUTHORIZATION_REQUEST:
        testLoginValidationStepType1 = TestLoginValidationStepType.OIDC_AUTHORIZATION_REQUEST;
        break;
      case OIDC_REDIRECT_CALLBACK:
        testLoginValidationStepType1 = TestLoginValidationStepType.OIDC_REDIRECT_CALLBACK;
        break;
      case OIDC_ID_TOKEN_EXCHANGE:
        testLoginValidationStepType1 = TestLoginValidationStepType.OIDC_ID_TOKEN_EXCHANGE;
        break;
      case OIDC_ID_TOKEN_VALIDATION:
        testLoginValidationStepType1 = TestLoginValidationStepType.OIDC_ID_TOKEN_VALIDATION;
        break;
      case OIDC_ATTRIBUTE_MAPPING:
        testLoginValidationStepType1 = TestLoginValidationStepType.OIDC_ATTRIBUTE_MAPPING;
        break;
      case OIDC_USERINFO:
        testLoginValidationStepType1 = TestLoginValidationStepType.OIDC_USERINFO;
        break;
      case OIDC_PROVISIONING:
        testLoginValidationStepType1 = TestLoginValidationStepType.OIDC_PROVISIONING;
        break;
      case SAML_METADATA_LOAD:
        testLoginValidationStepType1 = TestLoginValidationStepType.SAML_METADATA_LOAD;
        break;
      case SAML_AUTHN_REQUEST:
        testLoginValidationStepType1 = TestLoginValidationStepType.SAML_AUTHN_REQUEST;
        break;
      case SAML_REDIRECT_CALLBACK:
        testLoginValidationStepType1 = TestLoginValidationStepType.SAML_REDIRECT_CALLBACK;
        break;
      case SAML_RESPONSE_PARSING:
        testLoginValidationStepType1 = TestLoginValidationStepType.SAML_RESPONSE_PARSING;
        break;
      case SAML_ASSERTION_VALIDATION:
        testLoginValidationStepType1 = TestLoginValidationStepType.SAML_ASSERTION_VALIDATION;
        break;
      case SAML_ATTRIBUTE_MAPPING:
        testLoginValidationStepType1 = TestLoginValidationStepType.SAML_ATTRIBUTE_MAPPING;
        break;
      case SAML_PROVISIONING:
        testLoginValidationStepType1 = TestLoginValidationStepType.SAML_PROVISIONING;
        break;
      default:
        // A model step type with no case here makes the whole list mapping fail, because
        // toTestLoginValidationStepMedias calls this conversion for every step.
        throw new IllegalArgumentException( "Unexpected enum constant: " + testLoginValidationStepType );
    }

    return testLoginValidationStepType1;
  }
}
