/*
 * Wraps the SAML mapper registered as "delegate" and lets it perform the transfer-to-model
 * mapping. Afterwards, if the request has an SLO configuration whose enabled flag is unset, the
 * flag is set to true.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.broker.SamlProfileTO;
import com.vmware.vidm.federation.datastore.model.IdpSamlProfile;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class BrokerSamlProfileDecorator implements BrokerSamlProfileMapper {
	@Autowired
	@Qualifier("delegate")
	private BrokerSamlProfileMapper delegate;

	@Override
	public IdpSamlProfile toIdpSamlProfile(SamlProfileTO samlProfileTO) {
		if (samlProfileTO == null) {
			return null;
		}
		IdpSamlProfile idpSamlProfile = delegate.toIdpSamlProfile(samlProfileTO);
		// This relies on the delegate producing a non-null SLO configuration whenever the source
		// has one.
		if (null != samlProfileTO.getSamlSloConfiguration()
				&& null == samlProfileTO.getSamlSloConfiguration().isEnabled()) {
			idpSamlProfile.getSamlSloConfiguration().setEnabled(true);
		}

		return idpSamlProfile;
	}
}
