/*
 * Turns REST search filters and sort keys into datastore query terms, rejecting input that the
 * datastore cannot search on. toAPITokenFilter sends each filter through mapKeyValue, which checks
 * the key, renames it to its model attribute and hands the raw strings to getMappedValue to be
 * converted to the model's value types. Every check ends by throwing an
 * APITokenBadRequestException, so a single bad filter fails the whole request and no partial list
 * is returned. toDataModelSortBy does the same key lookup for sorting, using its own mapping
 * table.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.apitokens.APITokensConstants;
import com.vmware.vidm.accesscontrol.auth.apitokens.Filter;
import com.vmware.vidm.accesscontrol.exceptions.APITokenBadRequestException;
import com.vmware.vidm.token.datastore.APITokenFilter;
import com.vmware.vidm.token.datastore.model.TokenState;
import com.vmware.vidm.token.datastore.model.TokenSubType;
import com.vmware.vidm.token.datastore.model.TokenType;
import com.vmware.vidm.token.mapper.mapstruct.DateTimeMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.CollectionUtils;

/**
 * Decorator pattern implementation for {@link APITokenFilterMapper}
 */
public abstract class APITokenFilterMapperDecorator implements APITokenFilterMapper {

    @SuppressWarnings("unused")
    @Autowired
    @Qualifier("delegate")
    private APITokenFilterMapper delegate;

    /**
     * Each instance builds its own mapper, and only the "expires" conversion uses it.
     */
    DateTimeMapper dateTimeMapper = new DateTimeMapper();

    @Override
    public List<APITokenFilter> toAPITokenFilter(List<Filter> filterList) {

        // Null or empty input returns a new mutable list, while non-empty input returns an
        // unmodifiable one, so callers should not add to the result.
        if (CollectionUtils.isEmpty(filterList)) {
            return new ArrayList<>();
        }

        // Filters are mapped in order, one to one, and the first invalid filter throws out of the
        // stream and aborts the rest.
        return filterList.stream().map(filter -> {
            // map the key with corresponding model attribute.
            Pair<String, List<Object>> pair = mapKeyValue(filter);
            return new APITokenFilter(pair.getLeft(), pair.getRight(), filter.getOperator());
        }).collect(Collectors.toUnmodifiableList());
    }

    /**
     * Creates a pair(data model key name, list of data model values)
     * 
     * Validate the key is either a standard key or an attribute extension.
     */
    private Pair<String, List<Object>> mapKeyValue(Filter filter) {

        // Either key should be in standard key list or in attribute extensions list.
        if (!APITokensConstants.APITOKEN_STANDARD_SEARCH_KEYS.contains(filter.getKey()) &&
                !APITokensConstants.APITOKEN_SEARCH_KEY_TO_MODEL_ATTRIBUTE_MAPPING.containsKey(filter.getKey())) {
            // A key is accepted only if it is a standard key or an extension key, and a key in
            // both is treated as standard in the lookup below.
            throw APITokenBadRequestException.searchWithAttributeNotSupported(filter.getKey());
        }

        // check value count is zero or not.
        if (CollectionUtils.isEmpty(filter.getValues())) {
            // Null or empty values are rejected, with an empty string reported as the offending
            // value.
            throw APITokenBadRequestException.searchWithInvalidAttributeValue(filter.getKey(), "");
        }

        // standard key mapping or attribute extentions mapping.
        String mappedKey = APITokensConstants.APITOKEN_STANDARD_SEARCH_KEYS.contains(filter.getKey()) ? filter.getKey() :
                APITokensConstants.APITOKEN_SEARCH_KEY_TO_MODEL_ATTRIBUTE_MAPPING.get(filter.getKey());


        // Convert string to corresponding enums for enums type attributes.
        List<Object> mappedValues = getMappedValue(mappedKey, filter);

        // Throw an exception if no values could be mapped.
        if (CollectionUtils.isEmpty(mappedValues)) {
            throw APITokenBadRequestException.searchWithInvalidAttributeValue(filter.getKey(), filter.getValues().toString());
        }

        return org.apache.commons.lang3.tuple.Pair.of(mappedKey, mappedValues);
    }

    /**
     * Values are kept as strings unless the mapped key is one of four literal attribute names, and
     * at most one branch can match because the names differ. Enum conversions use valueOf, which
     * needs the exact, case-sensitive constant name. If any single value fails, the whole filter
     * is rejected and the message lists all of its values.
     */
    private List<Object> getMappedValue(String mappedKey, Filter filter) {
        List<Object> mappedValues = filter.getValues().stream().collect(Collectors.toList());

        // string to enums conversion

        if ("tokenType".equals(mappedKey)) {
            mappedValues = filter.getValues().stream().map(value -> {
                try {
                    return TokenType.valueOf(value);
                } catch (IllegalArgumentException e) {
                    throw APITokenBadRequestException.searchWithInvalidAttributeValue(filter.getKey(), filter.getValues().toString());
                }
            }).collect(Collectors.toList());
        }

        if ("tokenSubType".equals(mappedKey)) {
            mappedValues = filter.getValues().stream().map(value -> {
                try {
                    return TokenSubType.valueOf(value);
                } catch (IllegalArgumentException e) {
                    throw APITokenBadRequestException.searchWithInvalidAttributeValue(filter.getKey(), filter.getValues().toString());
                }
            }).collect(Collectors.toList());
        }

        // State is matched by enum ordinal rather than by name, so reordering the TokenState
        // constants changes which stored tokens a given name selects.
        if ("state".equals(mappedKey)) {
            mappedValues = filter.getValues().stream().map(value -> {
                try {
                    return TokenState.valueOf(value).ordinal();
                } catch (IllegalArgumentException e) {
                    throw APITokenBadRequestException.searchWithInvalidAttributeValue(filter.getKey(), filter.getValues().toString());
                }
            }).collect(Collectors.toList());
        }

        // Each value must parse as a long, so input like "abc" or "1.5" throws
        // NumberFormatException and becomes a bad request. Only that exception is caught here, and
        // anything thrown by the date conversion itself propagates unchanged.
        if ("expires".equals(mappedKey)) {
            mappedValues = filter.getValues().stream().map( value -> {
                try {
                    return dateTimeMapper.asLocalDataTime(Long.valueOf(value));
                } catch (NumberFormatException e) {
                    throw APITokenBadRequestException.searchWithInvalidAttributeValue(filter.getKey(), filter.getValues().toString());
                }
            }).collect(Collectors.toList());
        }

        return mappedValues;
    }

    /**
     * Does attribute/key translation from caller input to corresponding data model entity
     */
    @Override
    public String toDataModelSortBy(String sortBy) {

        // Only keys in the sort mapping pass, and the error names the request parameter "sort_by"
        // rather than the key.
        if (!APITokensConstants.APITOKEN_SORT_KEY_TO_MODEL_ATTRIBUTE_MAPPING.containsKey(sortBy) ) {
            throw APITokenBadRequestException.searchWithInvalidSortByValue("sort_by", sortBy);
        }

        // return token data model key name
        return APITokensConstants.APITOKEN_SORT_KEY_TO_MODEL_ATTRIBUTE_MAPPING.get(sortBy);
    }
}
