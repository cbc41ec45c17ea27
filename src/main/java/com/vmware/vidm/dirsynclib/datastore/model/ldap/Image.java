package com.vmware.vidm.dirsynclib.datastore.model.ldap;

/**
 * A user photo as read from the directory's image attribute.
 */
public class Image {

    private final byte[] data;

    public Image(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
