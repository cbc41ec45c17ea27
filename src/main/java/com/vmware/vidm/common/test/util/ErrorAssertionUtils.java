/*
 * Test-side checks that an HttpServerException carries the expected HTTP status and error payload,
 * failing through TestNG assertions. The public verifyError first compares the status code, then
 * deserializes the response body into Errors, converts each error into an ErrorAssertion and
 * matches the sorted actual set against the sorted expected set by key. For each matched pair the
 * message is compared first and then the parameters, with expected texts compiled as DOTALL
 * regular expressions that must match the whole actual text. Each failure message starts with one
 * of the bracketed constants and lists what the server sent, so a report shows which check failed
 * and why.
 */
package com.vmware.vidm.common.test.util;

import com.google.common.collect.Sets;
import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.common.media.Errors;
import com.vmware.vidm.common.test.annotation.ErrorAssertion;

import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.Assert;

/**
 * ErrorAssertionUtils to support the {@link com.vmware.vidm.common.test.annotation.ErrorAssertion} class.
 *
 * The Test method needs to invoke {@link #verifyError} method. <BR>
 *-------------------------------------------------------------------------------------------------------------
 *
 * Expected Errors can be modeled so:
 * {@code
 *  ErrorAssertion expectedError = ErrorAssertion.anErrorAssertion("error.persistence.query").
 *                                 withMessage("Something random here").
 *                                 withParameters(parameters).build();
 * }
 *
 * Messages and parameter values of the expected errors are treated as regular expressions.
 */
public class ErrorAssertionUtils
{
    private static final Logger logger = LoggerFactory.getLogger(ErrorAssertionUtils.class);
    /**
     * Prefixes placed at the start of failure messages so a test report shows which kind of check
     * failed; some end in a space because text is appended directly after them.
     */
    public final static String MESSAGE_KEY_NOT_FOUND = "[Message.Key.Not.Matched]";
    public final static String MESSAGE_NOT_FOUND = "[Message.Not.Matched]";
    public final static String MESSAGE_IS_EMPTY = "[Message.Is.Empty]";
    public final static String EXCEPTION_NOT_FOUND = "[Exception.Not.Found] ";
    public final static String EXCEPTION_NOT_MATCHED = "[Exception.Not.Matched] ";
    /**
     * Format string that takes the expected status code first and the actual status code second.
     */
    public final static String HTTP_STATUS_NOT_MATCHED = "[Http.Status.Not.Matched] Http status code does not match "
                                                         + "expected value [Expected:%s] [Actual:%s]";
    public static final String MESSAGE_NOT_LOCALIZED = "[Message.Not.Localized]";

    private ErrorAssertionUtils()
    {
        /* In order to avoid a class instance creation no-args private constructor is needed */
    }

    /**
     * @param actualException The Exception caught during test execution
     * @param errorAssertion Individual assertion made by the test method
     */
    public static void verifyError(HttpServerException actualException, ErrorAssertion errorAssertion)
    {
        // A null status makes verifyHttpStatus skip the status check, so only the single error
        // assertion is applied.
        verifyError(actualException, null, errorAssertion);
    }

    /**
     * Verify an http error.
     * @param actualException The actual exception returned from an http request.
     * @param httpStatus Optional. The expected status of the http request.
     * @param errorAssertions Varargs array. The assertions to be made.
     */
    public static void verifyError(HttpServerException actualException, Response.Status httpStatus,
            ErrorAssertion... errorAssertions)
    {
        // The status is checked before the body is read, so a wrong status fails with the status
        // message even when no error assertions are given.
        verifyHttpStatus(actualException, httpStatus);

        // With no assertions the response body is never deserialized, and only the status, if
        // given, is checked.
        if (errorAssertions != null && errorAssertions.length > 0)
        {
            Errors localizedError = getError(actualException);
            SortedSet<ErrorAssertion> actualErrors = asAssertions(localizedError.getErrors());
            // Both sides go into TreeSets so they share ErrorAssertion's ordering, which the
            // single forward walk in verifyAssertionErrors relies on; entries equal under that
            // ordering collapse to one.
            SortedSet<ErrorAssertion> expectedErrors = Sets.newTreeSet(Arrays.asList(errorAssertions));
            verifyAssertionErrors(actualErrors, expectedErrors);
        }
    }

    private static Errors getError(HttpServerException actualException)
    {
        return actualException.getResponse().deseralize(Errors.class);
    }

    /**
     *
     * @param actualErrors Set of Errors returned from the server.
     * @param expectedErrors Set of Errors passed on by expected.
     */
    public static void verifyAssertionErrors(final SortedSet<ErrorAssertion> actualErrors,
                                             final SortedSet<ErrorAssertion> expectedErrors)
    {
        // Walks the two sorted sets once, merge style: the actual iterator only moves forward, so
        // an actual error passed over while searching for one expected key is not revisited for a
        // later expected key.
        Iterator<ErrorAssertion> actualErrorIterator = actualErrors.iterator();
        ErrorAssertion actualError = actualErrorIterator.hasNext() ? actualErrorIterator.next() : null;

        // An empty expected set passes without any check, while a non-empty expected set against
        // an empty actual set fails on its first element.
        for (ErrorAssertion expectedError : expectedErrors)
        {
            // Expected Errors
            while (actualError != null)
            {
                // Actual Errors.
                if (expectedError.getKey().equals(actualError.getKey()))
                {
                    verifyError(actualError, expectedError);
                    // The actual iterator is not advanced after a match, so the next expected
                    // error starts its search at this same actual error.
                    break;
                }

                actualError = actualErrorIterator.hasNext() ? actualErrorIterator.next() : null;
            }

            // A null here means the actual errors ran out before this key was found; Assert.fail
            // throws, which ends the loop.
            if (actualError == null)
            {
                Assert.fail(MESSAGE_KEY_NOT_FOUND + " " + printError(expectedError, actualErrors));
            }
        }
    }

    /**
     * Converts server errors into ErrorAssertion objects so both sides are compared with the same
     * type and ordering; the error code becomes the assertion key.
     */
    public static SortedSet<ErrorAssertion> asAssertions(List<com.vmware.vidm.common.media.Error> localizedErrors)
    {

        SortedSet<ErrorAssertion> actualErrorAssertions = new TreeSet<>();
        for (com.vmware.vidm.common.media.Error currentError : localizedErrors)
        {
            actualErrorAssertions.add(asErrorAssertion(currentError));
        }

        return actualErrorAssertions;
    }

    public static SortedSet<ErrorAssertion> asAssertions(com.vmware.vidm.common.media.Error... localizedErrors)
    {
        return asAssertions(Arrays.asList(localizedErrors));
    }

    private static ErrorAssertion asErrorAssertion(com.vmware.vidm.common.media.Error localizedError)
    {
        return ErrorAssertion.anErrorAssertion(localizedError.getCode()).withMessage(localizedError.getMessage())
                                                         .withParameters(localizedError.getParameters())
                                                         .build();
    }


    /**
     * Validate the error received from the server against the expected one.
     * @param actualError Error received from the server.
     * @param expectedError Error as expected at the TestNg side.
     */
    private static void verifyError(ErrorAssertion actualError, ErrorAssertion expectedError)
    {
        Assert.assertEquals(actualError.getKey(), expectedError.getKey(), MESSAGE_KEY_NOT_FOUND);

        // A non-blank expected message is a regular expression that must match the whole actual
        // message, with DOTALL letting dots cross line breaks. For example, "Query .* failed"
        // matches "Query users failed" but not "Query users failed." because matches() needs a
        // full match.
        if (StringUtils.isNotBlank(expectedError.getMessage()))
        {
            Pattern expectedMessagePattern = Pattern.compile(expectedError.getMessage(), Pattern.DOTALL);

            if (!expectedMessagePattern.matcher(actualError.getMessage()).matches())
            {
                Assert.fail(MESSAGE_NOT_FOUND + " " + printError(expectedError, Sets.newHashSet(actualError)));
            }
        }
        else
        {
            // With no expected message, the only requirement is a localized message: a blank one
            // fails, and one equal to the key is treated as untranslated and fails too.
            if (StringUtils.isBlank(actualError.getMessage()))
            {
                Assert.fail(MESSAGE_IS_EMPTY + " " + printError(expectedError, Sets.newHashSet(actualError)));
            }
            if (actualError.getKey().equals(actualError.getMessage()))
            {
                Assert.fail(MESSAGE_NOT_LOCALIZED + " " + printError(expectedError, Sets.newHashSet(actualError)));
            }
        }

        // If there are any parameters then validate them.
        if (expectedError.getParameters() != null && expectedError.getParameters().size() > 0)
        {
            // Parameters are checked only when the expectation lists some; actual parameters not
            // named in the expectation are ignored.
            Set<Parameter> actualParameters = createParameters(actualError.getParameters());
            Set<Parameter> expectedParameters = createParameters(expectedError.getParameters());
            verifyParameters(actualParameters, expectedParameters);
        }

    }

    /**
     *
     * @param actualErrorParameter Parameters present at the server end.
     * @param expectedErrorParameters Parameters as are expected at the test side.
     */
    private static void verifyParameters(Set<Parameter> actualErrorParameter, Set<Parameter> expectedErrorParameters)
    {
        // Each expected parameter must exist by name among the actual ones. A blank expected value
        // checks only that the name is present; any other value is a whole-string DOTALL regex, as
        // for messages.
        for (Parameter parameter : expectedErrorParameters)
        {
            try
            {
                String parameterValueFromServerError = findParameterName(parameter.getName(), actualErrorParameter);
                if (StringUtils.isNotBlank(parameter.getValue()))
                {
                    Pattern expectedParamValuePattern = Pattern.compile(parameter.getValue(), Pattern.DOTALL);
                    if (!expectedParamValuePattern.matcher(parameterValueFromServerError).matches())
                    {
                        Assert.fail(printError(parameter, actualErrorParameter));
                    }
                }

            }
            catch (Exception e)
            {
                // This catches the not-found exception from findParameterName and any exception
                // raised while compiling or matching the pattern, and reports all of them as a
                // missing parameter. The AssertionError from a value mismatch is an Error, not an
                // Exception, so it passes through with its own message.
                logger.error("Fail to verify the parameters", e);
                Assert.fail(printError(parameter.getName(), actualErrorParameter));
            }
        }
    }//verifyParameters

    /**
     * Returns the value of the parameter with that name, or throws a checked exception that
     * verifyParameters turns into a not-found failure; names are unique because the set is ordered
     * by name.
     */
    private static String findParameterName(String parameterName, Set<Parameter> parameters) throws Exception
    {
        for (Parameter parameter : parameters)
        {
            if (parameter.getName().equals(parameterName))
            {
                return parameter.getValue();
            }
        }

        throw new Exception("Did not find parameter");
    }

    /**
     * A comparable object is created with the parameter names.
     *
     * @param errorParameters Map of parameter names/value.
     * @return Set of error parameters.
     */
    private static Set<Parameter> createParameters(Map<String, String> errorParameters)
    {
        // A TreeSet ordered by name keeps failure listings sorted; map keys are already unique, so
        // no entry is dropped.
        Set<Parameter> parameters = new TreeSet<>();
        for (Map.Entry<String, String> param : errorParameters.entrySet())
        {
            parameters.add(new Parameter(param.getKey(), param.getValue()));
        }
        return parameters;
    }

    /**
     * Helper class to create sorted set of parameters.
     */
    private static class Parameter implements Comparable<Parameter>
    {
        private final String name;
        private final String value;

        public Parameter(String name, String value)
        {
            this.name = name;
            this.value = value;
        }

        public String getName()
        {
            return name;
        }

        public String getValue()
        {
            return value;
        }

        @Override
        public boolean equals(Object o)
        {
            return EqualsBuilder.reflectionEquals(this, o);
        }

        @Override
        public int hashCode()
        {
            return HashCodeBuilder.reflectionHashCode(this);
        }

        /**
         * TreeSet uses compareTo, so sorting and duplicate checks go by name only, while equals
         * and hashCode compare both name and value reflectively.
         */
        @Override
        public int compareTo(Parameter o)
        {
            return name.compareTo(o.getName());
        }

        @Override
        public String toString()
        {
            // The format already ends in a line break and printErrorsFromServer adds another, so
            // each listed parameter is followed by a blank line.
            return String.format("paramName: %s, paramValue: %s %n", name, value);
        }
    }//parameter

    /**
     * Message for a parameter whose value did not match the expected pattern, followed by every
     * parameter the server sent.
     */
    private static String printError(Parameter parameter, Set<Parameter> serverErrorParameters)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%nParameter value %s for parameter named: %s does not match the one sent by the "
                                + "server.%n", parameter.getValue(), parameter.getName()));
        sb.append(printErrorsFromServer(serverErrorParameters));
        return sb.toString();
    }

    /**
     * Message for an expected parameter whose lookup or check threw, followed by every parameter
     * the server sent.
     */
    private static String printError(String parameterName, Set<Parameter> serverErrorParameters)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%nParameter named: %s was not found.%n", parameterName));
        sb.append(printErrorsFromServer(serverErrorParameters));
        return sb.toString();
    }

    private static String printErrorsFromServer(Set<Parameter> errorParameters)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Parameters from server. \n");
        for (Parameter parameter : errorParameters)
        {
            sb.append(parameter).append("\n");
        }
        return sb.toString();
    }

    /**
     * Lists the expected error and every actual error; this form is shared by the key, message and
     * localization failures.
     */
    private static String printError(ErrorAssertion expectedError, Set<ErrorAssertion> actualErrors)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Did not find the expected error: ").append(expectedError).append("\n");
        sb.append("Actual errors from server:\n");
        for (ErrorAssertion errorAssertion : actualErrors)
        {
            sb.append(errorAssertion).append("\n");
        }
        return sb.toString();
    }

    private static void verifyHttpStatus(HttpServerException actualException, Response.Status expectedHttpStatus)
    {
        // A null expected status skips the check; otherwise the integer codes are compared, for
        // example Response.Status.NOT_FOUND gives 404.
        if (expectedHttpStatus != null)
        {
            Assert.assertEquals(actualException.getResponse().getStatus(), expectedHttpStatus.getStatusCode(),
                    String.format(HTTP_STATUS_NOT_MATCHED, expectedHttpStatus.getStatusCode(),
                            actualException.getResponse().getStatus()));
        }
    }
}//ErrorAssertionUtils
