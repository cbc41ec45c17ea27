/*
 * Primary Spring mapper bean that answers toSamlProfileTO by calling the bean qualified "delegate"
 * and returning its SamlProfileTO as is, so callers that inject BrokerSamlProfileMapper by type
 * reach this class rather than the delegate.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.broker.SamlProfileTO;
import com.vmware.vidm.federation.datastore.model.IdpSamlProfile;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class BrokerSamlProfileMapperImpl extends BrokerSamlProfileDecorator implements BrokerSamlProfileMapper {
	
	@Autowired
    @Qualifier("delegate")
	private BrokerSamlProfileMapper delegate;

	@Override
	public SamlProfileTO toSamlProfileTO(IdpSamlProfile idpSamlProfile) {
		SamlProfileTO samlProfileJson = delegate.toSamlProfileTO(idpSamlProfile);
		return samlProfileJson;
	}

}
