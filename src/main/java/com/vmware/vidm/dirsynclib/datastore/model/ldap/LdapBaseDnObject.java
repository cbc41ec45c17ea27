/*
 * Non-syncable LDAP object that carries only a base DN. Asking for its canonical form throws, and
 * toString wraps the distinguished name in BaseDn{...}.
 */
package com.vmware.vidm.dirsynclib.datastore.model.ldap;

public class LdapBaseDnObject extends LdapObject {

    public static final String TYPE = "BaseDn";

    @Override
    public CanonicalObject<LdapBaseDnObject> getCanonicalForm() {
        throw new UnsupportedOperationException("UnSyncable Object. No need of canonical form");
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        return "BaseDn{" + "distinguishedName='" + getDistinguishedName() + '\'' + '}';
    }
}
