/*
 * Registers a Spring bean named userOperationsProvider that passes both user-operation
 * implementations, the config provider and the usergroup.query.source property to
 * OperationsProvider. That superclass holds any choice between them, and this class adds no
 * behaviour. Without a usergroup.query.source property the placeholder cannot resolve, and bean
 * creation fails.
 */
package com.vmware.vidm.auth.common.user;

import com.vmware.vidm.auth.common.OperationsProvider;
import com.vmware.vidm.auth.common.config.VidmConfigProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("userOperationsProvider")
class UserOperationsProvider extends OperationsProvider {

    @Autowired
    public UserOperationsProvider(
            SaasUserOperations saasUserOperations,
            UserGroupScimOperations scimAuthUserOperations,
            VidmConfigProvider vidmConfigProvider,
            @Value("${usergroup.query.source}") String userGroupQuerySource) {
        super(saasUserOperations, scimAuthUserOperations, vidmConfigProvider, userGroupQuerySource);
    }
}
