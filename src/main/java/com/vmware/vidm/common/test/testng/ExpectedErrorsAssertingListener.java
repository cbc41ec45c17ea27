/*
 * Asserts tests annotated with ExpectedErrors: the thrown HttpServerException must have the
 * annotated HTTP status, and its response body, read as Errors, is converted into sorted
 * ErrorAssertions and compared with those built from each annotated Error. Status is checked
 * first, so a wrong status fails before the body is read. Annotation lookup, exception unwrapping
 * and result handling are inherited from the abstract listener.
 */
package com.vmware.vidm.common.test.testng;

import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.common.media.Errors;
import com.vmware.vidm.common.test.annotation.ErrorAssertion;
import com.vmware.vidm.common.test.annotation.ExpectedErrors;
import com.vmware.vidm.common.test.util.ErrorAssertionUtils;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.testng.Assert;
import org.testng.ITestResult;
import org.testng.internal.ConstructorOrMethod;

/**
 * Assert test with multiple defines {@link com.vmware.vidm.common.test.annotation.Error}
 * <p>
 * Annotation {@link ExpectedErrors} is required for test method to assert multiple errors
 *
 * @see com.vmware.vidm.common.test.annotation.Error
 * @see ExpectedErrors
 * @see ExpectedErrorAssertingListener
 */
public class ExpectedErrorsAssertingListener extends AbstractServerExceptionAssertingListener<ExpectedErrors> {

   /**
    * Shared stateless instance; the listener keeps no fields, so one object can serve every test.
    */
   public static final ExpectedErrorsAssertingListener INSTANCE = new ExpectedErrorsAssertingListener();

   @Override
   protected void verifyHttpServerException(HttpServerException httpServerException,
      ExpectedErrors expectedErrorAnnotation) {

      // Assert.fail throws, so the body is not deserialized when the status differs; for example,
      // an expected BAD_REQUEST (400) against an actual 404 stops here.
      if (httpServerException.getResponse().getStatus() != expectedErrorAnnotation.value().getStatusCode()) {
         Assert.fail(String.format(
            "[Http.Status.Not.Matched] Http status code does not match expected value [Expected:%s] [Actual:%s]",
            expectedErrorAnnotation.value().getStatusCode(),
            httpServerException.getResponse().getStatus()),
            httpServerException);
      }

      // convert actual errors to set of ErrorAssertions
      Errors actualErrors = httpServerException.getResponse().deseralize(Errors.class);
      // Both sides become SortedSets ordered by key, so ErrorAssertionUtils compares them without
      // regard to the order of errors in the response or the annotation.
      SortedSet<ErrorAssertion> actualErrorAssertions = ErrorAssertionUtils.asAssertions(actualErrors.getErrors());

      // convert expected errors to set of ErrorAssertions
      SortedSet<ErrorAssertion> expectedAssertionErrors = asAssertions(expectedErrorAnnotation);

      // verify actual errors against expected errors
      ErrorAssertionUtils.verifyAssertionErrors(actualErrorAssertions, expectedAssertionErrors);

   }

   private SortedSet<ErrorAssertion> asAssertions(ExpectedErrors expectedError) {
      // Because ErrorAssertion orders by key, two Error entries with the same key collapse into
      // one expected assertion.
      SortedSet<ErrorAssertion> errorAssertions = new TreeSet<>();
      // An empty errors array yields an empty expected set, so only the status and the comparison
      // against no expected errors remain.
      if (expectedError.errors().length > 0) {
         for (com.vmware.vidm.common.test.annotation.Error error : expectedError.errors()) {

            errorAssertions.add(asErrorAssertion(error));

         }
      }
      return errorAssertions;
   }

   private ErrorAssertion asErrorAssertion(com.vmware.vidm.common.test.annotation.Error error) {
      // convert Param to Map of parameters
      Map<String, String> errorParameters = asErrorParameters(error.params());

      // Message defaults to the empty string when the annotation omits it, and parameters are
      // always a non-null map, empty when there are no params.
      return ErrorAssertion.anErrorAssertion(error.key())
         .withMessage(error.message())
         .withParameters(errorParameters)
         .build();
   }

   @Override
   protected ExpectedErrors getAnnotation(ITestResult result) {

      // The constructor is checked before the method; a null result makes the base listener skip
      // the test.
      ConstructorOrMethod constructorOrMethod = result.getMethod().getConstructorOrMethod();

      if (constructorOrMethod.getConstructor() != null) {
         Constructor<?> constructor = constructorOrMethod.getConstructor();
         return constructor.getAnnotation(ExpectedErrors.class);
      } else if (constructorOrMethod.getMethod() != null) {
         return constructorOrMethod.getMethod().getAnnotation(ExpectedErrors.class);
      }

      return null;
   }

}
