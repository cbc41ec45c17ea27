/*
 * Declares how a one-time token redemption payload becomes a request model. The only rename is
 * resourcePath to resource; other fields match by name.
 */
package com.vmware.vidm.token.mapper.mapstruct;

import com.vmware.vidm.token.OneTimeTokenRedemptionMedia;
import com.vmware.vidm.token.model.OneTimeTokenRedemptionRequest;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper
public interface OneTimeTokenRedemptionRequestMapper
{
    @Mapping( source = "resourcePath", target = "resource" )
    public OneTimeTokenRedemptionRequest fromMedia(OneTimeTokenRedemptionMedia oneTimeTokenRedemptionMedia);
}
