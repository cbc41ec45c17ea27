/*
 * Checks the relay state and context id constraint annotations by validating single values against
 * the fields of a small holder class. Each call builds its own validator factory, so the tests
 * share no state.
 */
package com.vmware.vidm.federation.validations;

import static org.testng.Assert.assertEquals;

import com.vmware.vidm.auth.common.validations.ContextIdConstraint;

import jakarta.validation.Validation;
import jakarta.validation.ValidatorFactory;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.testng.annotations.Test;

/** The relay state and context id constraints the login forms and SAML/OIDC responses are checked with. */
public class LoginParameterConstraintsTest {

    /**
     * Only carries the annotations; validateValue checks a value against a field's constraints
     * without making an instance.
     */
    static class LoginForm {
        @RelayStateConstraint
        String relayState;
        @ContextIdConstraint
        String contextId;
    }

    /**
     * ParameterMessageInterpolator needs no expression-language implementation; try-with-resources
     * closes the factory after each check.
     */
    private static boolean valid(String field, String value) {
        try (ValidatorFactory factory = Validation.byDefaultProvider().configure()
                .messageInterpolator(new ParameterMessageInterpolator()).buildValidatorFactory()) {
            return factory.getValidator().validateValue(LoginForm.class, field, value).isEmpty();
        }
    }

    @Test
    public void relayStateTakesContextIdsAndDestinationsOnOneLineUpTo2000Characters() {
        assertEquals(valid("relayState", "6f1c2a7e-3b0d-4c5e-9a8f-1d2e3f4a5b6c"), true);
        assertEquals(valid("relayState", "https://app.example.com/path?x=1&y=2#frag"), true);
        // A CR LF line break is refused even inside a URL.
        assertEquals(valid("relayState", "https://app.example.com/\r\nSet-Cookie: x"), false);
        assertEquals(valid("relayState", "<script>"), false);
        // 2000 characters is the upper bound, 2001 is refused.
        assertEquals(valid("relayState", "a".repeat(2000)), true);
        assertEquals(valid("relayState", "a".repeat(2001)), false);
    }

    @Test
    public void contextIdTakesLoadGroupSeparatorsButNoUrlCharactersUpTo256() {
        // Colons, hashes, dots, dashes and underscores pass.
        assertEquals(valid("contextId", "ctx-1_a.b::group##2"), true);
        assertEquals(valid("contextId", "ctx/1?x=y"), false);
        assertEquals(valid("contextId", "c".repeat(257)), false);
        // An empty value passes.
        assertEquals(valid("contextId", ""), true);
    }
}
