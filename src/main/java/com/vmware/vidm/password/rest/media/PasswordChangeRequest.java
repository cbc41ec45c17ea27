/*
 * Serializable token-and-password pair for a password change, bound by JAXB in the namespace
 * shown. Both values are fixed by the public constructor and have no setters. The private
 * no-argument constructor leaves them null.
 */
package com.vmware.vidm.password.rest.media;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(namespace = "http://www.vmware.com/hws/v2.0")
@XmlType(namespace = "http://www.vmware.com/hws/v2.0")
public class PasswordChangeRequest implements Serializable {
    private static final long serialVersionUID = -3004388189202055878L;

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.password.change.request+json";
    
    private String token;
    private String password;
    
    /**
     * Hidden default constructor
     */
    private PasswordChangeRequest() {       
    }

    public PasswordChangeRequest (String token, String password) {
        // Runs the empty hidden constructor first, so the two assignments below are the only
        // initialization.
        this();
        this.token = token;
        this.password = password;
    }
    
    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }


}
