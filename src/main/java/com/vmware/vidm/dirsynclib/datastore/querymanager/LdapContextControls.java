/*
 * Carries the state of one paged LDAP search between calls: a page size fixed at construction, a
 * paged-results control and a wrapped LDAP context. LdapQueryManager.pagedQuery accepts one of
 * these and returns one alongside each response.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager;

import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.jndi.JndiQueryManager;

import javax.naming.ldap.PagedResultsControl;

public class LdapContextControls {

    private PagedResultsControl pagedResultsControl;

    private JndiQueryManager.WrappedLdapContext wrappedLdapContext;

    private final int pageSize;

    public LdapContextControls(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Both with-methods set one field and return this, so they can be chained after the
     * constructor.
     */
    public LdapContextControls withPagedResultsControl(PagedResultsControl pagedResultsControl) {
        this.pagedResultsControl = pagedResultsControl;
        return this;
    }

    public LdapContextControls withWrappedLdapContext(
            JndiQueryManager.WrappedLdapContext wrappedLdapContext) {
        this.wrappedLdapContext = wrappedLdapContext;
        return this;
    }

    public PagedResultsControl getPagedResultsControl() {
        return pagedResultsControl;
    }

    public JndiQueryManager.WrappedLdapContext getWrappedLdapContext() {
        return wrappedLdapContext;
    }

    public int getPageSize() {
        return pageSize;
    }
}
