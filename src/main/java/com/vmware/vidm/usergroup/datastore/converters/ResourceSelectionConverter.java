/*
 * Converts ResourcesSelection to and from a database column through JsonConverter. Its constructor
 * is protected, so only subclasses, same-package code or reflection can create it.
 */
package com.vmware.vidm.usergroup.datastore.converters;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vmware.vidm.usergroup.model.business.resourceselection.ResourcesSelection;

public class ResourceSelectionConverter extends JsonConverter<ResourcesSelection>
{
    protected ResourceSelectionConverter()
    {
        super(new TypeReference<ResourcesSelection>(){});
    }
}
