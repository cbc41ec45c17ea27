/*
 * Kinds of domain controller, each bound to a DNS SRV name prefix, a numeric flag value and the
 * configuration files that belong to it. getAllConfigFileNames merges the files of every kind into
 * one set.
 */
package com.vmware.vidm.dirsynclib.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum DomainControllerType {
    KDC("_kerberos._tcp.", 32, Constants.DOMAIN_STORE_FILENAME,
            Constants.KRB5_FILE_NAME) {

    },

    GLOBALCATALOG("_gc._tcp.", 64, Constants.DOMAIN_STORE_FILENAME) {

    },

    LDAP_ONLY("_ldap._tcp.", 32768, Constants.LDAP_STORE_FILENAME) {

    };

    private String srvRecordName;
    private int flagBitNeedsTobeSet;
    private String[] domainControllerConfigFiles;

    DomainControllerType(String srvRecordName, int flagBitNeedsTobeSet, String... domainControllerConfigFiles) {
        this.srvRecordName = srvRecordName;
        this.flagBitNeedsTobeSet = flagBitNeedsTobeSet;
        this.domainControllerConfigFiles = domainControllerConfigFiles;
    }

    public String getSrvRecordName() {
        return srvRecordName;
    }

    public int getFlagBitNeedsTobeSet() {
        return flagBitNeedsTobeSet;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made by a caller affect the constant
     * for every user.
     */
    public String[] getDomainControllerConfigFiles() {
        return domainControllerConfigFiles;
    }

    public static Set<String> getAllConfigFileNames() {
        // The set merges the domain store name that two kinds share, so the result holds three
        // names: the domain store, krb5.conf and the LDAP store.
        Set<String> allConfigFileNames = new HashSet<>();
        for (DomainControllerType domainControllerType: DomainControllerType.values()) {
            allConfigFileNames.addAll(Arrays.asList(domainControllerType.getDomainControllerConfigFiles()));
        }
        return allConfigFileNames;
    }
}
