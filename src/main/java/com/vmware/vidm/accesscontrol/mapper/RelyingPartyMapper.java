package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.RelyingPartyMedia;
import com.vmware.vidm.accesscontrol.model.RelyingParty;

import java.util.List;

import org.mapstruct.Mapper;

/**
 * Maps relying parties between the REST media and the model. Model instances come from
 * RelyingPartyService.anRelyingParty.
 */
@Mapper
public interface RelyingPartyMapper {

    RelyingParty fromRelyingMedia(RelyingPartyMedia relyingPartyMedia);

    List<RelyingParty> fromRelyingMedia(List<RelyingPartyMedia> relyingPartyMedia);

    RelyingPartyMedia toRelyingPartyMedia(RelyingParty relyingParty);

    List<RelyingPartyMedia> toRelyingPartyMedia(List<RelyingParty> relyingParty);
}
