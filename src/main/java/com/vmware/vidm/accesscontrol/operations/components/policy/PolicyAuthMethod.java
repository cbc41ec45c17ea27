/*
 * Pairs an auth method id with an order value, both nullable Integers with no validation;
 * ChainedPolicyMethods.toString reads only the id.
 */
package com.vmware.vidm.accesscontrol.operations.components.policy;

/**
 * Policy auth method
 * 
 */
public class PolicyAuthMethod {

    private Integer authMethoId;
    private Integer authMethodOrder;
    
    /**
     * Leaves both fields null until the setters are called.
     */
    public PolicyAuthMethod() {
        
    }

    public PolicyAuthMethod(Integer authMethoId, Integer authMethodOrder) {
        this.authMethoId = authMethoId;
        this.authMethodOrder = authMethodOrder;
    }

    public Integer getAuthMethoId() {
        return authMethoId;
    }

    public void setAuthMethoId(Integer authMethoId) {
        this.authMethoId = authMethoId;
    }

    public Integer getAuthMethodOrder() {
        return authMethodOrder;
    }

    public void setAuthMethodOrder(Integer authMethodOrder) {
        this.authMethodOrder = authMethodOrder;
    }
  
    
}
