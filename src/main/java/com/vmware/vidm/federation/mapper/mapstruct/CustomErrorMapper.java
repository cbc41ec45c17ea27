package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.CustomErrorMedia;
import com.vmware.vidm.federation.customerror.CustomErrorService;
import com.vmware.vidm.federation.datastore.model.CustomError;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

/**
 * Listing CustomErrorService in uses lets MapStruct obtain entity instances through its
 * acustomError factory. selfUri is filled by CustomErrorDecorator.
 */
@Mapper(uses = {CustomErrorService.class})
public interface CustomErrorMapper {

    CustomError fromCustomErrorMedia(CustomErrorMedia customErrorMedia);

    @Mappings({
        @Mapping(target = "selfUri", ignore = true),
        @Mapping(target = "links", ignore = true)
    })
    CustomErrorMedia toCustomErrorMedia(CustomError customError);
}
