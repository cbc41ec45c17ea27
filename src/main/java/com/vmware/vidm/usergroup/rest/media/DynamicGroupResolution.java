/*
 * Result of resolving a dynamic group. It is a listing of DynamicGroupMember entries held by the
 * inherited listing base, plus a separate total count.
 */
package com.vmware.vidm.usergroup.rest.media;

import com.vmware.vidm.common.media.AbstractListingMedia;

import java.io.Serializable;

public class DynamicGroupResolution extends AbstractListingMedia<DynamicGroupResolution.DynamicGroupMember> {

    private static final long serialVersionUID = 6422654074603319385L;

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.usergroup.dynamic.group.resolution+json";
    /**
     * Set only by the constructor and not derived from the listed items here. It can therefore
     * differ from the number of entries, for example 500 while the list holds 20.
     */
    private long count;

    private DynamicGroupResolution() {
       
    }
    
    public DynamicGroupResolution(long count) {
        this();
        this.count = count;
    }
    
    public long getCount() {
        return count;
    }
    

    public static class DynamicGroupMember implements Serializable{
        private static final long serialVersionUID = 793094036505267188L;
        
        private String fistName;
        private String lastName;
        private String userName;
        private String domain;
        
        private DynamicGroupMember() {
            
        }
        
        /**
         * Argument order is userName, domain, fistName, lastName, which differs from the field
         * order. Swapping the strings stores names in the wrong fields without any error.
         */
        public DynamicGroupMember(String userName, String domain, String fistName, String lastName) {
            this();
            this.userName = userName;
            this.domain = domain;
            this.fistName = fistName;
            this.lastName = lastName;
        }

        public String getUserName() {
            return userName;
        }

        public String getDomain() {
            return domain;
        }

        public String getFistName() {
            return fistName;
        }

        public String getLastName() {
            return lastName;
        }
    }

}
