/*
 * Converts a ProvisioningConnection with any AbstractProvisioningAuthDetails subtype to and from a
 * database column through JsonConverter. The anonymous TypeReference subclass keeps the full
 * wildcard generic type at runtime, which a plain class literal would lose to erasure.
 */
package com.vmware.vidm.usergroup.datastore.converters;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.usergroup.model.business.AbstractProvisioningAuthDetails;
import com.vmware.vidm.usergroup.model.business.ProvisioningConnection;

public class ProvisioningConnectionConverter extends JsonConverter<ProvisioningConnection<? extends AbstractProvisioningAuthDetails>>
{
    public ProvisioningConnectionConverter()
    {
        super(new TypeReference<ProvisioningConnection<? extends AbstractProvisioningAuthDetails>>(){});
    }

}
