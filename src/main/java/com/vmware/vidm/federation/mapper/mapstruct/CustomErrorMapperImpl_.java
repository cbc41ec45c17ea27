/*
 * Plain field copier between CustomError and CustomErrorMedia, registered under the "delegate"
 * qualifier for the decorating primary mapper. Both directions return null for null input and copy
 * id, message, link text and link URL.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.CustomErrorMedia;
import com.vmware.vidm.federation.customerror.CustomErrorService;
import com.vmware.vidm.federation.datastore.model.CustomError;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("delegate")
public class CustomErrorMapperImpl_ implements CustomErrorMapper {

    @Autowired
    private CustomErrorService customErrorService;

    @Override
    public CustomError fromCustomErrorMedia(CustomErrorMedia customErrorMedia) {
        if ( customErrorMedia == null ) {
            return null;
        }

        // New model instances come from CustomErrorService instead of a constructor, so whatever
        // that factory presets stays unless overwritten by the four setters below.
        CustomError customError = customErrorService.acustomError();

        customError.setId( customErrorMedia.getId() );
        customError.setMessage( customErrorMedia.getMessage() );
        customError.setLinkText( customErrorMedia.getLinkText() );
        customError.setLinkUrl( customErrorMedia.getLinkUrl() );

        return customError;
    }

    @Override
    public CustomErrorMedia toCustomErrorMedia(CustomError customError) {
        if ( customError == null ) {
            return null;
        }

        // The media object is created directly and its self URI is not set here;
        // CustomErrorDecorator adds it afterwards.
        CustomErrorMedia customErrorMedia = new CustomErrorMedia();

        customErrorMedia.setId( customError.getId() );
        customErrorMedia.setMessage( customError.getMessage() );
        customErrorMedia.setLinkText( customError.getLinkText() );
        customErrorMedia.setLinkUrl( customError.getLinkUrl() );

        return customErrorMedia;
    }
}
