/*
 * Declares how a one-time token request payload becomes its model. ttl is renamed to ttlInSeconds,
 * and resource copies by name.
 */
package com.vmware.vidm.token.mapper.mapstruct;

import com.vmware.vidm.token.OneTimeTokenRequestMedia;
import com.vmware.vidm.token.model.OneTimeTokenRequest;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper
public interface OneTimeTokenRequestMapper
{
    @Mapping( source ="ttl", target="ttlInSeconds")
    public OneTimeTokenRequest fromMedia( OneTimeTokenRequestMedia oneTimeTokenRequestMedia );

}
