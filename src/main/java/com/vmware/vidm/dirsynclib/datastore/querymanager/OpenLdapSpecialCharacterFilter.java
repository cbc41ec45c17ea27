/*
 * Escapes names for OpenLDAP. In a search-base DN only slashes are escaped. In a filter value,
 * sequences that are already hex-escaped, such as \2C, get an extra backslash, and then the
 * asterisk and parenthesis escapes shared with AdSpecialCharacterFilter are applied. The class is
 * registered as a Spring component.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class OpenLdapSpecialCharacterFilter implements SpecialCharacterFilter {

    /**
     * The keys are hex escape sequences, not raw characters, and each gains a leading backslash.
     * The replacement for \2B is written in lowercase, as \\2b.
     */
    private static final ImmutableMap<String, String> searchFilterEscapeCharactersOpenLdap = ImmutableMap.<String, String>builder().put("\\22", "\\\\22")//"
            .put("\\2C", "\\\\2C")//,
            .put("\\2B", "\\\\2b")//+
            .put("\\3D", "\\\\3D")//=
            .put("\\3B", "\\\\3B")//;
            .put("\\5C", "\\\\5C")//\
            .build();

    @Override
    public String escapeForTargetDn(String searchDN) {

        // Null or blank input returns null rather than the input.
        if (StringUtils.isNotBlank(searchDN)) {
            return searchDN.replace("/", "\\/");
        }

        return null;

    }

    @Override
    public String escapeForFilterDn(String searchDN) {

        String escapedString = searchDN;

        // Null or blank input is returned unchanged; escapeForTargetDn returns null in that case.
        // String.replace is case-sensitive, so a lowercase sequence such as \2c is left as it is.
        if (StringUtils.isNotBlank(searchDN)) {
            for (Map.Entry<String, String> escapedCharacters : searchFilterEscapeCharactersOpenLdap.entrySet()) {
                escapedString = escapedString.replace(escapedCharacters.getKey(), escapedCharacters.getValue());
            }
            // Next escapes *, ( and ) with the Active Directory map; for example, a*b becomes
            // a\2Ab. A lone backslash is not escaped here.
            for (Map.Entry<String, String> escapedCharacters : AdSpecialCharacterFilter.searchFilterEscapeCharacters.entrySet()) {
                escapedString = escapedString.replace(escapedCharacters.getKey(), escapedCharacters.getValue());
            }

        }

        return escapedString;

    }
}
