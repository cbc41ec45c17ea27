/*
 * Collects diagnostic details from a SAML response into an ordered string map, and serialises
 * objects to JSON for login-step debugging. extractSamlResponseDebugInfo reads the response in
 * three independent try blocks. A failing getter therefore loses only the rest of its own section,
 * while earlier entries and later sections remain. toJson relies on one shared, preconfigured
 * ObjectMapper.
 */
package com.vmware.vidm.accesscontrol.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.vmware.vidm.federation.utils.saml.SamlResponse;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.saml2.core.NameID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestLoginStepsDebugUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestLoginStepsDebugUtils.class);
    /**
     * The registered modules let java.time and Optional values serialise. With timestamps
     * disabled, dates are written as ISO-8601 strings instead of numbers.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .registerModule(new Jdk8Module())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    private TestLoginStepsDebugUtils() {
        // Throwing also blocks instantiation through reflection.
        throw new IllegalStateException("Utility class");
    }

    public static Map<String, String> extractSamlResponseDebugInfo(final String key, final String value,
            final SamlResponse samlResponse) {
        // LinkedHashMap keeps insertion order, so the caller's key/value pair always comes first,
        // followed by the sections in the order below.
        Map<String, String> debugInfo = new LinkedHashMap<>();
        debugInfo.put(key, value);

        // With no response, the map holds only the caller's entry.
        if (Objects.isNull(samlResponse)) {
            return debugInfo;
        }

        // Basic SAML response info
        try {
            debugInfo.put("statusCode", String.valueOf(samlResponse.getStatusCode()));
            debugInfo.put("responseId", String.valueOf(samlResponse.getResponseId()));
            debugInfo.put("inResponseTo", String.valueOf(samlResponse.getInResponseTo()));
            debugInfo.put("issueInstant", Instant.ofEpochMilli(samlResponse.getIssueInstantMillis()).toString());
        } catch (Exception e) {
            // Adds or overwrites issueInstant with the exception message, while entries put before
            // the failing call stay. A null message yields "unavailable (null)".
            debugInfo.put("issueInstant", "unavailable (" + e.getMessage() + ")");
        }

        // Assertion information
        try {
            debugInfo.put("assertionId", String.valueOf(samlResponse.getAssertion().getID()));
            // Unlike its neighbours, this value is not passed through String.valueOf, so a null
            // context is stored as a null map value rather than the text "null".
            debugInfo.put("authnContext", samlResponse.getAuthnContext());
            debugInfo.put("sessionIndex", String.valueOf(samlResponse.getSessionIndex()));
            debugInfo.put("audience", String.valueOf(samlResponse.getAudience()));
            debugInfo.put("recipient", String.valueOf(samlResponse.getRecipient()));

            NameID subjectNameId = samlResponse.getSubjectNameId();
            debugInfo.put("subjectNameId", subjectNameId != null ? subjectNameId.getValue() : "null");
        } catch (Exception e) {
            debugInfo.put("assertionInfo", "Error extracting assertion details: " + e.getMessage());
        }

        // Response Issuer info
        try {
            // Optional turns a null issuer into the text "null". An exception from getResponse()
            // or getIssuer() lands in the catch instead.
            debugInfo.put("issuer", Optional.ofNullable(samlResponse.getResponse().getIssuer())
                    .map(XSString::getValue)
                    .orElse("null"));
        } catch (Exception e) {
            debugInfo.put("issuer", "unavailable (" + e.getMessage() + ")");
        }

        return debugInfo;
    }

    public static String toJson(Object o) {
        try {
            return OBJECT_MAPPER.writeValueAsString(o);
        } catch (Exception e) {
            LOGGER.error("Failed to serialize object as string", e);
            // Serialisation errors are logged and turned into an empty string rather than
            // propagated.
            return "";
        }
    }
}
