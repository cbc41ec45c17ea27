/*
 * Post-processes the delegate's FilterGroup: every condition in the and and or lists has its key
 * rewritten from underscore-separated to lower camel case, and clientUuid is then renamed to uuid.
 * The delegate builds fresh condition objects, so this in-place rewrite leaves the caller's input
 * untouched.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.model.FilterCondition;
import com.vmware.vidm.accesscontrol.model.FilterGroup;

import org.apache.commons.text.CaseUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.CollectionUtils;

public abstract class FilterGroupMapperDecorator implements FilterGroupMapper {

    @Autowired
    @Qualifier("delegate")
    private FilterGroupMapper delegate;


    private static final String KEY_CLIENT_UUID = "clientUuid";
    private static final String KEY_UUID        = "uuid";

    @Override
    public FilterGroup toFilterGroup(com.vmware.vidm.accesscontrol.role.FilterGroup filterGroup) {
        FilterGroup result = delegate.toFilterGroup(filterGroup);

        if(result != null){
            // A null result is passed through, and null or empty lists are skipped.
            if(!CollectionUtils.isEmpty(result.getAnd())){
                result.getAnd().forEach(this::toCamelCase);
            }
            if(!CollectionUtils.isEmpty(result.getOr())){
                result.getOr().forEach(this::toCamelCase);
            }
        }

        return result;
    }

    private void toCamelCase(FilterCondition filterCondition){
        // Example: "CLIENT_UUID" becomes "clientUuid" and then "uuid"; "created_date" becomes
        // "createdDate".
        filterCondition.setKey(CaseUtils.toCamelCase(filterCondition.getKey(), false, '_'));
        if(filterCondition.getKey().equals(KEY_CLIENT_UUID)){
            filterCondition.setKey(KEY_UUID);
        }
    }
}
