/*
 * Holds the object classes and the namespace-unique name of a directory entry and exposes them
 * through RecordMetadata.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager;

import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;

public class LdapRecordMetaData implements RecordMetadata {

    private List<String> objectClasses;

    private String objectUniqueNameByNamespace;

    public LdapRecordMetaData(@NonNull List<String> objectClasses,
                              @NonNull String objectUniqueNameByNamespace) {
        // The list is stored as given, not copied, so later changes the caller makes to it show
        // through getObjectClasses.
        this.objectClasses = objectClasses;
        this.objectUniqueNameByNamespace = objectUniqueNameByNamespace;
    }

    @Override
    public @NonNull List<String> getObjectClasses() {
        return this.objectClasses;
    }

    @Override
    public @NonNull String getObjectUniqueNameByNamespace() {
        return this.objectUniqueNameByNamespace;
    }

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("objectClasses", objectClasses)
				.append("objectUniqueNameByNamespace",objectUniqueNameByNamespace).toString();
	}
}
