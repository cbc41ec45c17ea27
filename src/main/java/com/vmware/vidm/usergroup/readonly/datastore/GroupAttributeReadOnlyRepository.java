/*
 * Reads group attribute rows through Spring Data derived queries. Rows can be fetched by one group
 * or by several groups. They can also be fetched by attribute definition and values, which returns
 * only group id and value pairs.
 */
package com.vmware.vidm.usergroup.readonly.datastore;

import com.vmware.vidm.usergroup.datastore.entity.GroupAttributeDb;

import java.util.List;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
public interface GroupAttributeReadOnlyRepository extends ReadOnlyRepository<GroupAttributeDb, Long> {

    List<GroupAttributeDb> findByGroupId(Long groupId);

    List<GroupAttributeDb> findByGroupIdIn(List<Long> groupIds);
    
    /**
     * Spring Data fills the nested projection from each matching row, so callers get group ids and
     * values without loading whole entities.
     */
    List<GroupIdAndValueProjection> findAllByAttributeDefinitionIdAndValueIn(int attributeDefinitionId,
            final Set<String> values);
    
    
    /**
     * Getter names must match the entity's groupId and value properties for binding.
     */
    public interface GroupIdAndValueProjection {
        public Long getGroupId();
        public String getValue();
    }
}
