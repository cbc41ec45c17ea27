/*
 * Picks the processor for a SyncableEntity class from a fixed list of user, group and membership
 * processors injected at construction.
 */
package com.vmware.vidm.dirsynclib.gateway.push;

import com.vmware.vidm.dirsynclib.exception.push.UnsupportedSyncableEntityTypeException;
import com.vmware.vidm.dirsynclib.gateway.models.SyncableEntity;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SyncableEntityProcessorFactory {

    /**
     * Filled only in the constructor; its insertion order is the order the lookup below checks.
     */
    private final List<SyncableEntityProcessor<? extends SyncableEntity>> processors = new ArrayList<>();

    @Autowired
    public SyncableEntityProcessorFactory(UserSyncableEntityProcessor userSyncableEntityProcessor,
                                          GroupSyncableEntityProcessor groupSyncableEntityProcessor,
                                          UserGroupMembershipSyncableEntityProcessor userGroupMembershipSyncableEntityProcessor) {
        processors.add(userSyncableEntityProcessor);
        processors.add(groupSyncableEntityProcessor);
        processors.add(userGroupMembershipSyncableEntityProcessor);
    }

    /**
     * Scans in insertion order and returns the first processor whose isSupported accepts the
     * class, so order decides any class that more than one processor accepts; the raw return type
     * leaves it to the caller to pass entities of the matching type. With no match it throws
     * UnsupportedSyncableEntityTypeException naming the class, and a null class throws
     * NullPointerException from isAssignableFrom.
     */
    public SyncableEntityProcessor getSyncableEntityProcessor(Class<? extends SyncableEntity> syncableEntityClass) {
        for (SyncableEntityProcessor<?> processor : processors) {
            if (processor.isSupported(syncableEntityClass)) {
                return processor;
            }
        }

        throw new UnsupportedSyncableEntityTypeException(syncableEntityClass.getName());
    }
}
