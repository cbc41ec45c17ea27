/*
 * Holds the fields that identify a user in a diff: user name, first and last name, distinguished
 * name, email and external id. Every field starts null and is set through a with-method that
 * returns this. An instance is built by chaining, for example new
 * UserIdentifyingInfo().withUserName(name).withEmail(mail), and any field never set reads back as
 * null.
 */
package com.vmware.vidm.usergroup.calculator.migration.model.diff;

public class UserIdentifyingInfo
{
    private String userName;
    private String firstName;
    private String lastName;
    private String distinguishedName;
    private String email;
    /**
     * No value is checked; null or empty strings are stored exactly as given.
     */
    private String externalId;

    public String getUserName()
    {
        return userName;
    }

    public UserIdentifyingInfo withUserName(final String userName)
    {
        this.userName = userName;
        return this;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public UserIdentifyingInfo withFirstName(final String firstName)
    {
        this.firstName = firstName;
        return this;
    }

    public String getLastName()
    {
        return lastName;
    }

    public UserIdentifyingInfo withLastName(final String lastName)
    {
        this.lastName = lastName;
        return this;
    }

    public String getDistinguishedName()
    {
        return distinguishedName;
    }

    public UserIdentifyingInfo withDistinguishedName(final String distinguishedName)
    {
        this.distinguishedName = distinguishedName;
        return this;
    }

    public String getEmail()
    {
        return email;
    }

    public UserIdentifyingInfo withEmail(final String email)
    {
        this.email = email;
        return this;
    }

    public String getExternalId()
    {
        return externalId;
    }

    public UserIdentifyingInfo withExternalId(final String externalId)
    {
        this.externalId = externalId;
        return this;
    }
}
