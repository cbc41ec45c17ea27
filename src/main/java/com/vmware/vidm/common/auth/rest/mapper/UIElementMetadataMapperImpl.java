/*
 * Converts one UI element between its model and media form as a Spring component, called once per
 * element by LoginResponseMapperImpl. Both directions copy each listed field and build new lists
 * for defaultValueArray and options, while the Pair objects inside are shared. toMedia does not
 * copy the validate-type callback, and fromMedia leaves it null.
 */
package com.vmware.vidm.common.auth.rest.mapper;

import com.vmware.vidm.common.auth.model.Pair;
import com.vmware.vidm.common.auth.model.UIElementMetadata;
import com.vmware.vidm.common.auth.rest.media.UIElementMetadataMedia;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class UIElementMetadataMapperImpl implements UIElementMetadataMapper {

    @Override
    public UIElementMetadataMedia toMedia(UIElementMetadata uiElementMetadata) {
        if ( uiElementMetadata == null ) {
            return null;
        }

        UIElementMetadataMedia uIElementMetadataMedia = new UIElementMetadataMedia();

        uIElementMetadataMedia.setName( uiElementMetadata.getName() );
        uIElementMetadataMedia.setDisplayName( uiElementMetadata.getDisplayName() );
        uIElementMetadataMedia.setDefaultValue( uiElementMetadata.getDefaultValue() );
        // A null defaultValueArray skips the setter rather than producing an empty list.
        List<String> list = uiElementMetadata.getDefaultValueArray();
        if ( list != null ) {
            uIElementMetadataMedia.setDefaultValueArray( new ArrayList<String>( list ) );
        }
        uIElementMetadataMedia.setRequired( uiElementMetadata.isRequired() );
        uIElementMetadataMedia.setSensitive( uiElementMetadata.isSensitive() );
        uIElementMetadataMedia.setAttributeUIType( uiElementMetadata.getAttributeUIType() );
        uIElementMetadataMedia.setImageFileName( uiElementMetadata.getImageFileName() );
        uIElementMetadataMedia.setHintKey( uiElementMetadata.getHintKey() );
        uIElementMetadataMedia.setHintDisplay( uiElementMetadata.getHintDisplay() );
        List<Pair<String, String>> list1 = uiElementMetadata.getOptions();
        if ( list1 != null ) {
            uIElementMetadataMedia.setOptions( new ArrayList<Pair<String, String>>( list1 ) );
        }
        // readOnly is copied as a plain flag, not re-derived from the UI type, so a HIDDEN element
        // that was editable stays unprotected.
        uIElementMetadataMedia.setReadOnly( uiElementMetadata.isReadOnly() );

        return uIElementMetadataMedia;
    }

    @Override
    public UIElementMetadata fromMedia(UIElementMetadataMedia uiElementMetadataMedia) {
        if ( uiElementMetadataMedia == null ) {
            return null;
        }

        // The no-arg constructor starts options as an empty ArrayList, so a media with null
        // options yields an element with an empty list, not null; defaultValueArray stays null in
        // the same case.
        UIElementMetadata uIElementMetadata = new UIElementMetadata();

        uIElementMetadata.setName( uiElementMetadataMedia.getName() );
        uIElementMetadata.setDisplayName( uiElementMetadataMedia.getDisplayName() );
        uIElementMetadata.setDefaultValue( uiElementMetadataMedia.getDefaultValue() );
        uIElementMetadata.setRequired( uiElementMetadataMedia.isRequired() );
        uIElementMetadata.setSensitive( uiElementMetadataMedia.isSensitive() );
        // The type and readOnly are copied separately, so isProtected on the result is true only
        // when the media has HIDDEN and readOnly true.
        uIElementMetadata.setAttributeUIType( uiElementMetadataMedia.getAttributeUIType() );
        uIElementMetadata.setHintKey( uiElementMetadataMedia.getHintKey() );
        uIElementMetadata.setHintDisplay( uiElementMetadataMedia.getHintDisplay() );
        uIElementMetadata.setImageFileName( uiElementMetadataMedia.getImageFileName() );
        List<Pair<String, String>> list = uiElementMetadataMedia.getOptions();
        if ( list != null ) {
            uIElementMetadata.setOptions( new ArrayList<Pair<String, String>>( list ) );
        }
        List<String> list1 = uiElementMetadataMedia.getDefaultValueArray();
        if ( list1 != null ) {
            uIElementMetadata.setDefaultValueArray( new ArrayList<String>( list1 ) );
        }
        uIElementMetadata.setReadOnly( uiElementMetadataMedia.isReadOnly() );

        return uIElementMetadata;
    }
}
