/*
 * Plain mapper bean under the "delegate" qualifier that deep-copies a role FilterGroup into a
 * model FilterGroup. toFilterGroup passes the and and or lists to
 * filterConditionListToFilterConditionList, which builds a new list and converts each element with
 * filterConditionToFilterCondition; that method copies key and operator and takes a fresh copy of
 * the values list.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.model.FilterCondition;
import com.vmware.vidm.accesscontrol.model.FilterGroup;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

//Suppresses sonarqube warning about non-public constructors.
@SuppressWarnings("java:S1118")
@Component
@Qualifier("delegate")
public class FilterGroupMapperImpl_ implements FilterGroupMapper {

    @Override
    public FilterGroup toFilterGroup(com.vmware.vidm.accesscontrol.role.FilterGroup filterGroup) {
        if ( filterGroup == null ) {
            return null;
        }

        FilterGroup filterGroup1 = new FilterGroup();

        // A null and or or list stays null rather than becoming an empty list.
        filterGroup1.setAnd( filterConditionListToFilterConditionList( filterGroup.getAnd() ) );
        filterGroup1.setOr( filterConditionListToFilterConditionList( filterGroup.getOr() ) );

        return filterGroup1;
    }

    protected FilterCondition filterConditionToFilterCondition(com.vmware.vidm.accesscontrol.role.FilterCondition filterCondition) {
        if ( filterCondition == null ) {
            return null;
        }

        String key = null;
        List<String> values1 = null;
        String operator = null;

        key = filterCondition.getKey();
        List<String> values = filterCondition.getValues();
        if ( values != null ) {
            // Copying the values keeps later edits to either condition's list from reaching the
            // other; a null list stays null.
            values1 = new ArrayList<String>( values );
        }
        operator = filterCondition.getOperator();

        FilterCondition filterCondition1 = new FilterCondition( key, values1, operator );

        return filterCondition1;
    }

    protected List<FilterCondition> filterConditionListToFilterConditionList(List<com.vmware.vidm.accesscontrol.role.FilterCondition> list) {
        if ( list == null ) {
            return null;
        }

        // Sized to the source; null elements come through as null entries, so order and size are
        // kept.
        List<FilterCondition> list1 = new ArrayList<FilterCondition>( list.size() );
        for ( com.vmware.vidm.accesscontrol.role.FilterCondition filterCondition : list ) {
            list1.add( filterConditionToFilterCondition( filterCondition ) );
        }

        return list1;
    }
}
