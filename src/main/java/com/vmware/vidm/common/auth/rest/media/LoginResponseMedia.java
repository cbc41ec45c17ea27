/*
 * Holds the outcome of an authentication attempt for a REST response: status, error details, user
 * identity, SAML data and any further input the user must give, with OpenAPI schema annotations
 * describing each field. Values go in through the four-argument constructor, plain setters, or
 * withX methods that call the matching setter and return this so calls can be chained. Every
 * setter stores the given reference without copying it, and every getter returns the live field,
 * so this object and its callers share the same lists and maps. Three collections start empty and
 * mutable, while adapterResponseAttributes starts null.
 */
package com.vmware.vidm.common.auth.rest.media;

import com.vmware.vidm.common.auth.model.Attribute;
import com.vmware.vidm.common.auth.model.LoginResponse.LoginStatus;
import com.vmware.vidm.common.auth.model.LoginResponse.ResponseType;
import com.vmware.vidm.common.auth.model.SamlAttribute;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Schema(
        name = "LoginResponse",
        description = "Authentication response"
)
public class LoginResponseMedia extends AbstractMediaType {

    /**
     * The allowableValues list only documents the schema; the field accepts any LoginStatus value
     * and stays null unless the four-argument constructor or a setter fills it.
     */
    @Schema(description = "Authentication response status", required = true,
            allowableValues = {"FAILURE", "SUCCESS", "IN_PROGRESS"} )
    private LoginStatus status;

    @Schema(description = "Type of Authentication response",
            allowableValues = {"VIEW", "RAW_RESPONSE"} )
    private ResponseType responseType;

    /**
     * Defaults to 0 when never set, so this field alone cannot tell an explicit 0 from an absent
     * code.
     */
    @Schema(description = "Error code, if any in case of authentication failure")
    private int errorCode;

    @Schema(description = "Authenticated user's id")
    private String nameId;

    @Schema(description = "Authenticated user's email")
    private String email;

    @Schema(description = "Authenticated user id's format")
    private String nameIdFormat;

    @Schema(description = "Authenticated user's first name")
    private String firstname;

    @Schema(description = "Authenticated user's last name")
    private String lastname;

    @Schema(description = "Domain of the user")
    private String domain;

    @Schema(description = "Saml assertion")
    private String samlAssertion;

    @Schema(description = "Authenticated user's password")
    private String password;

    @Schema(description = "Error message, if any in case of authentication failure")
    private String errorMessage;

    /**
     * Starts false; it is read through isJITEnabled and written through setJITEnabled or
     * withIsJITEnabled, whose names differ from the field's.
     */
    @Schema(description = "Whether JIT is supported by the authentication method used")
    private boolean isJITEnabled = false;

    /**
     * Starts as an empty HashMap so callers can put entries without a null check, until a setter
     * swaps in another map or null.
     */
    @Schema(description = "Any additional attributes post authentication")
    private Map<String, String> additionalAttributes = new HashMap<String, String>();

    @Schema(description = "Login input attributes definition, if case user input is required")
    private List<UIElementMetadataMedia> uiElementMetadataList = new ArrayList<UIElementMetadataMedia>();

    @Schema(description = "Attributes to be passed in saml response")
    private List<SamlAttribute> samlResponseAttributes = new ArrayList<SamlAttribute>();

    /**
     * Unlike the three collections above, this list has no initializer and is null until set.
     */
    @Schema(description = "Adapter response attributes, if successful")
    private List<Attribute> adapterResponseAttributes;


    public LoginResponseMedia(){
    }

    /**
     * Sets only status, error code, name id and error message, and every other field keeps its
     * declared default; for example new LoginResponseMedia(s, 5, null, "bad") leaves responseType
     * null, isJITEnabled false and the three initialized collections empty.
     */
    public LoginResponseMedia(final LoginStatus status, final int errorCode, final String nameId,
                              final String errorMessage) {
        this.status = status;
        this.errorCode = errorCode;
        this.nameId = nameId;
        this.errorMessage = errorMessage;
    }

    public LoginStatus getStatus() {
        return status;
    }

    public void setStatus(LoginStatus status) {
        this.status = status;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public void setResponseType(ResponseType responseType) {
        this.responseType = responseType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getNameId() {
        return nameId;
    }

    public void setNameId(String nameId) {
        this.nameId = nameId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNameIdFormat() {
        return nameIdFormat;
    }

    public void setNameIdFormat(String nameIdFormat) {
        this.nameIdFormat = nameIdFormat;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getSamlAssertion() {
        return samlAssertion;
    }

    public void setSamlAssertion(String samlAssertion) {
        this.samlAssertion = samlAssertion;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isJITEnabled() {
        return isJITEnabled;
    }

    public void setJITEnabled(boolean JITEnabled) {
        isJITEnabled = JITEnabled;
    }

    /**
     * Returns the live map, so entries a caller adds here become part of this response.
     */
    public Map<String, String> getAdditionalAttributes() {
        return additionalAttributes;
    }

    /**
     * Keeps the given map itself; passing null drops the empty default, and later
     * getAdditionalAttributes calls return null.
     */
    public void setAdditionalAttributes(Map<String, String> additionalAttributes) {
        this.additionalAttributes = additionalAttributes;
    }

    public List<UIElementMetadataMedia> getUiElementMetadataList() {
        return uiElementMetadataList;
    }

    public void setUiElementMetadataList(List<UIElementMetadataMedia> uiElementMetadataList) {
        this.uiElementMetadataList = uiElementMetadataList;
    }

    public List<SamlAttribute> getSamlResponseAttributes() {
        return samlResponseAttributes;
    }

    public void setSamlResponseAttributes(List<SamlAttribute> samlResponseAttributes) {
        this.samlResponseAttributes = samlResponseAttributes;
    }

    public List<Attribute> getAdapterResponseAttributes() {
        return adapterResponseAttributes;
    }

    public void setAdapterResponseAttributes(List<Attribute> adapterResponseAttributes) {
        this.adapterResponseAttributes = adapterResponseAttributes;
    }

    /**
     * Each withX method below delegates to its setter and returns this same instance, so a chain
     * such as new LoginResponseMedia().withStatus(s).withErrorCode(3) changes one object rather
     * than building copies.
     */
    public LoginResponseMedia withStatus(LoginStatus status) {
        this.setStatus(status);
        return this;
    }

    public LoginResponseMedia withResponseType(ResponseType responseType) {
        this.setResponseType(responseType);
        return this;
    }

    public LoginResponseMedia withErrorCode(int errorCode) {
        this.setErrorCode(errorCode);
        return this;
    }

    public LoginResponseMedia withNameId(String nameId) {
        this.setNameId(nameId);
        return this;
    }

    public LoginResponseMedia withEmail(String email) {
        this.setEmail(email);
        return this;
    }

    public LoginResponseMedia withNameIdFormat(String nameIdFormat) {
        this.setNameIdFormat(nameIdFormat);
        return this;
    }

    public LoginResponseMedia withFirstname(String firstname) {
        this.setFirstname(firstname);
        return this;
    }

    public LoginResponseMedia withLastname(String lastname) {
        this.setLastname(lastname);
        return this;
    }

    public LoginResponseMedia withDomain(String domain) {
        this.setDomain(domain);
        return this;
    }

    public LoginResponseMedia withSamlAssertion(String samlAssertion) {
        this.setSamlAssertion(samlAssertion);
        return this;
    }

    public LoginResponseMedia withPassword(String password) {
        this.setPassword(password);
        return this;
    }

    public LoginResponseMedia withErrorMessage(String errorMessage) {
        this.setErrorMessage(errorMessage);
        return this;
    }

    public LoginResponseMedia withIsJITEnabled(boolean isJITEnabled) {
        this.setJITEnabled(isJITEnabled);
        return this;
    }

    public LoginResponseMedia withAdditionalAttributes(Map<String, String> additionalAttributes) {
        this.setAdditionalAttributes(additionalAttributes);
        return this;
    }

    /**
     * Despite its name, this fills uiElementMetadataList, the list read by
     * getUiElementMetadataList; there is no separate input-attributes field.
     */
    public LoginResponseMedia withInputAttributes(List<UIElementMetadataMedia> inputAttributes) {
        this.setUiElementMetadataList(inputAttributes);
        return this;
    }

    public LoginResponseMedia withSamlResponseAttributes(List<SamlAttribute> samlResponseAttributes) {
        this.setSamlResponseAttributes(samlResponseAttributes);
        return this;
    }

    /**
     * Stores the list reference as given, so passing null here leaves the field null, the same as
     * before any call.
     */
    public LoginResponseMedia withAdapterResponseAttributes(List<Attribute> adapterResponseAttributes) {
        this.setAdapterResponseAttributes(adapterResponseAttributes);
        return this;
    }
}
