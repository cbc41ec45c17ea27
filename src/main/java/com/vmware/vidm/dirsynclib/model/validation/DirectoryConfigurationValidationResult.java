/*
 * Records the outcome of validating one directory configuration: the configuration id, a VALID or
 * INVALID status, and an optional message key. Both constructors set the id and status, but only
 * the three-argument one sets messageKey, which otherwise stays null. Every field can be changed
 * later through setters or the chaining with-methods, and these return the same object.
 */
package com.vmware.vidm.dirsynclib.model.validation;

@SuppressWarnings("ALL")
public class DirectoryConfigurationValidationResult
{
    private String                            directoryConfigId;
    private DirectoryConfigurationValidationStatus validationStatus;
    /**
     * Holds a message key string, not display text. It is null when the two-argument constructor
     * was used and no key was set afterwards.
     */
    private String                            messageKey;

    /**
     * Example: new DirectoryConfigurationValidationResult(id,
     * DirectoryConfigurationValidationStatus.VALID) gives getMessageKey() == null.
     */
    public DirectoryConfigurationValidationResult( String directoryConfigId,
                                                   DirectoryConfigurationValidationStatus directoryConfigurationValidationStatus )
    {
        this.directoryConfigId = directoryConfigId;
        this.validationStatus = directoryConfigurationValidationStatus;
    }

    public DirectoryConfigurationValidationResult( String directoryConfigId,
                                                   DirectoryConfigurationValidationStatus directoryConfigurationValidationStatus,
                                                   String messageKey )
    {
        this.directoryConfigId = directoryConfigId;
        this.validationStatus = directoryConfigurationValidationStatus;
        this.messageKey = messageKey;
    }

    public String getDirectoryConfigId()
    {
        return directoryConfigId;
    }

    public void setDirectoryConfigId( String directoryConfigId )
    {
        this.directoryConfigId = directoryConfigId;
    }

    public DirectoryConfigurationValidationStatus getValidationStatus()
    {
        return validationStatus;
    }

    public void setValidationStatus( DirectoryConfigurationValidationStatus validationStatus )
    {
        this.validationStatus = validationStatus;
    }

    public String getMessageKey()
    {
        return messageKey;
    }

    public void setMessageKey( String messageKey )
    {
        this.messageKey = messageKey;
    }

    /**
     * Each with-method updates this instance in place and returns it; no copy is created.
     */
    public DirectoryConfigurationValidationResult withDirectoryConfigId(final String directoryConfigId){
        setDirectoryConfigId( directoryConfigId );

        return this;
    }
    public DirectoryConfigurationValidationResult withValidationStatus(final DirectoryConfigurationValidationStatus validationStatus){
        setValidationStatus( validationStatus );

        return this;
    }
    public DirectoryConfigurationValidationResult withMessageKey(final String messageKey){
        setMessageKey( messageKey );

        return this;
    }
}
