/*
 * The canonical form of a directory user. Most values are read on demand from the attribute store
 * inherited from CanonicalObject, keyed either by LdapObject field names or by the schema-path
 * keys in DefaultFields. The image and the source anchor are kept as plain fields instead. equals
 * and hashCode compare all other fields by reflection and skip these two.
 */
package com.vmware.vidm.dirsynclib.datastore.model.ldap;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class User extends CanonicalObject {

    public static final String TYPE = "USER";

    private static final Logger logger = LoggerFactory.getLogger(User.class);

    /**
     * Each constant maps a short name to the key under which its value is stored. primaryGroupID
     * uses its plain name; the others use paths from the SCIM core User schema.
     */
    public enum DefaultFields {

        primaryGroupID("primaryGroupID"), userName("urn:ietf:params:scim:schemas:core:2.0:User:userName"),
        firstName("urn:ietf:params:scim:schemas:core:2.0:User:name.givenName"),
        lastName("urn:ietf:params:scim:schemas:core:2.0:User:name.familyName"),
        phone("urn:ietf:params:scim:schemas:core:2.0:User:phoneNumbers"),
        email("urn:ietf:params:scim:schemas:core:2.0:User:emails");

        private final String value;

        DefaultFields(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

    }


    private Image userImage;
    private Object sourceAnchor;

    public User() {
        super();
    }

    /**
     * Copies state from any canonical object. LdapUser.getCanonicalForm passes itself here.
     */
    public User(CanonicalObject object) {
        super(object);
    }

    public Image getUserImage() {
        return userImage;
    }

    public void setUserImage(Image userImage) {
        this.userImage = userImage;
    }

    @Override
    public final String getType() {
        return TYPE;
    }

    public String getDistinguishedName() {
        // The distinguished and canonical names are looked up by LdapObject enum names, such as
        // "distinguishedName", not by the schema-path keys that the getters below use.
        return getOneAttributeValue(LdapObject.DefaultFields.distinguishedName.name());
    }

    public String getPrimaryGroupID() {
        return getOneAttributeValue(User.DefaultFields.primaryGroupID.getValue());
    }

    public String getCanonicalName() {
        return getOneAttributeValue(LdapObject.DefaultFields.canonicalName.name());
    }

    public String getUserName() {
        return getOneAttributeValue(User.DefaultFields.userName.getValue());
    }

    public String getEmail() {
        return getOneAttributeValue(User.DefaultFields.email.getValue());
    }

    public String getLastName() {
        return getOneAttributeValue(User.DefaultFields.lastName.getValue());
    }

    public String getFirstName() {
        return getOneAttributeValue(User.DefaultFields.firstName.getValue());
    }

    public Object getSourceAnchor() {
        return sourceAnchor;
    }

    public void setSourceAnchor(Object sourceAnchor) {
        this.sourceAnchor = sourceAnchor;
    }

    @Override
    public String toString() {
        // Prints the user name followed by the external id in parentheses, for example "jdoe
        // (abc)". A missing part prints as "null".
        return getUserName() + " (" + getExternalId() + ")";
    }

    public void logAttributes() {
        // Logs, at debug level, the number of attribute names and the names themselves.
        logger.debug("{} - {} attributes: {}", this, getAttributeNames().size(), getAttributeNames());
    }

    @Override
    public boolean equals(Object object) {
        // Leaves out userImage and sourceAnchor. hashCode leaves out the same two fields, so users
        // that are equal also hash alike.
        return EqualsBuilder.reflectionEquals(this, object, "userImage", "sourceAnchor");
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this, "userImage", "sourceAnchor");
    }
}
