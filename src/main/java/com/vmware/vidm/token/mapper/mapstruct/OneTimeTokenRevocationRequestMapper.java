/*
 * Declares how a one-time token revocation payload becomes its request model. Fields are matched
 * by name only.
 */
package com.vmware.vidm.token.mapper.mapstruct;

import com.vmware.vidm.token.OneTimeTokenRevocationMedia;
import com.vmware.vidm.token.model.OneTimeTokenRevocationRequest;

import org.mapstruct.Mapper;

@Mapper
public interface OneTimeTokenRevocationRequestMapper
{
    public OneTimeTokenRevocationRequest fromMedia(OneTimeTokenRevocationMedia oneTimeTokenRevocationMedia);
}
