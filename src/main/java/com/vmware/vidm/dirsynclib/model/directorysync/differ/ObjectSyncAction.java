package com.vmware.vidm.dirsynclib.model.directorysync.differ;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.gateway.models.PhotoSyncUser;
import com.vmware.vidm.dirsynclib.gateway.models.SyncAttribute;
import com.vmware.vidm.dirsynclib.gateway.models.SyncGroup;
import com.vmware.vidm.dirsynclib.gateway.models.SyncUser;
import com.vmware.vidm.dirsynclib.model.directorysync.bulk.GroupSyncRequestOperation;
import com.vmware.vidm.dirsynclib.model.directorysync.bulk.PhotoSyncUserRequestOperation;
import com.vmware.vidm.dirsynclib.model.directorysync.bulk.SyncRequestOperation;
import com.vmware.vidm.dirsynclib.model.directorysync.bulk.UserSyncRequestOperation;
import com.vmware.vidm.usergroup.sync.bulk.HttpMethod;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A data model class to represent a SCIM request payload that needs to be sent to the IdM
 */
public class ObjectSyncAction extends SyncAction implements Comparable<ObjectSyncAction>{
    private CanonicalObject canonicalObject;
    /**
     * Maps each diff type to its request verb: CREATE to POST, UPDATE to PUT, DELETE to DELETE. A
     * Diff.Type added without an entry makes get return null.
     */
    private static final Map<Diff.Type, HttpMethod> operationToHttpMethod = new HashMap<Diff.Type, HttpMethod>() {
        {
            put(Diff.Type.CREATE, HttpMethod.POST);
            put(Diff.Type.UPDATE, HttpMethod.PUT);
            put(Diff.Type.DELETE, HttpMethod.DELETE);
        }
    };

    public ObjectSyncAction(@NotNull Diff.Type operation, @NotNull CanonicalObject canonicalObject) {
        this.setOperation(operation);
        this.canonicalObject = canonicalObject;
    }

    public CanonicalObject getCanonicalObject() {
        return canonicalObject;
    }

    public void setCanonicalObject(CanonicalObject object) {
        this.canonicalObject = object;
    }

    /**
     * Forms the user or group SCIM sync request payload
     * @param photoSync tells if it is photo sync operation
     * @return Group/User SCIM sync request payload
     */
    @Nullable
    public SyncRequestOperation getSyncRequestOperation(boolean photoSync) {
        // Groups are tested first, so photoSync has no effect on them. Every non-group object is
        // handled as a user from here on.
        if (getCanonicalObject() instanceof Group) {
            return new GroupSyncRequestOperation(operationToHttpMethod.get(getOperation()),
                                                 convertToSyncGroup(getCanonicalObject()));
        } else if (photoSync) {
            // Only UPDATE maps to PUT, so photo sync builds a request only for updates. Creates
            // and deletes return null, and callers must skip them.
            if (operationToHttpMethod.get(getOperation()).equals(HttpMethod.PUT)) {
                return new PhotoSyncUserRequestOperation(HttpMethod.PUT,
                                                         convertToPhotoSyncUser(getCanonicalObject()));
            } else {
                return null; // photo sync only handles PUT operations
            }
        } else {
            return new UserSyncRequestOperation(operationToHttpMethod.get(getOperation()),
                                                convertToSyncUser(getCanonicalObject()));
        }
    }

    /**
     * Converts the passed user canonical object to external IdP specific user sync payload request.
     * @param object the user canonical object
     * @return IdP specific {@link SyncUser} payload
     */
    private SyncUser convertToSyncUser(CanonicalObject object){
        SyncUser user = new SyncUser();
        user.setExternalId(object.getExternalId());
        user.setAttributes(buildSyncAttributes(object));
        return user;
    }

    /**
     * Converts the passed group canonical object to external IdP specific group sync request payload.
     * @param object the group canonical object
     * @return IdP specific {@link SyncGroup} payload
     */
    private SyncGroup convertToSyncGroup(CanonicalObject object){
        SyncGroup group = new SyncGroup();
        group.setExternalId(object.getExternalId());
        group.setAttributes(buildSyncAttributes(object));
        return group;
    }

    /**
     * A private helper to form the list of attributes relevant to sync to the endpoint
     */
    private static List<SyncAttribute> buildSyncAttributes(CanonicalObject object) {
        // Each attribute name becomes one SyncAttribute whose values are copied into a new list.
        // Adding to a payload list therefore leaves the canonical object unchanged. Order follows
        // getAttributeNames.
        List<SyncAttribute> attributes = new ArrayList<>();

        for (String key : object.getAttributeNames()) {
            SyncAttribute attribute = new SyncAttribute(key, null);
            List<String> attributeValueList = new ArrayList<>();
            attributeValueList.addAll(object.getAttribute(key));
            attribute.setValues(attributeValueList);
            attributes.add(attribute);
        }
        return attributes;
    }

    /**
     * Forms the user photo sync request payload object from the user canonical object
     * @param object user canonical object
     * @return User photo sync request payload
     */
    private PhotoSyncUser convertToPhotoSyncUser(CanonicalObject object){
        PhotoSyncUser photoSyncUser = new PhotoSyncUser();
        photoSyncUser.setExternalId(object.getExternalId());
        // The cast relies on getSyncRequestOperation sending only non-group objects here. Image
        // data stays unset when the user has no image, while attributes are sent either way.
        if (((User) object).getUserImage() != null) {
            photoSyncUser.setImageData(((User) object).getUserImage().getData());
        }
        photoSyncUser.setAttributes(buildSyncAttributes(object));
        return photoSyncUser;
    }

    @Override
    public int compareTo(ObjectSyncAction o) {
        // Delete operations always sort before all other operations.
        if (getOperation().equals(Diff.Type.DELETE) && !o.getOperation().equals(Diff.Type.DELETE)) {
                return -1;
        }
        if (o.getOperation().equals(Diff.Type.DELETE) && !getOperation().equals(Diff.Type.DELETE)) {
            return 1;
        }
        // Within deletes, and within everything else, order is by class simple name, then
        // operation, external id and text. Enum order puts UPDATE before CREATE. Example: a Group
        // CREATE precedes a User UPDATE, since "Group" sorts before "User".
        return new CompareToBuilder()
                .append(canonicalObject.getClass().getSimpleName(), o.canonicalObject.getClass().getSimpleName())
                .append(getOperation(), o.getOperation())
                .append(canonicalObject.getExternalId(), o.canonicalObject.getExternalId())
                .append(canonicalObject.toString(), o.canonicalObject.toString())
                .toComparison();
    }

    @Override
    public String toString() {
        return getOperation() + " " + canonicalObject.getType() + " " + canonicalObject;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ObjectSyncAction that = (ObjectSyncAction) o;
        // Covers the superclass fields and the canonical object. hashCode mirrors these fields.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(canonicalObject, that.canonicalObject)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(canonicalObject)
                .toHashCode();
    }
}
