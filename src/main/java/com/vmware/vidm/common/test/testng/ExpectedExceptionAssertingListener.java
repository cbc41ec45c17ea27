/*
 * TestNG listener that, after each invocation annotated with ExpectedException, checks that the
 * unwrapped exception is of the annotated type and that its Formattable errors match the annotated
 * Error entries by key and by parameters. Every problem found is collected as a message, and all
 * of them are reported together in one Assert.fail. When nothing is collected and the test had
 * failed, the result is turned into a success.
 */
package com.vmware.vidm.common.test.testng;

import com.vmware.vidm.common.exception.Formattable;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;
import com.vmware.vidm.common.test.annotation.ExpectedException;
import com.vmware.vidm.common.test.annotation.Param;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.testng.Assert;
import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener;
import org.testng.ITestResult;
import org.testng.internal.ConstructorOrMethod;

public class ExpectedExceptionAssertingListener implements IInvokedMethodListener {

   @Override
   public void beforeInvocation(IInvokedMethod method, ITestResult testResult) {
      // Nothing to do before invocation so far.
   }

   @Override
   public void afterInvocation(IInvokedMethod method, ITestResult testResult) {

      // Tests without the annotation are ignored entirely.
      ExpectedException annotation = getAnnotation(testResult);
      if (annotation == null) {
         return;
      }

      List<String> errorMessages = new ArrayList<>();

      Throwable throwable = getException(testResult);
      // isAssignableFrom accepts subclasses, so annotating Exception matches any thrown exception.
      if (throwable == null
         || !annotation.type().isAssignableFrom(throwable.getClass())) {
         errorMessages.add("Exepcted Exception not found - [Expected:" + annotation.type() + "]" +
            "[Actual:" + (throwable == null ? null : ExceptionUtils.getStackTrace(throwable)) + "]");
      }

      // With no Error entries only the type is checked, and any formattables the exception carries
      // are not inspected.
      if (annotation.errors().length > 0) {

         List<Formattable> actualFormattables = new ArrayList<>();
         // An exception that is both Formattable and MultiFormattableRuntimeException contributes
         // itself as well as the formattables it contains.
         if (throwable instanceof Formattable) {
            actualFormattables.add((Formattable) throwable);
         }
         if (throwable instanceof MultiFormattableRuntimeException) {
            actualFormattables.addAll(((MultiFormattableRuntimeException) throwable).getFormattables());
         }

         // Each expected key takes the first actual formattable with the same key, and that
         // formattable is removed so it cannot satisfy a second entry. For example, expected keys
         // [a, b] against actual [a, c] report "Expected key not found : b" and later "Unwanted
         // error found" for c.
         for (com.vmware.vidm.common.test.annotation.Error error : annotation.errors()) {
            Formattable matched = null;
            for (Formattable actualFormattable : actualFormattables) {
               if (actualFormattable.getKey().equals(error.key())) {
                  matched = actualFormattable;
                  break;
               }
            }

            if (matched == null) {
               errorMessages.add("Expected key not found : " + error.key());
            } else {
               actualFormattables.remove(matched);
               if (error.params().length > 0) {
                  Map<String, Object> actualParameters = matched.getParameters();
                  for (Param param : error.params()) {
                     // A missing name is reported but does not skip the value check below, which
                     // then compares the annotated value with whatever getParameterAsString
                     // returns for the absent name.
                     if (!actualParameters.containsKey(param.name())) {
                        errorMessages.add("Expected param not found : [key:" + error.key()
                           + "][name:" + param.name() + "]");
                     }
                     // An empty annotated value means only the parameter's presence is required.
                     if (!param.value().equals("")) {
                        String paramStringValue = matched.getParameterAsString(param.name());
                        if (!Objects.equals(paramStringValue, param.value())) {
                           errorMessages.add("Expected param value mismatch : [key:" + error.key()
                              + "][name:" + param.name() + "][value:" + param.value() + "]"
                              + " - " + paramStringValue);
                        }
                     }
                  }
               }
            }
         }

         // Formattables left after matching were not expected by any Error entry.
         for (Formattable actualFormattable : actualFormattables) {
            errorMessages.add("Unwanted error found : [Key:" + actualFormattable.getKey() + "]"
               + "[Params:" + actualFormattable.getParameters() + "]");
         }
      }

      if (!errorMessages.isEmpty()) {
         // All collected problems are joined with newlines into one failure, so a single run
         // reports every mismatch.
         Assert.fail(StringUtils.join(errorMessages, '\n'));
      }

      // modify status in order to mark test as successful
      if (testResult.getStatus() == ITestResult.FAILURE) {
         testResult.setThrowable(null);
         testResult.setStatus(ITestResult.SUCCESS);
      }

   }

   private Throwable getException(ITestResult testResult) {
      Throwable throwable = testResult.getThrowable();
      // Unwraps a single level of reflective or asynchronous wrapping, so an exception thrown
      // through a CompletableFuture or Future is checked as its cause.
      if (throwable != null &&
         (throwable instanceof InvocationTargetException
            || throwable instanceof CompletionException
            || throwable instanceof ExecutionException)) {
         return throwable.getCause();
      }
      return throwable;
   }

   protected ExpectedException getAnnotation(ITestResult result) {

      ConstructorOrMethod constructorOrMethod = result.getMethod().getConstructorOrMethod();

      // The constructor is checked before the method; returns null when neither carries the
      // annotation.
      if (constructorOrMethod.getConstructor() != null) {
         Constructor<?> constructor = constructorOrMethod.getConstructor();
         return constructor.getAnnotation(ExpectedException.class);
      } else if (constructorOrMethod.getMethod() != null) {
         return constructorOrMethod.getMethod().getAnnotation(ExpectedException.class);
      }

      return null;

   }

}
