package com.vmware.horizon.connector.mvc;

/**
 * Attribute names used by directory sync. Callers use the constant names (name()), which are the
 * attribute names themselves.
 */
public final class Const {

    private Const() {
    }

    /**
     * Attribute names as they stand in Active Directory.
     */
    public enum DefaultAttributeNamesInAd {
        canonicalName,
        sAMAccountName,
        thumbnailPhoto
    }

    /**
     * Attribute names of the service's user.
     */
    public enum DefaultAttributeNamesInService {
        userName
    }

    /**
     * Extended (non-default) attribute names of the service's user.
     */
    public enum DefaultExtendedAttributeNamesInService {
        userPhotoChecksum
    }

    /**
     * Attribute names of a synced group.
     */
    public enum GroupAttributeNames {
        groupName,
        distinguishedName,
        domain,
        memberOf
    }
}
