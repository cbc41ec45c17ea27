/*
 * Links an authentication method to a directory by id, optionally narrowed to a set of domains.
 */
package com.vmware.vidm.amms;

import java.util.Collections;
import java.util.Set;

public class DirectoryAssociationTO {
    private String directoryId;
    private Set<String> domains;

    public DirectoryAssociationTO() {
    }

    public DirectoryAssociationTO(String directoryId, Set<String> domains) {
        this.directoryId = directoryId;
        this.domains = domains;
    }

    public String getDirectoryId() {
        return directoryId;
    }

    /**
     * Returns a read-only view over the stored set, so callers cannot change it here but still see
     * later changes to the set passed in; a null set stays null.
     */
    public Set<String> getDomains() {
        if (domains == null) {
            return null;
        }
        return Collections.unmodifiableSet(domains);
    }

    public void setDirectoryId(String directoryId) {
        this.directoryId = directoryId;
    }

    public void setDomains(Set<String> domains) {
        this.domains = domains;
    }
}
