package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.auth.apitokens.Filter;
import com.vmware.vidm.token.datastore.APITokenFilter;

import java.util.List;

import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;

/**
 * This mapper class is for mapping from REST models to jpa models
 */

@Mapper
@DecoratedWith(APITokenFilterMapperDecorator.class)
public interface APITokenFilterMapper {

    /**
     * Converts request filters to datastore filters. The decorator validates each key and value.
     */
    List<APITokenFilter> toAPITokenFilter(List<Filter> filterList);

    /**
     * Maps a caller sort key to a data model attribute name.
     */
    String toDataModelSortBy(String sortBy);
}
