/*
 * Maps a SAML NameID format URI to the user attribute it is matched against by default, using a
 * fixed table filled in the static block. Formats missing from the table fall back to userName.
 * The class is used only through its static method, since the constructor throws.
 */
package com.vmware.vidm.federation.authenticator.saml;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NameIdFormatAttributeHelper {

    private static Map<String, String> nameIdFormatWithUserAttribute = new HashMap<>();

    private static final String UPN_NAMEID_FORMAT = "http://schemas.xmlsoap.org/claims/UPN";

    static {
        nameIdFormatWithUserAttribute.put("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", "userName");
        nameIdFormatWithUserAttribute.put("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", "email");
        nameIdFormatWithUserAttribute.put("urn:oasis:names:tc:SAML:1.1:nameid-format:x509SubjectName",
                "userPrincipalName");
        nameIdFormatWithUserAttribute.put("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", "id");
        nameIdFormatWithUserAttribute.put(UPN_NAMEID_FORMAT, "userPrincipalName");
    }

    private NameIdFormatAttributeHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The lookup is exact and case-sensitive, and a null format finds no entry, so both unknown
     * and null formats return userName.
     */
    public static String getDefaultUserAttribute(@Nonnull final String format) {
        String userAttribute = nameIdFormatWithUserAttribute.get(format);
        if (StringUtils.isNotBlank(userAttribute)) {
            return userAttribute;
        }
        return "userName";
    }

}
