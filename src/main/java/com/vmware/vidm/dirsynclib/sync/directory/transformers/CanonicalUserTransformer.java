/*
 * Filters and converts directory users for sync. Users matched by the exclude filters are dropped
 * on a parallel stream. Each remaining user is copied into a User with an upper-cased
 * distinguished name, then its userAccountControl, photo and source anchor are rewritten in turn.
 * The photo is hashed with SHA-256 into a checksum attribute and moved into an Image object. The
 * source anchor is read under the attribute name that the directory configuration gives.
 */
package com.vmware.vidm.dirsynclib.sync.directory.transformers;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.horizon.common.api.exception.EncryptionServiceException;
import com.vmware.horizon.connector.mvc.Const;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Image;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.FilterEngine;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CanonicalUserTransformer implements CanonicalFilteredObjectTransformer<LdapUser, User> {
    private static final Logger logger = LoggerFactory.getLogger(CanonicalUserTransformer.class);

    @Override
    public List<User> filterAndTransform(final List<LdapUser> from,
                                         final DirectorySyncQueryConfig directorySyncQueryConfig,
                                         final DirectoryConfiguration directoryConfiguration) {
        FilterEngine<LdapUser> filterEngine = new FilterEngine<>(
                directorySyncQueryConfig
                        .getUserQueryConfig()
                        .getExcludeUserFilters());

        return from
                .parallelStream()
                .filter(ldapUser -> !filterEngine.excluded(ldapUser))
                .map(ldapUser -> {
                    final User newUser = new User(ldapUser);
                    newUser.setOneAttributeValue(LdapObject.DefaultFields.distinguishedName.name(),
                            newUser.getDistinguishedName().toUpperCase());
                    // Each rewrite touches only this element's User and LdapUser, so the parallel
                    // workers never write to a shared object.
                    transformDisabledAttribute(newUser);
                    transformImageAttribute(newUser, ldapUser);
                    transformSourceAnchorAttribute(newUser, ldapUser, directoryConfiguration);
                    return newUser;
                }).collect(Collectors.toList());
    }

    @VisibleForTesting
    void transformDisabledAttribute(final User user) {
        // userAccountControl is replaced by an active flag. If it is absent the attribute is
        // removed, a parseable number becomes the negation of its bit with value 2, and anything
        // unparseable becomes false.
        final String disabled = user.getOneAttributeValue(LdapUser.DefaultFields.userAccountControl.name());
        if (disabled == null) {
            user.removeAttribute(LdapUser.DefaultFields.userAccountControl.name());
            return;
        }

        try {
            boolean valueFromBitField = stringBitFieldToBoolean(disabled);
            user.setOneAttributeValue(
                    LdapUser.DefaultFields.userAccountControl.name(),
                    String.valueOf(!valueFromBitField));
        } catch (NumberFormatException numberFormatException) {
            user.setOneAttributeValue(
                    LdapUser.DefaultFields.userAccountControl.name(),
                    String.valueOf(false));
        }
    }

    @VisibleForTesting
    void transformImageAttribute(final User user, final LdapUser ldapUser) {
        // The raw photo is read from the original LdapUser under the globally configured image
        // attribute name, and the code assumes it is a byte array.
        Object imageObject = ldapUser.getBinaryAttribute(LdapConfigurable.getImageAttributeName());
        if (imageObject == null) {
            return;
        }

        byte[] imageArray = (byte[]) imageObject;
        Image userImage = new Image(imageArray);
        try {
            // The checksum is computed before anything is written. If hashing fails, the user
            // keeps its raw image attribute and gets neither a checksum nor an Image.
            String imageHash = generateSHA256Checksum(imageArray);
            user.setOneAttributeValue(
                    Const.DefaultExtendedAttributeNamesInService.userPhotoChecksum.name(),
                    imageHash);

            user.setUserImage(userImage);
            user.removeAttribute(LdapConfigurable.getImageAttributeName());
        } catch (EncryptionServiceException encryptionServiceException) {
            logger.warn("Image corrupted for user {} with error {} ",
                    ldapUser.getExternalId(),
                    Arrays.toString(encryptionServiceException.getStackTrace()));
        }
    }

    @VisibleForTesting
    void transformSourceAnchorAttribute(final User user, final LdapUser ldapUser, final DirectoryConfiguration directoryConfiguration) {
        // The cast requires the directory configuration to be an LdapConfigurable. A missing
        // anchor leaves the User's source anchor untouched.
        LdapConfigurable ldapConfigurable = (LdapConfigurable) directoryConfiguration;
        Object sourceAnchorAttribute = ldapUser.getBinaryAttribute(ldapConfigurable.getSourceAnchorAttributeName());
        if (sourceAnchorAttribute == null) {
            return;
        }

        user.setSourceAnchor(sourceAnchorAttribute);
    }

    @VisibleForTesting
    boolean stringBitFieldToBoolean(final String bitField) {
        int i = Integer.parseInt(bitField);
        int mask = 2;
        return (i & mask) != 0;
    }

    @VisibleForTesting
    String generateSHA256Checksum(final byte[] data) throws EncryptionServiceException {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] hash = messageDigest.digest(data);
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff turns the signed byte into the range 0 to 255, and single hex
                // digits are zero-padded. So byte 5 becomes "05" and byte -1 becomes "ff", giving
                // 64 lowercase characters for the 32-byte digest.
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256. If it were missing,
            // transformImageAttribute would catch this exception and only log a warning.
            throw new EncryptionServiceException("Unable to get the SHA-256 checksum", e);
        }
    }
}
