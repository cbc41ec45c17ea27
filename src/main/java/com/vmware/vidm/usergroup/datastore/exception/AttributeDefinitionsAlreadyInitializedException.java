/*
 * Signals that a tenant's attribute definitions are already initialized, carrying a message key
 * plus a tenantId parameter. It extends FormattableRuntimeException and also implements the
 * UserGroupDataIntegrityException marker, so a handler can catch it by either type.
 */
package com.vmware.vidm.usergroup.datastore.exception;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class AttributeDefinitionsAlreadyInitializedException extends FormattableRuntimeException
    implements UserGroupDataIntegrityException
{
    public static final String MSG_KEY_ALREADY_INITIALIZED = "attribute.definitions.tenant.already.initialized";
    public static final String PARAM_ID = "tenantId";

    /**
     * The constructor is private, so withId is the only way to build one, and that path always
     * attaches the tenantId parameter.
     */
    private AttributeDefinitionsAlreadyInitializedException(String messageKey)
    {
        super(messageKey);
    }

    public static AttributeDefinitionsAlreadyInitializedException withId(String id)
    {
        // The declared return type of addParameter is not this class, so the result is cast back
        // before it is returned.
        return (AttributeDefinitionsAlreadyInitializedException) new AttributeDefinitionsAlreadyInitializedException(MSG_KEY_ALREADY_INITIALIZED)
            .addParameter(PARAM_ID, id);
    }
}
