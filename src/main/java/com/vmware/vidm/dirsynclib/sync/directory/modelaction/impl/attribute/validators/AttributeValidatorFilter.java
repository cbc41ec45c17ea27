/*
 * Contract for filters that drop users or groups failing attribute checks from a collection in
 * place, keep the alerts they raise, and format lists of attribute names into message text.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.validators;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.model.directorysync.Alert;

import java.util.Collection;
import java.util.List;

public interface AttributeValidatorFilter<T extends CanonicalObject> {
    
    String getMessageBody(Collection<String> missingRequiredAttributes);
    
    void filterAndAccumulateAlerts(Collection<T> resultUsersOrGroups);
    
    List<Alert> getAccumulatedAlerts();
    
}
