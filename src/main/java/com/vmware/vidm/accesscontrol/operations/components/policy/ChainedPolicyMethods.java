/*
 * Holds an ordered chain of policy auth methods and renders it as text built from each method's
 * id, joined with ampersands.
 */
package com.vmware.vidm.accesscontrol.operations.components.policy;

import java.util.ArrayList;
import java.util.List;

public class ChainedPolicyMethods {
    private List<PolicyAuthMethod> chainedAuthmethods;

    public ChainedPolicyMethods() {
        this.chainedAuthmethods = new ArrayList<>();
    }

    public ChainedPolicyMethods(List<PolicyAuthMethod> chainedAuthmethods) {
        this.chainedAuthmethods = chainedAuthmethods;
    }

    public List<PolicyAuthMethod> getChainedAuthmethods() {
        return chainedAuthmethods;
    }

    public void setChainedAuthmethods(List<PolicyAuthMethod> chainedAuthmethods) {
        this.chainedAuthmethods = chainedAuthmethods;
    }

    /**
     * Outputs the method chain in format (2 &amp; 4 &amp; 3), where the numbers represent auth methods.
     * For a single auth method, outputs only the auth method.
     */
    @Override
    public String toString(){

        if (null == chainedAuthmethods){
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();

        // Parentheses only wrap chains of two or more: ids 2, 4, 3 give "(2 & 4 & 3)", a single id
        // 5 gives "5", and an empty list gives "" because the loop never runs.
        boolean multipleAuthMethods = chainedAuthmethods.size() > 1;
        if(multipleAuthMethods){
            stringBuilder.append("(");
        }

        boolean firstAuthMethod = true;
        for (PolicyAuthMethod policyAuthMethod: chainedAuthmethods) {
            // The separator goes before every element except the first, so no trailing " & " ever
            // needs trimming.
            if (!firstAuthMethod){
                stringBuilder.append(" & ");
            }
            firstAuthMethod = false;
            stringBuilder.append(policyAuthMethod.getAuthMethoId());
        }

        if(multipleAuthMethods){
            stringBuilder.append(")");
        }

        return stringBuilder.toString();
    }
}
