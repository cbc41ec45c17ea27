/*
 * Maps filters field by field, with no validation, as the Spring bean qualified "delegate".
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.apitokens.Filter;
import com.vmware.vidm.token.datastore.APITokenFilter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("delegate")
public class APITokenFilterMapperImpl_ implements APITokenFilterMapper {

    /**
     * A null list gives null, and each element is mapped in order, so a null filter becomes a null
     * entry.
     */
    public List<APITokenFilter> toAPITokenFilter(List<Filter> list) {
        if ( list == null ) {
            return null;
        }

        List<APITokenFilter> list1 = new ArrayList<>( list.size() );
        for ( Filter filter : list ) {
            list1.add( filterToAPITokenFilter( filter ) );
        }

        return list1;
    }

    /**
     * Null gives null, and any non-null input gives a new empty string.
     */
    public String toDataModelSortBy(String s) {
        if ( s == null ) {
            return null;
        }

        String datamodelSortBy = new String();

        return datamodelSortBy;
    }

    protected List<Object> stringListToObjectList(List<String> list) {
        if ( list == null ) {
            return null;
        }

        List<Object> list1 = new ArrayList<>( list.size() );
        for ( String string : list ) {
            list1.add( string );
        }

        return list1;
    }

    /**
     * Values are copied into a new Object list. The key and the operator both go through this
     * class's toDataModelSortBy, so for non-null input each becomes an empty string.
     */
    protected APITokenFilter filterToAPITokenFilter(Filter filter) {
        if ( filter == null ) {
            return null;
        }

        List<Object> values = null;
        String key = null;
        String operator = null;

        values = stringListToObjectList( filter.getValues() );

        key = toDataModelSortBy(filter.getKey());

        operator = toDataModelSortBy(filter.getOperator());

        APITokenFilter aPITokenFilter = new APITokenFilter( key, values, operator );

        return aPITokenFilter;
    }
}
