/*
 * Non-syncable LDAP object holding three crossRef values: the naming context DN, the DNS root and
 * the NetBIOS name. These live only in fields, not in the inherited attribute map, and
 * getCanonicalForm throws. The DN and the DNS root are lower-cased when set. equals and hashCode
 * treat all three values case-insensitively, so the same domain reported with different casing
 * matches.
 */
package com.vmware.vidm.dirsynclib.datastore.model.ldap;

import java.util.Locale;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * LDAP class containing cross ref information about the directory. Returned as result of LDAP search on
 * Partitions container in ConfigurationNamingContext with object class - crossRef
 */
public class LdapCrossRef extends LdapObject {
    public static final String TYPE = "CrossRef";

    private String distinguishedNameOfNamingContext;
    private String dnsRoot;
    private String netBiosName;

    @Override
    public String getType() {
        return TYPE;
    }

    public String getDistinguishedNameOfNamingContext() {
        return distinguishedNameOfNamingContext;
    }

    public void setDistinguishedNameOfNamingContext(String distinguishedNameOfNamingContext) {
        // A null argument is ignored and leaves any earlier value in place. toLowerCase here uses
        // the default locale.
        if (distinguishedNameOfNamingContext != null) {
            this.distinguishedNameOfNamingContext = distinguishedNameOfNamingContext.toLowerCase();
        }
    }

    public String getDnsRoot() {
        return dnsRoot;
    }

    public void setDnsRoot(String dnsRoot) {
        if (dnsRoot != null) {
            this.dnsRoot = dnsRoot.toLowerCase();
        }
    }

    public String getNetBiosName() {
        return netBiosName;
    }

    public void setNetBiosName(String netBiosName) {
        // Stored exactly as given; case is folded only in equals and hashCode.
        this.netBiosName = netBiosName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Requires exactly the same class, so a subclass instance never equals an LdapCrossRef.
        if (obj.getClass() != getClass()) {
            return false;
        }
        LdapCrossRef crossRefObj = (LdapCrossRef) obj;
        // Each of the three values must match ignoring case, or be null on both sides. For
        // example, a netBiosName of "CORP" equals "corp", but "CORP" never equals null.
        boolean crossRefEquality = dnsRoot != null ? dnsRoot.equalsIgnoreCase(crossRefObj.getDnsRoot())
                : crossRefObj.getDnsRoot() == null;
        if (netBiosName != null) {
            crossRefEquality = crossRefEquality && netBiosName.equalsIgnoreCase(crossRefObj.getNetBiosName());
        } else {
            crossRefEquality = crossRefEquality && (netBiosName == crossRefObj.getNetBiosName());
        }

        if (distinguishedNameOfNamingContext != null) {
            crossRefEquality = crossRefEquality && distinguishedNameOfNamingContext
                    .equalsIgnoreCase(crossRefObj.getDistinguishedNameOfNamingContext());
        } else {
            crossRefEquality = crossRefEquality && (distinguishedNameOfNamingContext == crossRefObj
                    .getDistinguishedNameOfNamingContext());
        }
        return crossRefEquality;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 37);
        hashCodeBuilder.append(dnsRoot);
        // Null fields other than dnsRoot are skipped. netBiosName is lower-cased with Locale.ROOT,
        // so names that differ only in case hash alike, in line with equalsIgnoreCase in equals.
        if (distinguishedNameOfNamingContext != null) {
            hashCodeBuilder.append(distinguishedNameOfNamingContext);
        }
        if (netBiosName != null) {
            hashCodeBuilder.append(netBiosName.toLowerCase(Locale.ROOT));
        }
        return hashCodeBuilder.hashCode();
    }

    @Override
    public CanonicalObject<LdapCrossRef> getCanonicalForm() {
        throw new UnsupportedOperationException("UnSyncable Object. No need of canonical form");
    }

    public enum DefaultFields {
        nCName, dnsRoot, nETBIOSName
    }

    @Override
    public String toString() {
        return "LdapCrossRef{" + "distinguishedNameOfNamingContext='" + distinguishedNameOfNamingContext + '\'' + ", dnsRoot='"
                + dnsRoot + '\'' + ", netBiosName='" + netBiosName + '\'' + '}';
    }
}
