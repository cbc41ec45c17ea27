/*
 * Collects directory users and groups into one map keyed by external id, sorted by that id. Adding
 * an object fails if its external id is null, or if a different object is already held under the
 * same id. Re-adding an equal object replaces the stored one without error. Lookups, size and the
 * value view all read that same map.
 */
package com.vmware.vidm.dirsynclib.model.directorysync;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.exception.NonUniqueDirectoryObjectException;

import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanonicalDirectory {

    private static final Logger logger = LoggerFactory.getLogger(CanonicalDirectory.class);

    /**
     * TreeMap keeps getDirectoryObjects in ascending external id order.
     */
    private final SortedMap<String, CanonicalObject> directoryUsersAndGroups = new TreeMap<>();

    public void add(@NonNull CanonicalObject object) {
        if (object.getExternalId() == null) {
            logger.error("External id is empty for object {}", object);
            throw new IllegalArgumentException("External id is null for object " + object);
        }

        CanonicalObject existingObject = getByExternalId(object.getExternalId());
        // An equal object under the same id passes, so adding the same collection twice does not
        // throw.
        if (existingObject != null && !existingObject.equals(object)) {
            logger.error("Directory object not unique for external id {}",
                         object.getExternalId());
            throw new NonUniqueDirectoryObjectException(object.getExternalId());
        }

        directoryUsersAndGroups.put(object.getExternalId(), object);
    }

    public void addUsers(@NonNull Collection<User> objects) {
        objects.forEach(p -> {
            p.logAttributes();
            add(p);
        });
    }

    public void addGroups(@NonNull Collection<Group> objects) {
        objects.forEach(this::add);
    }

    public Collection<CanonicalObject> getDirectoryObjects() {
        // This is the map's live view, not a copy, so later adds show through it.
        return directoryUsersAndGroups.values();
    }

    public int size() {
        return directoryUsersAndGroups.size();
    }

    public CanonicalObject getByExternalId(@NonNull String externalId) {
        return directoryUsersAndGroups.get(externalId);
    }

}
