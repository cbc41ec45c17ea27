/*
 * TestNG listener base that, after each invocation whose method or constructor carries the
 * subclass's annotation T, requires the recorded exception to be an HttpServerException and hands
 * it to the subclass check. When the exception is missing or of another type, Assert.fail throws
 * inside the try, and the catch records that AssertionError as the test failure. When the check
 * passes and the test failed with that very exception, the result is flipped to success.
 * Subclasses supply both getAnnotation and verifyHttpServerException.
 */
package com.vmware.vidm.common.test.testng;

import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.common.test.annotation.Param;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.Assert;
import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener;
import org.testng.ITestResult;

/**
 * Generic Listener for {@link HttpServerException} assertion, concrete implementation requires implement
 * {@link #verifyHttpServerException}
 *
 * @param <T>
 */
public abstract class AbstractServerExceptionAssertingListener<T> implements IInvokedMethodListener {

   private static final Logger logger = LoggerFactory
      .getLogger(AbstractServerExceptionAssertingListener.class.getName());

   @Override
   public void beforeInvocation(IInvokedMethod method, ITestResult testResult) {
      // Nothing to do before invocation so far.
   }

   @Override
   public void afterInvocation(IInvokedMethod method, ITestResult result) {

      // A null annotation means the test is not managed by this listener, and its result is left
      // untouched.
      T expectedErrorAnnotation = getAnnotation(result);

      if (expectedErrorAnnotation != null) {
         // Unwraps a reflective InvocationTargetException to the exception the test itself threw.
         Throwable throwable = getException(result);
         try {

            HttpServerException httpServerException = getHttpServerException(throwable);
            verifyHttpServerException(httpServerException, expectedErrorAnnotation);

            // modify status in order to mark test as successful
            if (result.getStatus() == ITestResult.FAILURE && httpServerException == result.getThrowable()) {
               result.setThrowable(null);
               result.setStatus(ITestResult.SUCCESS);
            }

         } catch (Throwable assertionError) {
            result.setStatus(ITestResult.FAILURE);
            result.setThrowable(assertionError);
            logger.error("Http Server Error -" + throwable);
            logger.error("Test Failure [" + result.getName() + "] - " + assertionError);

         }

      }

   }

   /**
    * Verify {@link HttpServerException}
    *
    * @param httpServerException
    * @param expectedErrorAnnotation
    */
   protected abstract void verifyHttpServerException(HttpServerException httpServerException,
      T expectedErrorAnnotation);

   /**
    * Extract {@link HttpServerException}
    */
   protected HttpServerException getHttpServerException(Throwable throwable) {

      // Assert.fail throws, so the instanceof check and the cast below are never reached with
      // null.
      if (throwable == null) {
         Assert.fail(
            "[Exception.Not.Found] " + HttpServerException.class.getSimpleName() + " is expected to be thrown from this method "
               + ", but no exception found");
      }

      if (!(throwable instanceof HttpServerException)) {
         Assert.fail("[Exception.Not.Matched] " + HttpServerException.class.getSimpleName()
            + " is expected to be thrown from this method "
            + ", instead found - " + throwable,
            throwable);
      }

      return (HttpServerException) throwable;

   }

   /**
    * Convert {@link Param}s to parameters
    */
   protected Map<String, String> asErrorParameters(Param[] params) {
      // Each Param becomes a map entry; when two Params share a name, the later value overwrites
      // the earlier one, and an omitted value is stored as the empty string.
      Map<String, String> parameters = new HashMap<>();

      for (Param param : params) {

         parameters.put(param.name(), param.value());

      }
      return parameters;

   }

   private Throwable getException(ITestResult testResult) {
      Throwable throwable = testResult.getThrowable();
      // Only one level of wrapping is removed.
      if (throwable != null && throwable instanceof InvocationTargetException) {
         return ((InvocationTargetException) throwable).getCause();
      }
      return throwable;
   }

   /**
    * Extract annotation for concrete implementation
    *
    * @return annotation
    */
   protected abstract T getAnnotation(ITestResult result);

}
