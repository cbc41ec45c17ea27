/*
 * Holds a user identity returned by the remote service: a string UUID and an integer user ID. Each
 * field has a getter, a setter and a chaining with-method that returns this. Equality and hashing
 * cover both fields plus the parent media type's state.
 */
package com.vmware.vidm.accesscontrol.operations.serviceuser;

import com.vmware.vidm.common.media.AbstractMediaType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UserInfo extends AbstractMediaType {
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.user.info+json";

    private String uuid;
    /**
     * Primitive int, so a user whose ID is never set reports 0.
     */
    private int idUser;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getIdUser() {
        return idUser;
    }

    public void setIdUser(int idUser) {
        this.idUser = idUser;
    }

    public UserInfo withUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public UserInfo withIdUser(int idUser) {
        this.idUser = idUser;
        return this;
    }

    /**
     * Matches only objects of exactly the same class whose parent state, user ID and UUID are all
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != getClass()) return false;

        UserInfo userInfo = (UserInfo) o;
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(idUser, userInfo.idUser)
                .append(uuid, userInfo.uuid)
                .isEquals();
    }

    /**
     * Uses the same fields as equals; the order of appends differs but equal objects still hash
     * alike.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17,37)
                .appendSuper(super.hashCode())
                .append(uuid)
                .append(idUser)
                .toHashCode();
    }

}
