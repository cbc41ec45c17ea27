/*
 * Lists the two enterprise service kinds, EAS and EKS, used by the association objects.
 */
package com.vmware.vidm.amms;

public enum EnterpriseServiceType {
    EAS, EKS;
}
