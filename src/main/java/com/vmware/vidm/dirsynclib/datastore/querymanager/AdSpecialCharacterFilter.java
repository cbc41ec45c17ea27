/*
 * Escapes names for Active Directory. One method escapes a DN used as a search base; the other
 * escapes a value placed inside a search filter.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class AdSpecialCharacterFilter implements SpecialCharacterFilter {

    /**
     * Maps the asterisk and the two parentheses to hex escapes. Backslash is not in the map
     * because escapeForFilterDn handles it first.
     */
    public static final ImmutableMap<String, String> searchFilterEscapeCharacters = ImmutableMap.<String, String>builder().put("*", "\\2A").put("(", "\\28").put(")", "\\29").build();

    @Override
    public String escapeForTargetDn(String searchDN) {

        // Backslashes are doubled before slashes are escaped. In the other order, the backslash
        // added before each slash would be doubled as well.
        String escapedString = searchDN.replace("\\", "\\\\");
        escapedString = escapedString.replace("/", "\\/");

        return escapedString;
    }

    @Override
    public String escapeForFilterDn(String searchDN) {

        // Backslash becomes \5c first, so the backslashes that the map adds afterwards (for
        // example * becoming \2A) are not escaped again.
        String escapedString = searchDN.replace("\\", "\\5c");

        for (Map.Entry<String, String> escapedCharacters : searchFilterEscapeCharacters.entrySet()) {
            escapedString = escapedString.replace(escapedCharacters.getKey(), escapedCharacters.getValue());
        }

        return escapedString;
    }
}
