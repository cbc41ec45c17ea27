/*
 * Holds the result of a login attempt: its status and response type, identity fields for the user,
 * error details, and lists of UI elements, SAML attributes and adapter attributes. Callers build
 * it with the four-argument constructor or by chaining with* methods. Each with* method calls its
 * setter and returns this. removeProtectedFields moves protected UI elements out of the element
 * list into a map of each element's name to its default value, shrinking the list in place.
 */
package com.vmware.vidm.common.auth.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The LoginResponse is the response to a Login Request. It has all outputs and inputs (if needs more input information)
 */
public class LoginResponse {

    private LoginStatus status;

    /**
     * ResponseType here means the nested LoginResponse.ResponseType, which shadows the
     * package-level enum of the same name. The two are distinct types even though both hold VIEW
     * and RAW_RESPONSE.
     */
    private ResponseType responseType;

    /**
     * A primitive int, so it reads 0 when it is never set.
     */
    private int errorCode;

    private String nameId;
    private String email;
    private String nameIdFormat;
    private String firstname;
    private String lastname;

    private String domain;

    private String samlAssertion;

    private String password;

    private String errorMessage;

    /**
     * The map and the UI-element and SAML lists start empty. adapterResponseAttributes and
     * rawResponse stay null until they are set.
     */
    private boolean isJITEnabled = false;

    // Additional attributes which are used to provide additional information/metadata regarding an authenticated user
    private Map<String, String> additionalAttributes = new HashMap<>();

    // List of UI elements
    private List<UIElementMetadata> uiElementMetadataList = new ArrayList<>();

    // List of SAML attributes
    private List<SamlAttribute> samlResponseAttributes = new ArrayList<>();

    // List of adapter response attributes
    private List<Attribute> adapterResponseAttributes;

    private RawResponse rawResponse;

    /**
     * Leaves every field at its default: null references, errorCode 0, isJITEnabled false, empty
     * initial collections.
     */
    public LoginResponse(){
    }

    /**
     * Sets only these four fields; the email, names, domain, assertion and attribute lists keep
     * their defaults.
     */
    public LoginResponse(LoginStatus status, int errorCode, String nameId, String errorMessage) {
        this.status = status;
        this.errorCode = errorCode;
        this.nameId = nameId;
        this.errorMessage = errorMessage;
    }
    public LoginStatus getStatus() { return this.status; }

    public void setStatus(LoginStatus status) { this.status = status; }

    public ResponseType getResponseType() {

        return this.responseType;
    }

    public void setResponseType(ResponseType responseType) {

        this.responseType = responseType;
    }

    public int getErrorCode() { return errorCode; }

    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }

    public String getNameId() { return this.nameId; }

    public void setNameId(String nameId) { this.nameId = nameId; }

    public String getErrorMessage() { return errorMessage; }

    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

    public String getEmail() {

        return this.email;
    }

    public void setEmail(String email) {

        this.email = email;
    }

    public String getNameIdFormat() {

        return this.nameIdFormat;
    }

    public void setNameIdFormat(String nameIdFormat) {

        this.nameIdFormat = nameIdFormat;
    }

    public String getFirstname() {

        return this.firstname;
    }

    public void setFirstname(String firstname) {

        this.firstname = firstname;
    }

    public String getLastname() {

        return this.lastname;
    }

    public void setLastname(String lastname) {

        this.lastname = lastname;
    }

    /**
     * Returns the live map, so entries a caller adds go straight into this response.
     */
    public Map<String, String> getAdditionalAttributes() {

        return this.additionalAttributes;
    }

    /**
     * The given map, or null, replaces the initial empty map; it is stored without a copy.
     */
    public void setAdditionalAttributes(Map<String, String> additionalAttributes) {

        this.additionalAttributes = additionalAttributes;
    }

    /**
     * Returns the live list; removeProtectedFields() shrinks this very list.
     */
    public List<UIElementMetadata> getUiElementMetadataList() {

        return this.uiElementMetadataList;
    }

    public void setUiElementMetadataList(List<UIElementMetadata> uiElementMetadataList) {

        this.uiElementMetadataList = uiElementMetadataList;
    }

    public String getDomain() { return this.domain; }

    public void setDomain(String domain) { this.domain = domain; }

    public String getSamlAssertion() { return this.samlAssertion; }

    public void setSamlAssertion(String samlAssertion) { this.samlAssertion = samlAssertion; }

    public List<SamlAttribute> getSamlResponseAttributes() { return this.samlResponseAttributes; }

    public void setSamlResponseAttributes(List<SamlAttribute> samlResponseAttributes) { this.samlResponseAttributes = samlResponseAttributes; }

    public List<Attribute> getAdapterResponseAttributes() { return this.adapterResponseAttributes; }

    public void setAdapterResponseAttributes(List<Attribute> adapterResponseAttributes) { this.adapterResponseAttributes = adapterResponseAttributes; }


    public String getPassword() { return this.password; }

    public void setPassword(String password) { this.password = password; }

    public boolean isJITEnabled() {

        return this.isJITEnabled;
    }

    public void setJITEnabled(boolean JITEnabled) {

        this.isJITEnabled = JITEnabled;
    }

    public RawResponse getRawResponse() {

        return this.rawResponse;
    }

    public void setRawResponse(RawResponse rawResponse) {

        this.rawResponse = rawResponse;
    }

    /**
     * Works on this response's own list, so afterwards getUiElementMetadataList() holds only
     * unprotected elements. If the list was set to null, it returns an empty map.
     */
    @Nonnull public Map<String, String> removeProtectedFields() {
        return LoginResponse.removeProtectedFields(this.uiElementMetadataList);
    }

    /**
     * Filters out all protected UIElementMetadata attributes and returns map on attribute name -> default value
     * Note: passed list will be mutated by list.remove(element) calls
     * @param attributes List of UIElements user can log in with
     * @return Map[AttributeName, DefaultValue]
     */
    @Nonnull public static Map<String, String> removeProtectedFields(@Nonnull List<UIElementMetadata> attributes) {
        final Map<String, String> fields = new HashMap<>();
        // A null or empty list yields an empty map and leaves the list untouched.
        if (attributes != null && !attributes.isEmpty()) {
            // Removing through the iterator avoids the ConcurrentModificationException that
            // list.remove would cause inside a loop. The list must support removal, so an
            // unmodifiable list throws UnsupportedOperationException here.
            final Iterator<UIElementMetadata> itr = attributes.iterator();
            while (itr.hasNext()) {
                final UIElementMetadata attribute = itr.next();
                if (attribute.isProtected()) {
                    // With duplicate names, the later element's default overwrites the earlier
                    // one, while both are removed. Example: [a (protected, default x), b, a
                    // (protected, default y)] leaves [b] and returns {a=y}.
                    fields.put(attribute.getName(), attribute.getDefaultValue());
                    itr.remove();
                }
            }
        }

        return fields;
    }

    public enum LoginStatus {
        SUCCESS,
        IN_PROGRESS,
        FAILURE,
        DENIED
    }

    /**
     * setResponseType and withResponseType accept only this nested enum, not the package-level
     * ResponseType.
     */
    public enum ResponseType {
        VIEW,
        RAW_RESPONSE
    }

    /**
     * Every with* method calls the matching setter, so logic added to a setter also applies to the
     * fluent path.
     */
    public LoginResponse withStatus(LoginStatus status) {

        this.setStatus(status);
        return this;
    }

    public LoginResponse withResponseType(ResponseType responseType) {

        this.setResponseType(responseType);
        return this;
    }

    public LoginResponse withErrorCode(int errorCode) {

        this.setErrorCode(errorCode);
        return this;
    }

    public LoginResponse withNameId(String nameId) {

        this.setNameId(nameId);
        return this;
    }

    public LoginResponse withEmail(String email) {

        this.setEmail(email);
        return this;
    }

    public LoginResponse withNameIdFormat(String nameIdFormat) {

        this.setNameIdFormat(nameIdFormat);
        return this;
    }

    public LoginResponse withFirstname(String firstname) {

        this.setFirstname(firstname);
        return this;
    }

    public LoginResponse withLastname(String lastname) {

        this.setLastname(lastname);
        return this;
    }

    public LoginResponse withDomain(String domain) {

        this.setDomain(domain);
        return this;
    }

    public LoginResponse withSamlAssertion(String samlAssertion) {

        this.setSamlAssertion(samlAssertion);
        return this;
    }

    public LoginResponse withPassword(String password) {

        this.setPassword(password);
        return this;
    }

    public LoginResponse withErrorMessage(String errorMessage) {

        this.setErrorMessage(errorMessage);
        return this;
    }

    public LoginResponse withIsJITEnabled(boolean isJITEnabled) {

        this.setJITEnabled(isJITEnabled);
        return this;
    }

    /**
     * Passing null replaces the map with null, so later getAdditionalAttributes callers receive
     * null.
     */
    public LoginResponse withAdditionalAttributes(Map<String, String> additionalAttributes) {

        this.setAdditionalAttributes(additionalAttributes);
        return this;
    }

    /**
     * Sets the same UI element list that removeProtectedFields() later filters, despite the
     * different name.
     */
    public LoginResponse withLoginAttributes(List<UIElementMetadata> loginAttributes) {

        this.setUiElementMetadataList(loginAttributes);
        return this;
    }

    public LoginResponse withSamlResponseAttributes(List<SamlAttribute> samlResponseAttributes) {

        this.setSamlResponseAttributes(samlResponseAttributes);
        return this;
    }

    public LoginResponse withAdapterResponseAttributes(List<Attribute> adapterResponseAttributes) {

        this.setAdapterResponseAttributes(adapterResponseAttributes);
        return this;
    }

    public LoginResponse withRawResponse(RawResponse rawResponse) {

        this.setRawResponse(rawResponse);
        return this;
    }

}
