/*
 * Wraps the delegate mapper's token conversions and fills in what the delegate leaves out. It adds
 * a test-login URI built with the tenant URI normalizer plus token and tenant query parameters.
 * Each debug step's message is localized through the Spring MessageSource in the request's locale.
 * For authorization warning steps, the warning detail is rebuilt from a formatted message that
 * takes the step's reason code as its argument.
 */
package com.vmware.vidm.accesscontrol.mapper.testlogin;

import com.vmware.vidm.accesscontrol.AccessControlUriHelper;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginToken;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStep;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginTokenDetailsMedia;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginTokenMedia;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginValidationStepMedia;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginValidationStepType;
import com.vmware.vidm.accesscontrol.util.LocaleUtil;

import io.vertx.ext.web.RoutingContext;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;

public abstract class TestLoginTokenDecorator implements TestLoginTokenMapper {

  /**
   * Receives the bean qualified as delegate, which does the field-by-field copy; this class only
   * post-processes what that bean returns.
   */
  @Autowired
  @Qualifier("delegate")
  private TestLoginTokenMapper delegate;
  @Autowired
  private MessageSource messageSource;
  @Autowired
  private AccessControlUriHelper uriHelper;

  @Override
  public TestLoginTokenDetailsMedia toTestLoginTokenDetailsMedia(final TestLoginToken testLoginToken, final List<TestLoginValidationStep> validationSteps, final RoutingContext routingContext) {
    TestLoginTokenDetailsMedia testLoginTokenDetailsMedia = delegate.toTestLoginTokenDetailsMedia(testLoginToken, validationSteps, routingContext);
    testLoginTokenDetailsMedia.setTestLoginUri(normalizeTestLoginTokenUri(routingContext, testLoginToken.getToken(), testLoginToken.getTenantId()));
    // Each step message is treated as a message key and replaced by its localized text before the
    // warning detail of that step is handled.
    testLoginTokenDetailsMedia.getDebugInformation().forEach(step -> {
      step.setMessage(fromMessageKeyToMessageSource(step.getMessage(), routingContext));
      maybeAddAuthWarningMessage(step, routingContext);
    });
    return testLoginTokenDetailsMedia;
  }

  @Override
  public TestLoginTokenMedia toTestLoginTokenMedia(final TestLoginToken testLoginToken, final RoutingContext routingContext) {
    TestLoginTokenMedia testLoginTokenMedia = delegate.toTestLoginTokenMedia(testLoginToken, routingContext);
    testLoginTokenMedia.setTestLoginUri(normalizeTestLoginTokenUri(routingContext, testLoginToken.getToken(), testLoginToken.getTenantId()));
    return testLoginTokenMedia;
  }

  /**
   * Only steps of the authorization warning type whose debug details are a Map are changed. The
   * reason_code entry is removed in every such case, because it is evaluated as the format
   * argument, but the formatted text replaces warning only if that key already exists.
   */
  private void maybeAddAuthWarningMessage(final TestLoginValidationStepMedia step, final RoutingContext routingContext) {
    if (step.getStep() == TestLoginValidationStepType.TEST_LOGIN_AUTHORIZATION_WARNING && step.getDebugDetails() instanceof Map<?, ?> detailsRaw) {
      Map<String, String> details = (Map<String, String>) detailsRaw;
      details.replace(
        "warning",
        MessageFormat.format(
          fromMessageKeyToMessageSource("test.login.steps.test-login.authorization-warning.details", routingContext),
          details.remove("reason_code")
        )
      );
    }
  }

  /**
   * Any /acs/t/ plus tenant id segment in the normalized path is cut out, and then token and
   * tenant are appended as query parameters; for example, token abc and tenant acme give
   * ?token=abc&tenant=acme.
   */
  private String normalizeTestLoginTokenUri(final RoutingContext routingContext, final String token, final String tenantId) {
    return uriHelper.aTenantUriNormalizer(routingContext).normalize("/acs/vidb/ui/test-login").replace("/acs/t/" + tenantId, "") + String.format("?token=%s&tenant=%s", token, tenantId);
  }

  private String fromMessageKeyToMessageSource(final String messageKey, final RoutingContext routingContext) {
    // Passing the key as the default message means a key with no entry comes back unchanged
    // instead of raising an exception.
    return messageSource.getMessage(messageKey, null, messageKey, LocaleUtil.getLocale(routingContext));
  }
}
