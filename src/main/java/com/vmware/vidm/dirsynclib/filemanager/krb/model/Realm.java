/*
 * Pairs a realm name with a domain FQDN and a list of DomainController entries. The list is stored
 * as passed rather than copied, so later changes the caller makes to it show through getKdcs.
 */
package com.vmware.vidm.dirsynclib.filemanager.krb.model;

import com.vmware.vidm.dirsynclib.model.DomainController;

import java.util.List;

import javax.annotation.Nonnull;

public class Realm {

private final String realmName;
private final String domainFqdn;
private final List<DomainController> kdcs;

public Realm(@Nonnull String realmName, @Nonnull String domainFqdn,
        @Nonnull List<DomainController> kdcs) {
    this.realmName = realmName;
    this.domainFqdn = domainFqdn;
    this.kdcs = kdcs;
}


public String getRealmName() {
    return realmName;
}


public String getDomainFqdn() {
    return domainFqdn;
}


public List<DomainController> getKdcs() {
    return kdcs;
}


@Override
public String toString() {
    return "Realm{" + "realmName='" + realmName + '\'' + ", domainFqdn='" + domainFqdn + '\'' +
            ", kdcs=" + kdcs + '}';
}

}
