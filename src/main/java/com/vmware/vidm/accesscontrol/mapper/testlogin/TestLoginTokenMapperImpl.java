/*
 * Serves as the primary TestLoginTokenMapper bean, so plain injection receives the decorator's
 * behaviour. The two per-step conversions that the abstract decorator leaves undefined are
 * forwarded unchanged to the delegate.
 */
package com.vmware.vidm.accesscontrol.mapper.testlogin;

import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStep;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginValidationStepMedia;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class TestLoginTokenMapperImpl extends TestLoginTokenDecorator {

  /**
   * This field is separate from the parent's private delegate field, but it is injected with the
   * same qualified bean.
   */
  @Autowired
  @Qualifier("delegate")
  private TestLoginTokenMapper delegate;

  @Override
  public TestLoginValidationStepMedia toTestLoginValidationStepMedia(TestLoginValidationStep step) {
    return delegate.toTestLoginValidationStepMedia(step);
  }

  @Override
  public List<TestLoginValidationStepMedia> toTestLoginValidationStepMedias(List<TestLoginValidationStep> validationSteps) {
    return delegate.toTestLoginValidationStepMedias(validationSteps);
  }
}
