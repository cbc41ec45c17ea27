/*
 * Declares two-way conversion between ActiveDirectoryCredentials and
 * ActiveDirectoryCredentialsMedia, leaving the bodies to MapStruct. EntityFactory is registered as
 * a helper, and target properties with no mapping are ignored rather than reported.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.connector.ActiveDirectoryCredentialsMedia;
import com.vmware.vidm.usergroup.model.broker.connector.ActiveDirectoryCredentials;
import com.vmware.vidm.usergroup.model.business.EntityFactory;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;

@Mapper(
        uses = EntityFactory.class,
        unmappedTargetPolicy = ReportingPolicy.IGNORE
)
public abstract class ActiveDirectoryCredentialsMapper {

    public abstract ActiveDirectoryCredentialsMedia toCredentialsMedia(ActiveDirectoryCredentials credentials);

    public abstract ActiveDirectoryCredentials fromCredentialsMedia(ActiveDirectoryCredentialsMedia credentialsMedia);

}
