package com.vmware.vidm.dirsynclib.datastore.querymanager;

import java.util.List;

/**
 * Interface for structure to hold query metadata
 */
public interface RecordMetadata  {
    /**
     * Object classes reported for the record.
     */
    List<String> getObjectClasses();
    String getObjectUniqueNameByNamespace();
}
