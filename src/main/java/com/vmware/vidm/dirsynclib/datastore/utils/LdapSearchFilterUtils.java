package com.vmware.vidm.dirsynclib.datastore.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LdapSearchFilterUtils {

    private LdapSearchFilterUtils() {
        //hiding implicit public constructor
    }

    /***
     * Builds a search filter string for a list of LDAP attributes
     *
     * The base filter is not escaped; the result is always wrapped with (& and ).
     * Examples:
     * (&(italicWeigth=1)(fontFamily=Times New Roman))
     * (&(italicWeigth=1))
     * If the input starts with ^ skip adding a match all (*) in the beginning of the expression  - match INPUT*
     * Otherwise - match *INPUT*
     *
     * @param baseFilter filter the attribute filters are appended to
     * @param searchInput User input
     * @param attributesName list of attribute names
     * @return the combined filter wrapped with (&...)
     */
    public static String buildSearchFilter(final String baseFilter, final String searchInput, String... attributesName) {
        // Blank input, or no attribute names, returns only (&base). With base (objectClass=user),
        // input jo and attributes cn and mail, the result is
        // (&(objectClass=user)(|(cn=*jo*)(mail=*jo*))).
        boolean emptyInput = StringUtils.isBlank(searchInput);
        if (emptyInput || attributesName == null || attributesName.length == 0) {
            return wrapFilterWithAnd(baseFilter);
        }

        List<String> searchAttributesFilter = addAttributesFilter(searchInput, attributesName);

        // This is reached when every attribute name is blank, since those produce no filter.
        if (searchAttributesFilter.isEmpty()) {
            return wrapFilterWithAnd(baseFilter);
        }

        // A single attribute filter is appended directly, without an (| wrapper, for example
        // (&(objectClass=user)(cn=*jo*)).
        if (searchAttributesFilter.size() == 1) {
            return wrapFilterWithAnd(
                    baseFilter + searchAttributesFilter.get(0));
        }

        return wrapFilterWithAnd(
                baseFilter + "(|" + String.join("", searchAttributesFilter) + ")");
    }

    private static List<String> addAttributesFilter(String searchInput, String[] attributesName) {
        List<String> attributesFilter = new ArrayList<>();
        for (String attr : attributesName) {
            // Blank attribute names are skipped rather than producing an empty term.
            if (!StringUtils.isBlank(attr)) {
                String attributeFilter = buildAttributesFilter(attr, searchInput);
                if (!attributeFilter.isEmpty()) {
                    attributesFilter.add(attributeFilter);
                }
            }
        }
        return attributesFilter;
    }

    public static String buildAttributesFilter(final String attributeName, final String rawValue) {
        // An empty string tells the caller to drop this attribute.
        if (StringUtils.isEmpty(attributeName) || StringUtils.isBlank(rawValue)) {
            return "";
        }

        String value = rawValue.trim();
        // The ^ is checked after trimming and removed before escaping, so "^jo" on cn gives
        // (cn=jo*).
        if (value.startsWith("^")) {
            return String.format("(%s=%s*)", attributeName, escapeFilterValue(value.substring(1)));
        }

        return String.format("(%s=*%s*)", attributeName, escapeFilterValue(value));
    }

    /**
     * Replaces backslash, *, (, ) and NUL with a backslash and two hex digits, so user input
     * cannot add wildcards or filter syntax. Example: a*b becomes a\2ab.
     */
    private static String escapeFilterValue(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The base filter is inserted unchanged. It must already be valid filter text, such as one or
     * more parenthesised terms.
     */
    private static String wrapFilterWithAnd(String baseFilter) {
        return String.format("(&%s)", baseFilter);
    }
}
