/*
 * Abstract base for the custom-error mapper that wraps the "delegate" mapper's toCustomErrorMedia,
 * then stamps the result with a self URI for that resource; concrete subclasses supply the
 * remaining mapping methods.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.CustomErrorMedia;
import com.vmware.vidm.federation.datastore.model.CustomError;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class CustomErrorDecorator implements CustomErrorMapper {
	@Autowired
    @Qualifier("delegate")
	private CustomErrorMapper delegate;
	
	@Override
	public CustomErrorMedia toCustomErrorMedia(CustomError customError) {
		// Set unique selfUri for each resource
		CustomErrorMedia customErrorJson = delegate.toCustomErrorMedia(customError);
		// For an error whose id is abc the self URI becomes "/federation/customerrors/abc".
		return (CustomErrorMedia) customErrorJson.withSelfUri("/federation/customerrors/" + customError.getId());
	}

}
