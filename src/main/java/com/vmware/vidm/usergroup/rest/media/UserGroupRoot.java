/*
 * Entry resource for user-group endpoints that carries two named links: one to the global user
 * attribute definitions and one to dynamic group resolution. Each URI is written through the
 * inherited addUri and read through the inherited getUri under a relation-name constant. The
 * getters are excluded from JSON, so the URIs are not written as separate properties.
 */
package com.vmware.vidm.usergroup.rest.media;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.media.Link;

import java.net.URI;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://www.vmware.com/hws/v2.0")
@XmlType(namespace = "http://www.vmware.com/hws/v2.0")
public class UserGroupRoot  extends AbstractMediaType {
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.usergroup+json";

    public static final String HW_TENANTSEARCH_CONFIG = "hw-usergroup-global-user-attribute-definitions";
    public static final String HW_DYNAMIC_GROUP_RESOULTION = "hw-dynamic-group-resolution";
    
    @JsonIgnore
    public URI getGlobalAttributeDefinitionsUri() {
        Link link = getUri(HW_TENANTSEARCH_CONFIG);
        // Returns null when no link was added under this relation name, instead of throwing.
        return link == null ? null : link.getHref();
    }
    
    public void setGlobalAttributeDefinitionsUri(URI uri) {
        addUri(HW_TENANTSEARCH_CONFIG, uri);        
    }
    
    @JsonIgnore
    public URI getDynamicGroupResolutionUri() {
        Link link = getUri(HW_DYNAMIC_GROUP_RESOULTION);
        // Same lookup as above, keyed by the dynamic group resolution relation name.
        return link == null ? null : link.getHref();
    }
    
    public void setDynamicGroupResolutionUri(URI uri) {
        addUri(HW_DYNAMIC_GROUP_RESOULTION, uri);        
    }
}
