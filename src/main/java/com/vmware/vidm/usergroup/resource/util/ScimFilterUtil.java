/*
 * Parses SCIM filter strings and measures parsed filters. createScimFilter turns a string into a
 * Filter, or null for blank input, and countFilter walks the filter tree to count distinct
 * attribute names and total attribute expressions, returned together in a FilterCountResult.
 */
package com.vmware.vidm.usergroup.resource.util;

import com.unboundid.scim2.common.Path;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.filters.Filter;
import com.vmware.vidm.usergroup.model.exceptions.scim.ScimFilterConversionException;

import jakarta.annotation.Nullable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScimFilterUtil {

    private static final Logger log = LoggerFactory.getLogger(ScimFilterUtil.class);

    private ScimFilterUtil() {
    }

    public static Filter createScimFilter(String filterStr) {
        try {
            // Null, empty or blank strings yield null instead of a parse error; parse failures are
            // logged and rethrown as ScimFilterConversionException.
            return StringUtils.isBlank(filterStr) ? null : Filter.fromString(filterStr);
        } catch (BadRequestException e) {
            log.error("Failed to parse the scim filter", e);
            throw new ScimFilterConversionException().withFailConversion();
        }
    }

    public static FilterCountResult countFilter(@Nullable Filter scimFilter) {
        if (scimFilter == null) {
            // A missing filter counts as zero unique attributes and zero expressions.
            return new FilterCountResult(0, 0);
        }
        // Breadth-first walk: and/or filters enqueue their children, a not filter enqueues its
        // inverted filter, comparison and complex value filters are counted, and any other filter
        // kind is dropped uncounted.
        var queue = new LinkedList<Filter>();
        queue.add(scimFilter);
        var uniqueFilters = new HashSet<String>();
        var expressionsCount = 0;
        while (!queue.isEmpty()) {
            var current = queue.poll();
            if (current.isCombiningFilter()) {
                queue.addAll(current.getCombinedFilters());
            } else if (current.isComparisonFilter() || current.isComplexValueFilter()) {
                // A complex value filter such as emails[type eq "work"] counts once by its
                // attribute path; its inner filter is not walked.
                uniqueFilters.add(getScimAttributeName(current.getAttributePath()));
                expressionsCount++;
            } else if (current.isNotFilter()) {
                queue.add(current.getInvertedFilter());
            }
        }

        return new FilterCountResult(uniqueFilters.size(), expressionsCount);
    }

    private static String getScimAttributeName(Path scimPath) {
        var scimAttribute = scimPath.toString();
        // Paths beginning with name, with or without the core User urn, are converted whole; for
        // any other path only subPath(1) is converted.
        return scimAttribute.startsWith("urn:ietf:params:scim:schemas:core:2.0:User:name") || scimAttribute.startsWith("name")
                ? scimAttributeNameWithoutSchemaUrn(scimPath)
                : scimAttributeNameWithoutSchemaUrn(scimPath.subPath(1));
    }

    private static String scimAttributeNameWithoutSchemaUrn(Path scimPath) {
        StringBuilder builder = new StringBuilder();
        // Joins the text of each path element with dots and writes no schema urn, so elements name
        // and givenName give name.givenName.
        for (Iterator<Path.Element> i = scimPath.iterator(); i.hasNext(); ) {
            i.next().toString(builder);
            if (i.hasNext()) {
                builder.append(".");
            }
        }
        return builder.toString();
    }

    public static class FilterCountResult {
        // uniqueFilterCount counts distinct attributes used in the filter,
        // expressionsCount counts every attribute expression, e.g. "userName eq a or userName eq b"
        // gives a unique filter count of 1 and an expressions count of 2
        private int uniqueFilterCount;
        private int expressionsCount;

        public FilterCountResult(int uniqueFilterCount, int expressionsCount) {
            this.uniqueFilterCount = uniqueFilterCount;
            this.expressionsCount = expressionsCount;
        }

        public int getUniqueFilterCount() {
            return uniqueFilterCount;
        }

        public int getExpressionsCount() {
            return expressionsCount;
        }
    }
}
