/*
 * Hands out the SCIM 2.0 implementations of each provisioning adapter and the connection tester,
 * so code working against AdapterFactory gets SCIM-backed behaviour without knowing the concrete
 * classes. Spring builds this service once and injects one instance of each adapter through the
 * constructor. Every getter then returns that same stored instance, so all callers share the
 * adapters and none are created per call. getAdapterFactoryType reports SCIM20, which lets code
 * holding several factories tell this one apart.
 */
package com.vmware.vidm.usergroup.provisioning.factory;

import com.vmware.vidm.usergroup.model.business.AdapterType;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.User;
import com.vmware.vidm.usergroup.model.business.UserGroupMembership;
import com.vmware.vidm.usergroup.provisioning.adapters.AttributeAliasScimAdapter;
import com.vmware.vidm.usergroup.provisioning.adapters.DirectoryScimAdapter;
import com.vmware.vidm.usergroup.provisioning.adapters.GenericProvisioningAdapter;
import com.vmware.vidm.usergroup.provisioning.adapters.GroupScimAdapter;
import com.vmware.vidm.usergroup.provisioning.adapters.MembershipScimAdapter;
import com.vmware.vidm.usergroup.provisioning.adapters.ScimConnectionTester;
import com.vmware.vidm.usergroup.provisioning.adapters.UserScimAdapter;
import com.vmware.vidm.usergroup.provisioning.connection.ConnectionTester;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScimAdapterFactory implements AdapterFactory {

    /**
     * These fields are package-private and non-final, but only the constructor sets them; each
     * holds the single shared instance that the matching getter returns.
     */
    UserScimAdapter userScimAdapter;
    GroupScimAdapter groupScimAdapter;
    AttributeAliasScimAdapter attributeAliasScimAdapter;
    MembershipScimAdapter membershipScimAdapter;
    DirectoryScimAdapter directoryScimAdapter;
    ScimConnectionTester scimConnectionTester;

    /**
     * The parameters come in a different order from the field declarations, but each is assigned
     * by name to its own field, so reordering either list does not mix them up.
     */
    @Autowired
    public ScimAdapterFactory(UserScimAdapter userScimAdapter,
                              GroupScimAdapter groupScimAdapter,
                              MembershipScimAdapter membershipScimAdapter,
                              AttributeAliasScimAdapter attributeAliasScimAdapter,
                              DirectoryScimAdapter directoryScimAdapter,
                              ScimConnectionTester scimConnectionTester) {
        this.userScimAdapter = userScimAdapter;
        this.groupScimAdapter = groupScimAdapter;
        this.directoryScimAdapter = directoryScimAdapter;
        this.membershipScimAdapter = membershipScimAdapter;
        this.attributeAliasScimAdapter = attributeAliasScimAdapter;
        this.scimConnectionTester = scimConnectionTester;
    }

    @Override
    public GenericProvisioningAdapter<User> getUserAdapter() {
        return userScimAdapter;
    }

    @Override
    public GenericProvisioningAdapter<UserGroupMembership> getGroupMemberAdapter() {
        return membershipScimAdapter;
    }

    @Override
    public GenericProvisioningAdapter<Directory> getDirectoryAdapter() {
        return directoryScimAdapter;
    }

    @Override
    public GenericProvisioningAdapter<AttributeAlias> getAttributeAliasAdapter() {
        return attributeAliasScimAdapter;
    }

    @Override
    public ConnectionTester getConnectionTester() {
        return scimConnectionTester;
    }
    @Override
    public GenericProvisioningAdapter<Group> getGroupAdapter() {
        return groupScimAdapter;
    }

    /**
     * This is a fixed tag for the SCIM 2.0 factory and does not depend on any injected adapter.
     */
    @Override
    public AdapterType getAdapterFactoryType() {
        return AdapterType.SCIM20;
    }
}
