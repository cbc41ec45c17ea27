package com.vmware.vidm.common.test.testng;

import com.google.common.collect.Sets;
import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.common.media.Errors;
import com.vmware.vidm.common.test.annotation.ErrorAssertion;
import com.vmware.vidm.common.test.annotation.ExpectedError;
import com.vmware.vidm.common.test.util.ErrorAssertionUtils;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Map;
import java.util.SortedSet;

import org.testng.Assert;
import org.testng.ITestResult;
import org.testng.internal.ConstructorOrMethod;

/**
 * Test Annotation for only 1 error defined if you want to test multiple errors, use
 * {@link com.vmware.vidm.common.test.annotation.ExpectedErrors} and
 * {@link ExpectedErrorsAssertingListener}
 * <p>
 * Annotation {@link ExpectedError} is required for test method to assert {@link HttpServerException}
 *
 * @see ExpectedErrorsAssertingListener
 */
public class ExpectedErrorAssertingListener extends AbstractServerExceptionAssertingListener<ExpectedError> {

   /**
    * Holds no state, so this single instance can be shared.
    */
   public static final ExpectedErrorAssertingListener INSTANCE = new ExpectedErrorAssertingListener();

   @Override
   protected void verifyHttpServerException(HttpServerException httpServerException,
      ExpectedError expectedErrorAnnotation) {

      // The status is compared first. A mismatch fails before the response body is deserialized.
      if (httpServerException.getResponse().getStatus() != expectedErrorAnnotation.value().getStatusCode()) {
         Assert.fail(String.format(
            "[Http.Status.Not.Matched] Http status code does not match expected value [Expected:%s] [Actual:%s]",
            expectedErrorAnnotation.value().getStatusCode(),
            httpServerException.getResponse().getStatus()),
            httpServerException);
      }

      // convert actual errors to set of ErrorAssertions
      Errors actualErrors = httpServerException.getResponse().deseralize(Errors.class);
      SortedSet<ErrorAssertion> actualErrorAssertions = ErrorAssertionUtils.asAssertions(actualErrors.getErrors());

      // convert expected errors to set of ErrorAssertions
      SortedSet<ErrorAssertion> expectedAssertionErrors = asAssertions(expectedErrorAnnotation);

      // verify actual errors against expected errors
      ErrorAssertionUtils.verifyAssertionErrors(actualErrorAssertions, expectedAssertionErrors);

   }

   /**
    * Builds a one-element set. The message is passed even when it is the empty default, and the
    * parameter map is never null, even with no params.
    */
   private SortedSet<ErrorAssertion> asAssertions(ExpectedError expectedError) {

      // convert Param to Map of parameters
      Map<String, String> errorParameters = asErrorParameters(expectedError.params());

      // convert expectedError to set of ErrorAssertions
      ErrorAssertion errorAssertion = ErrorAssertion.anErrorAssertion(expectedError.key())
         .withMessage(expectedError.message())
         .withParameters(errorParameters)
         .build();
      return Sets.newTreeSet(Arrays.asList(errorAssertion));
   }

   @Override
   protected ExpectedError getAnnotation(ITestResult result) {

      ConstructorOrMethod constructorOrMethod = result.getMethod().getConstructorOrMethod();

      // Only the annotation on the test constructor or method itself is read, not one on the
      // class. Null means the listener skips this result.
      if (constructorOrMethod.getConstructor() != null) {
         Constructor<?> constructor = constructorOrMethod.getConstructor();
         return constructor.getAnnotation(ExpectedError.class);
      } else if (constructorOrMethod.getMethod() != null) {
         return constructorOrMethod.getMethod().getAnnotation(ExpectedError.class);
      }

      return null;
   }
}
