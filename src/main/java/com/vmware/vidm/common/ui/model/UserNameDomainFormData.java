/*
 * Page model for a combined username and domain form. All fields are final and set once in the
 * constructor: the entered user name, the domain display names, a flag for hiding the
 * change-username link, and the clear-identifier context parameter.
 */
package com.vmware.vidm.common.ui.model;

import java.util.Map;

public class UserNameDomainFormData extends FormSubmitData {
    private final String userName;
    private final Map<String, String> domainDisplayNames;
    /**
     * This is a boxed Boolean, so it can be null as well as true or false; a template or caller
     * reading it must handle all three.
     */
    private final Boolean hideChangeUsernameLink;
    /**
     * Kept as an opaque string and passed through unchanged, the same as in UserNameFormData.
     */
    private final String clearIdentifierContextParam;

    public UserNameDomainFormData(final String submitUrl, final String contextId,
                                  final String userName,
                                  final Map<String, String> domainDisplayNames,
                                  final Boolean hideChangeUsernameLink,
                                  final String clearIdentifierContextParam){
        super(submitUrl, contextId);
        this.userName = userName;
        // The map is stored by reference, so later changes the caller makes to it show through the
        // getter.
        this.domainDisplayNames = domainDisplayNames;
        this.hideChangeUsernameLink = hideChangeUsernameLink;
        this.clearIdentifierContextParam = clearIdentifierContextParam;
    }

    public String getUserName() { return userName;}

    public Map<String, String> getDomainDisplayNames(){ return domainDisplayNames; }

    public Boolean getHideChangeUsernameLink() {
        return hideChangeUsernameLink;
    }

    public String getClearIdentifierContextParam() {
        return clearIdentifierContextParam;
    }
}
