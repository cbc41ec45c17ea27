/*
 * Primary CustomErrorMapper bean: toCustomErrorMedia is inherited from CustomErrorDecorator, which
 * adds the self URI, and fromCustomErrorMedia is forwarded unchanged to the mapper qualified
 * "delegate".
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.CustomErrorMedia;
import com.vmware.vidm.federation.datastore.model.CustomError;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class CustomErrorMapperImpl extends CustomErrorDecorator implements CustomErrorMapper {

	@Autowired
    @Qualifier("delegate")
	private CustomErrorMapper delegate;
	
	/**
	 * No post-processing is done in this direction, so the delegate's CustomError is returned as
	 * is.
	 */
	@Override
	public CustomError fromCustomErrorMedia(CustomErrorMedia customErrorMedia) {
		return delegate.fromCustomErrorMedia(customErrorMedia);
	}

}
