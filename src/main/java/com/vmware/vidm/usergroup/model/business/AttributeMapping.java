/*
 * Exposes a nullable id plus a directory config id, directory name and attribute name, each with a
 * getter and setter.
 */
package com.vmware.vidm.usergroup.model.business;

import javax.annotation.Nullable;

public interface AttributeMapping {
    @Nullable Integer getId();

    void setId(final Integer id);

    Integer getDirectoryConfigId();

    void setDirectoryConfigId(final Integer directoryConfigId);

    String getDirectoryName();

    void setDirectoryName(final String directoryName);

    String getAttrName();

    void setAttrName(final String attrName);
}
