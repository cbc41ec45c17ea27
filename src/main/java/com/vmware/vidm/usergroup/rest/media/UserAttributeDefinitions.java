/*
 * JAXB-bound list media holding UserAttributeDefinition entries in the inherited listing base.
 */
package com.vmware.vidm.usergroup.rest.media;

import com.vmware.vidm.common.media.AbstractListingMedia;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://www.vmware.com/hws/v2.0")
@XmlType(namespace = "http://www.vmware.com/hws/v2.0")
public class UserAttributeDefinitions  extends AbstractListingMedia<UserAttributeDefinition> {
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.vidm.userattributedefinitions.list+json";;
    
    /**
     * Hidden default constructor
     */
    private UserAttributeDefinitions() {
    }
    
    public UserAttributeDefinitions(List<UserAttributeDefinition> attrs) {
        // Hands the list to the inherited setItems, so this public constructor is the only place
        // in the class that fills the items.
        setItems(attrs);
    }
}
