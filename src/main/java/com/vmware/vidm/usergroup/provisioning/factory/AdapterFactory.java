/*
 * Supplies the provisioning adapters for users, groups, memberships, directories and attribute
 * aliases, plus a connection tester, for one adapter type. AdapterFactoryProvider collects
 * implementations and looks them up by getAdapterFactoryType.
 */
package com.vmware.vidm.usergroup.provisioning.factory;

import com.vmware.vidm.usergroup.model.business.AdapterType;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.model.business.UserGroupMembership;
import com.vmware.vidm.usergroup.provisioning.adapters.GenericProvisioningAdapter;
import com.vmware.vidm.usergroup.provisioning.connection.ConnectionTester;

public interface AdapterFactory {

    GenericProvisioningAdapter<User> getUserAdapter();

    GenericProvisioningAdapter<Group> getGroupAdapter();

    GenericProvisioningAdapter<UserGroupMembership> getGroupMemberAdapter();

    GenericProvisioningAdapter<Directory> getDirectoryAdapter();

    GenericProvisioningAdapter<AttributeAlias> getAttributeAliasAdapter();

    ConnectionTester getConnectionTester();

    /**
     * Lookup key in AdapterFactoryProvider; two implementations returning the same value make that
     * provider's construction fail.
     */
    AdapterType getAdapterFactoryType();

}
