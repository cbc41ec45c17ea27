/*
 * Non-syncable LDAP object holding the three naming contexts of a rootDSE entry: configuration,
 * root domain and default. They are kept only in fields, not in the attribute map, and
 * getCanonicalForm throws. Each setter lower-cases its value and ignores null, so a null call
 * keeps the previous value.
 */
package com.vmware.vidm.dirsynclib.datastore.model.ldap;

/**
 * LDAP class containing rootDSE information of a directory
 * 
 */

public class LdapRootDse extends LdapObject{
	
	public static final String TYPE = "RootDSE";
	
	private String configurationNamingContext;
	private String rootDomainNamingContext;
	private String defaultNamingContext;


	public void setConfigurationNamingContext(String configurationNamingContext) {
		if (configurationNamingContext != null) {
			// Lower-casing uses the default locale, so a value set as "DC=Corp" is returned as
			// "dc=corp".
			this.configurationNamingContext = configurationNamingContext.toLowerCase();
		}
	}

	public void setRootDomainNamingContext(String rootDomainNamingContext) {
		if (rootDomainNamingContext != null) {
			this.rootDomainNamingContext = rootDomainNamingContext.toLowerCase();
		}
	}

	public void setDefaultNamingContext(String defaultNamingContext) {
		if (defaultNamingContext != null) {
			this.defaultNamingContext = defaultNamingContext.toLowerCase();
		}
	}

	public String getConfigurationNamingContext() {
		return configurationNamingContext;
	}

	public String getRootDomainNamingContext() {
		return rootDomainNamingContext;
	}

	public String getDefaultNamingContext() {
		return defaultNamingContext;
	}

    @Override
    public CanonicalObject<LdapRootDse> getCanonicalForm() {
		throw new UnsupportedOperationException("UnSyncable Object. No need of canonical form");
    }

    @Override
    public String getType(){
        return TYPE;
    }

	public enum DefaultFields{
        configurationNamingContext, rootDomainNamingContext, defaultNamingContext;
	}

	@Override
	public String toString() {
		// Prints each context in quotes, and shows null for any context that was never set.
		return "LdapRootDse{" +
				"configurationNamingContext='" + configurationNamingContext + '\'' +
				", rootDomainNamingContext='" + rootDomainNamingContext + '\'' +
				", defaultNamingContext='" + defaultNamingContext + '\'' +
				'}';
	}
}
