/*
 * Concrete credentials mapper that copies the user identifier, password and domain field by field,
 * in both directions. A null input yields null rather than an empty object.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.connector.ActiveDirectoryCredentialsMedia;
import com.vmware.vidm.usergroup.model.broker.connector.ActiveDirectoryCredentials;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, so code that depends on the abstract
 * ActiveDirectoryCredentialsMapper type can receive this implementation.
 */
@Component
public class ActiveDirectoryCredentialsMapperImpl extends ActiveDirectoryCredentialsMapper {

    @Override
    public ActiveDirectoryCredentialsMedia toCredentialsMedia(ActiveDirectoryCredentials activeDirectoryCredentials) {
        if ( activeDirectoryCredentials == null ) {
            return null;
        }

        ActiveDirectoryCredentialsMedia activeDirectoryCredentialsMedia = new ActiveDirectoryCredentialsMedia();

        // Only these three properties are copied. Any other property on the media object keeps its
        // default value, which matches the IGNORE policy for unmapped targets.
        activeDirectoryCredentialsMedia.setUserIdentifier( activeDirectoryCredentials.getUserIdentifier() );
        activeDirectoryCredentialsMedia.setPassword( activeDirectoryCredentials.getPassword() );
        activeDirectoryCredentialsMedia.setDomain( activeDirectoryCredentials.getDomain() );

        return activeDirectoryCredentialsMedia;
    }

    @Override
    public ActiveDirectoryCredentials fromCredentialsMedia(ActiveDirectoryCredentialsMedia activeDirectoryCredentialsMedia) {
        if ( activeDirectoryCredentialsMedia == null ) {
            return null;
        }

        ActiveDirectoryCredentials activeDirectoryCredentials = new ActiveDirectoryCredentials();

        // The reverse direction copies the same three properties, so a round trip keeps the user
        // identifier, password and domain and nothing else.
        activeDirectoryCredentials.setUserIdentifier( activeDirectoryCredentialsMedia.getUserIdentifier() );
        activeDirectoryCredentials.setPassword( activeDirectoryCredentialsMedia.getPassword() );
        activeDirectoryCredentials.setDomain( activeDirectoryCredentialsMedia.getDomain() );

        return activeDirectoryCredentials;
    }
}
