package com.vmware.vidm.common.validations;

import static org.testng.Assert.assertEquals;

import jakarta.validation.Validation;
import jakarta.validation.Validator;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class ValidationConstraintsTest {

    enum Color { RED, GREEN }

    static class Form {
        @DomainConstraint(message = "invalid.domain")
        String domain;
        @FriendlyNameConstraint(max = 10, message = "invalid.name")
        String friendlyName;
        @UserIdentifierConstraint(message = "invalid.user")
        String userIdentifier;
        @HttpUrlConstraint(max = 100, allowHttpsOnly = true, message = "invalid.url")
        String url;
        @EmailListConstraint(maxEmails = 2, message = "invalid.emails")
        String emails;
        @Base64EncodedConstraint(max = 20, message = "invalid.base64")
        String base64;
        @JwtConstraint(max = 200, message = "invalid.jwt")
        String jwt;
        @EnumConstraint(enumClass = Color.class, message = "invalid.color")
        String color;
    }

    private jakarta.validation.ValidatorFactory factory;
    private Validator validator;

    @BeforeClass
    public void buildValidator() {
        factory = Validation.byDefaultProvider().configure()
                .messageInterpolator(new ParameterMessageInterpolator())
                .buildValidatorFactory();
        validator = factory.getValidator();
    }

    @AfterClass
    public void closeValidator() {
        factory.close();
    }

    private void assertValid(String field, String value, boolean expected) {
        assertEquals(validator.validateValue(Form.class, field, value).isEmpty(), expected, field + "=" + value);
    }

    @Test
    public void domainAllowsLettersDigitsDotsAndDashesOnly() {
        assertValid("domain", "corp-1.example.com", true);
        assertValid("domain", "corp;drop.example.com", false);
    }

    @Test
    public void friendlyNameTakesItsMaxFromTheAnnotation() {
        assertValid("friendlyName", "My App (1)", true);
        assertValid("friendlyName", "My App (12)", false);
    }

    @Test
    public void userIdentifierAlsoAllowsABackslash() {
        assertValid("userIdentifier", "CORP\\alice.smith@example.com", true);
        assertValid("userIdentifier", "alice<script>", false);
    }

    @Test
    public void httpsOnlyUrlRefusesPlainHttp() {
        assertValid("url", "https://login.example.com/callback", true);
        assertValid("url", "http://login.example.com/callback", false);
    }

    @Test
    public void emailListAcceptsUpToMaxWellFormedAddresses() {
        assertValid("emails", "alice@example.com, bob@mail.example.org", true);
        assertValid("emails", "alice@example.com, bob@-example.org", false);
    }

    @Test
    public void base64RefusesCharactersOutsideTheAlphabet() {
        assertValid("base64", "aGVsbG8gd29ybGQ=", true);
        assertValid("base64", "hello world!", false);
    }

    @Test
    public void jwtNeedsThreeBase64Parts() {
        assertValid("jwt", "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxIn0.c2lnbmF0dXJl", true);
        assertValid("jwt", "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxIn0", false);
    }

    @Test
    public void enumIsCaseSensitiveByDefault() {
        assertValid("color", "GREEN", true);
        assertValid("color", "green", false);
    }
}
