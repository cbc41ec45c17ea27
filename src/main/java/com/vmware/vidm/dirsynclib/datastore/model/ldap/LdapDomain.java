package com.vmware.vidm.dirsynclib.datastore.model.ldap;

/**
 * The domain object of a directory domain, read to learn the domain's security identifier.
 */
public class LdapDomain extends LdapObject<LdapDomain> {

    public static final String TYPE = "domain";

    public enum DefaultFields {
        /**
         * The constant name is the directory attribute name.
         */
        objectSid
    }

    private String sid;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    @Override
    public CanonicalObject<LdapDomain> getCanonicalForm() {
        // Domain objects are never synced, so this always throws.
        throw new UnsupportedOperationException("UnSyncable Object. No need of canonical form");
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
