/*
 * Converts relying parties between their media form and the model, in both directions, singly and
 * as lists. Each direction copies the same five properties: issuer, public key, public key URL,
 * capability and relying party id. Model instances come from the relying party service, and media
 * instances from their constructor. Each list overload calls the single-item method of the same
 * direction for every element.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.RelyingPartyMedia;
import com.vmware.vidm.accesscontrol.RelyingPartyService;
import com.vmware.vidm.accesscontrol.model.RelyingParty;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RelyingPartyMapperImpl implements RelyingPartyMapper {

    @Autowired
    private RelyingPartyService relyingPartyService;

    @Override
    public RelyingParty fromRelyingMedia(final RelyingPartyMedia relyingPartyMedia) {
        if ( relyingPartyMedia == null ) {
            return null;
        }

        // The model object is obtained from the service rather than constructed here, so any
        // defaults or wiring the service applies are kept on the result.
        RelyingParty relyingParty = relyingPartyService.anRelyingParty();

        relyingParty.setPublicKeyUrl( relyingPartyMedia.getPublicKeyUrl() );
        relyingParty.setPublicKey( relyingPartyMedia.getPublicKey() );
        relyingParty.setCapability( relyingPartyMedia.getCapability() );
        relyingParty.setIssuer( relyingPartyMedia.getIssuer() );
        relyingParty.setRelyingPartyId( relyingPartyMedia.getRelyingPartyId() );

        return relyingParty;
    }

    /**
     * A null list gives null, an empty list gives an empty list, and a null element becomes a null
     * entry, because the single-item method returns null for it.
     */
    @Override
    public List<RelyingParty> fromRelyingMedia(final List<RelyingPartyMedia> relyingPartyMedia) {
        if ( relyingPartyMedia == null ) {
            return null;
        }

        // Sized to the input so the output keeps the same length and order as the source list.
        List<RelyingParty> list = new ArrayList<>(relyingPartyMedia.size());
        for ( RelyingPartyMedia relyingPartyMediaItem : relyingPartyMedia ) {
            list.add( fromRelyingMedia( relyingPartyMediaItem ) );
        }

        return list;
    }

    @Override
    public RelyingPartyMedia toRelyingPartyMedia(final RelyingParty relyingParty) {
        if ( relyingParty == null ) {
            return null;
        }

        RelyingPartyMedia relyingPartyMedia = new RelyingPartyMedia();

        relyingPartyMedia.setIssuer( relyingParty.getIssuer() );
        relyingPartyMedia.setPublicKeyUrl( relyingParty.getPublicKeyUrl() );
        relyingPartyMedia.setPublicKey( relyingParty.getPublicKey() );
        relyingPartyMedia.setCapability( relyingParty.getCapability() );
        relyingPartyMedia.setRelyingPartyId( relyingParty.getRelyingPartyId() );

        return relyingPartyMedia;
    }

    @Override
    public List<RelyingPartyMedia> toRelyingPartyMedia(final List<RelyingParty> relyingParty) {
        if ( relyingParty == null ) {
            return null;
        }

        List<RelyingPartyMedia> list = new ArrayList<>(relyingParty.size());
        for ( RelyingParty relyingPartyItem : relyingParty ) {
            list.add( toRelyingPartyMedia( relyingPartyItem ) );
        }

        return list;
    }
}
