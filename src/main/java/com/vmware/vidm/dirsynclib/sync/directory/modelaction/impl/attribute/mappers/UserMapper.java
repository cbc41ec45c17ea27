/*
 * Maps directory users by cloning each one and applying the configured mappings in list order.
 * Each mapping falls into one of four cases by target. A canonicalName-to-domain mapping uses the
 * domain helper. Any managerDN target uses the upper-casing manager helper. A sourceAnchor target
 * becomes Base64 text. Anything else is a plain copy of the source values. The sourceAnchor case
 * reads the object's own source anchor rather than the mapping's source attribute. The private
 * transformer chooses an encoding from that raw value's type and length.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.mappers;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.datastore.utils.DirectoryUtils;
import com.vmware.vidm.dirsynclib.model.directorysync.config.AttributeMapping;

import jakarta.xml.bind.DatatypeConverter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserMapper extends AbstractLdapAttributeMapper<User> {

    private List<AttributeMapping> attributeMappings;
    /**
     * Target name that routes a mapping to the source anchor encoding instead of a plain copy.
     */
    private static final String SOURCE_ANCHOR_ATTRIBUTE = "sourceAnchor";
    private static final Charset CHARSET_UTF8 = StandardCharsets.UTF_8;
    private static final Logger logger = LoggerFactory.getLogger(UserMapper.class);

    public UserMapper(List<AttributeMapping> attributeMappings) {
        this.attributeMappings = attributeMappings;
    }

    @Override
    protected User map(User directoryObject) {
        User horizonObject = (User) directoryObject.clone();

        for(AttributeMapping attributeMapping : attributeMappings) {
            String srcAttr = attributeMapping.getSourceAttribute();
            String dstAttr = attributeMapping.getTargetAttribute();

            Set<String> srcAttrValues = directoryObject.getAttribute(srcAttr);

            if (isDomainAttribute(srcAttr, dstAttr)) {
                setDomainNameAttribute(directoryObject, horizonObject);
            } else if (isManagerAttribute(dstAttr)) {
                // The mapping's source attribute is passed as the attribute to read, so any source
                // can feed managerDN.
                setManagerAttribute(directoryObject, horizonObject, srcAttr);
            } else if (isSourceAnchorAttribute(dstAttr)) {
                logger.debug("Source anchor transformer for {}", directoryObject.getDistinguishedName());
                horizonObject.setOneAttributeValue(dstAttr,
                        getSourceAnchorAttributeTransformer(directoryObject.getSourceAnchor(),
                                directoryObject.getDistinguishedName()));
            } else {
                horizonObject.setAttribute(dstAttr, srcAttrValues);
            }
        }

        return horizonObject;
    }

    private boolean isSourceAnchorAttribute(String destAttribute) {
        return SOURCE_ANCHOR_ATTRIBUTE.equals(destAttribute);
    }

    /**
     * Returns Base64 text without line breaks. A non-array value is first turned into text with
     * String.valueOf and then into bytes with the platform default charset. For example, "abc"
     * gives bytes 0x61 0x62 0x63, which encode to YWJj. A null value becomes the text null and
     * encodes to bnVsbA==.
     */
    private String getSourceAnchorAttributeTransformer(Object sourceAnchorAttributeValue,
                                                       String distinguishedName) {
        String transformedSourceAnchorAttributeValue;
        if (sourceAnchorAttributeValue instanceof byte[]) {
            byte[] sourceAnchorAttributeValueBytes = (byte[]) sourceAnchorAttributeValue;
            logger.debug("For {}, Source Anchor attribute length: {}", distinguishedName,
                    sourceAnchorAttributeValueBytes.length);
            // The 16-byte branch and the final else perform the same encoding; only a 36-byte
            // value is treated differently.
            if (sourceAnchorAttributeValueBytes.length == 16) {
                transformedSourceAnchorAttributeValue = new String(Base64
                        .encodeBase64(sourceAnchorAttributeValueBytes, false), CHARSET_UTF8);
            } else if (sourceAnchorAttributeValueBytes.length == 36) {
                // A 36-byte value is read as text in the platform default charset and stripped of
                // hyphens. It is then reordered by the endianness helper and parsed from hex back
                // into bytes before encoding. parseHexBinary throws IllegalArgumentException if
                // the resulting string has odd length or non-hex characters.
                String dehyphenatedUuidString = DirectoryUtils.dehyphenateUuidString(new String
                                (sourceAnchorAttributeValueBytes), distinguishedName);
                logger.debug("For {}, Dehyphenated Uuid string length: {}", distinguishedName,
                        dehyphenatedUuidString.length());
                String nativeGuid = DirectoryUtils.reverseWindowsNativeIntegerEndianness
                        (dehyphenatedUuidString, distinguishedName);
                logger.debug("For {}, Native Guid: {}", distinguishedName, nativeGuid);
                transformedSourceAnchorAttributeValue = new String(Base64.encodeBase64(DatatypeConverter
                        .parseHexBinary(nativeGuid)), CHARSET_UTF8);
            } else {
                transformedSourceAnchorAttributeValue = new String(Base64.encodeBase64(sourceAnchorAttributeValueBytes,
                        false), CHARSET_UTF8);
            }
        } else {
            logger.debug("For {}, sourceAnchorAttributeValue not an instance of byte array. Converting to byte array",
                    distinguishedName);
            byte[] sourceAnchorAttributeValueBytes = (String.valueOf(sourceAnchorAttributeValue)).getBytes();
            logger.debug("For {}, Source anchor attribute length: {}", distinguishedName,
                    sourceAnchorAttributeValueBytes.length);
            transformedSourceAnchorAttributeValue = new String(Base64.encodeBase64(sourceAnchorAttributeValueBytes, false),
                    CHARSET_UTF8);
        }
        logger.debug("For {}, Transformed Source Anchor Value: {} ", distinguishedName,
                transformedSourceAnchorAttributeValue);
        return transformedSourceAnchorAttributeValue;
    }
}
