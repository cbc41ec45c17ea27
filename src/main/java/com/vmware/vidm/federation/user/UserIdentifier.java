/*
 * Holds an identifier string together with its format and its source, with getters only, and
 * Jackson writes them under the short keys val, fmt and src. Equality and hashing cover all three
 * fields, so the same string under another format or source counts as a different identifier.
 */
package com.vmware.vidm.federation.user;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserIdentifier {

    private String identifier;
    private UserIdentifierFormat identifierFormat;
    private UserIdentifierSource identifierSource;

    @SuppressWarnings("unused")
    private UserIdentifier() {
    }

    public UserIdentifier(String identifier, UserIdentifierFormat identifierFormat,
                          UserIdentifierSource identifierSource) {
        this.identifier = identifier;
        this.identifierFormat = identifierFormat;
        this.identifierSource = identifierSource;
    }

    @JsonProperty("val")
    public String getIdentifier() {
        return identifier;
    }

    @JsonProperty("fmt")
    public UserIdentifierFormat getIdentifierFormat() {
        return identifierFormat;
    }

    @JsonProperty("src")
    public UserIdentifierSource getIdentifierSource() {
        return identifierSource;
    }

    @Override
    public boolean equals(Object o) {
        // The enums compare by identity and the string uses Objects.equals, so two identifiers
        // with null strings and the same enums are equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserIdentifier that = (UserIdentifier) o;
        return Objects.equals(identifier, that.identifier) &&
                identifierFormat == that.identifierFormat &&
                identifierSource == that.identifierSource;
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, identifierFormat, identifierSource);
    }

    @Override
    public String toString() {
        // Labels here are value, format and source, not the JSON keys.
        return "UserIdentifier{" +
                "value='" + identifier + '\'' +
                ", format=" + identifierFormat +
                ", source=" + identifierSource + '}';
    }
}
