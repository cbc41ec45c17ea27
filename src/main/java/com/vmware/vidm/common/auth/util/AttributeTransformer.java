/*
 * Turns a map of names to strings into a list of Attribute objects. Each entry whose value is not
 * blank becomes one Attribute, with its single value wrapped in an immutable list.
 */
package com.vmware.vidm.common.auth.util;

import com.google.common.collect.ImmutableList;
import com.vmware.vidm.common.auth.model.Attribute;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class AttributeTransformer {

    @Nonnull
    public List<Attribute> transform(@Nullable Map<String, String> attributeMap) {
        // A null map gives an empty list instead of failing.
        if (attributeMap == null) {
            return Collections.emptyList();
        }
        // Entries with null, empty or whitespace-only values are dropped, so the list can be
        // shorter than the map. The order follows the map's iteration order.
        return attributeMap.entrySet()
                .stream()
                .filter(entry -> StringUtils.isNotBlank(entry.getValue()))
                .map(entry -> transform(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

    private Attribute transform(String attributeName, String attributeValue) {
        return new Attribute(attributeName, ImmutableList.of(attributeValue), false);
    }
}
