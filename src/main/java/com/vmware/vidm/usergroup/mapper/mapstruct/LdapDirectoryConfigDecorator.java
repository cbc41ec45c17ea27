/*
 * Sits in front of the LdapDirectoryConfigMapper it wraps, so that inbound directory media is
 * checked and completed before it becomes a model object. Conversions from model to media, and the
 * retention and migration mappings, go straight to the injected delegate with their arguments
 * untouched. The two toLdapDirectoryConfig overloads first run setCommunicationMode on the media.
 * That step may throw for a host scheme mismatch or a missing mode; otherwise it writes a derived
 * mode into the media before the delegate reads it. The decorator keeps no state of its own beyond
 * the delegate reference.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.broker.connector.CommunicationMode;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigExtendedMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigMedia;
import com.vmware.vidm.usergroup.broker.connector.LdapDirectoryConfigPatchMedia;
import com.vmware.vidm.usergroup.broker.connector.RetentionPeriodBulkUpdateRequestMedia;
import com.vmware.vidm.usergroup.broker.connector.RetentionPeriodBulkUpdateResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.RetryMigratingStatusResponseMedia;
import com.vmware.vidm.usergroup.broker.connector.ShortLdapDirectoryConfigMedia;
import com.vmware.vidm.usergroup.broker.connector.ShortLdapDirectoryConfigUIMedia;
import com.vmware.vidm.usergroup.mapper.exception.LdapDirectoryConfigurationSslMismatchException;
import com.vmware.vidm.usergroup.model.broker.connector.DirectorySwitchProvisioningResultTO;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfigExtendedData;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfigType;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectorySyncProfileResult;
import com.vmware.vidm.usergroup.model.broker.provisioning.RetentionPeriodBulkUpdateRequest;
import com.vmware.vidm.usergroup.model.broker.provisioning.RetentionPeriodBulkUpdateResponse;
import com.vmware.vidm.usergroup.model.broker.provisioning.RetryMigratingStatusResponse;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryConfigCommunicationModeException;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Passes every call to the delegate. Only the two toLdapDirectoryConfig overloads add work: they
 * check and fill in the communication mode before delegating.
 */
public class LdapDirectoryConfigDecorator implements LdapDirectoryConfigMapper {

	/**
	 * Field-injected by Spring using the "delegate" qualifier. A decorator built by hand without
	 * injection leaves this null, and every method then fails with a NullPointerException.
	 */
	@Autowired
	@Qualifier("delegate")
	private LdapDirectoryConfigMapper delegate;

	/**
	 * Arguments, including any nulls, go to the delegate as they are, and no communication-mode
	 * checks run on model-to-media conversions.
	 */
	@Override
	public LdapDirectoryConfigMedia toLdapDirectoryConfigMediaWithScimDirectoryWithProvisioningResult(
			LdapDirectoryConfig ldapDirectoryConfig, UUID brokerDirectoryUuid, LdapDirectorySyncProfileResult syncProfileConfig,
			DirectorySwitchProvisioningResultTO provisioningResult) {
		return delegate.toLdapDirectoryConfigMediaWithScimDirectoryWithProvisioningResult(
				ldapDirectoryConfig, brokerDirectoryUuid, syncProfileConfig, provisioningResult);
	}

	@Override
	public LdapDirectoryConfigMedia toLdapDirectoryConfigMediaWithScimDirectory(LdapDirectoryConfig ldapDirectoryConfig,
			UUID brokerDirectoryUuid, LdapDirectorySyncProfileResult syncProfileConfig) {
		return delegate.toLdapDirectoryConfigMediaWithScimDirectory(ldapDirectoryConfig, brokerDirectoryUuid, syncProfileConfig);
	}

	@Override
	public LdapDirectoryConfigExtendedMedia toLdapDirectoryConfigExtendedMedia(
			LdapDirectoryConfig ldapDirectoryConfig, UUID brokerDirectoryUuid, LdapDirectorySyncProfileResult syncProfileConfig,
			DirectorySwitchProvisioningResultTO provisioningResult) {
		return delegate.toLdapDirectoryConfigExtendedMedia(ldapDirectoryConfig, brokerDirectoryUuid, syncProfileConfig, provisioningResult);
	}

	/**
	 * Unlike the toLdapDirectoryConfig overloads, this media-to-model path skips
	 * setCommunicationMode, so the media's mode and host schemes reach the delegate unchecked.
	 */
	@Override
	public LdapDirectoryConfig toLdapDirectoryConfigWithScimDirectory(String tenantId, LdapDirectoryConfigMedia ldapDirectoryConfigMedia, int brokerDirectoryId) {
		return delegate.toLdapDirectoryConfigWithScimDirectory(tenantId, ldapDirectoryConfigMedia, brokerDirectoryId);
	}

	@Override
	public LdapDirectoryConfig toLdapDirectoryConfig(final String tenantId, final LdapDirectoryConfigPatchMedia ldapDirectoryConfigMedia, final LdapDirectoryConfig ldapDirectoryConfig) {
        // The media is changed in place, so the delegate sees the mode that was filled in.
        setCommunicationMode(ldapDirectoryConfigMedia);
		// The stored config is passed on untouched and is never consulted when deriving the mode.
		// A patch without a primary host therefore keeps a null mode in the media.
		return delegate.toLdapDirectoryConfig(tenantId, ldapDirectoryConfigMedia, ldapDirectoryConfig);
	}
	
	@Override
	public LdapDirectoryConfig toLdapDirectoryConfig(final String tenantId, final LdapDirectoryConfigMedia ldapDirectoryConfigMedia) {
        // LdapDirectoryConfigMedia is accepted where a patch media is expected, so both overloads
        // apply the same rules.
        setCommunicationMode(ldapDirectoryConfigMedia);
		return delegate.toLdapDirectoryConfig(tenantId, ldapDirectoryConfigMedia);
	}

	/**
	 * Throws if the primary and secondary hosts disagree on ldaps. Throws if the mode is missing
	 * for a DNS-lookup directory. Otherwise a missing mode is derived from the primary host, when one is given.
	 */
	private void setCommunicationMode(LdapDirectoryConfigPatchMedia ldapDirectoryConfigMedia) {
	    
	    if (ldapDirectoryConfigMedia.getDomainControllerHost() != null && ldapDirectoryConfigMedia.getDomainControllerSecondaryHost() != null) {
            final boolean isFirstSecure = ldapDirectoryConfigMedia.getDomainControllerHost().startsWith("ldaps://");
            final boolean isSecondSecure = ldapDirectoryConfigMedia.getDomainControllerSecondaryHost().startsWith("ldaps://");
            if (isFirstSecure != isSecondSecure) {
                throw new LdapDirectoryConfigurationSslMismatchException();
            } 
	        
        }
	    
        // A mode supplied by the caller is kept as it is and is not checked against the host
        // scheme.
        if (ldapDirectoryConfigMedia.getCommunicationMode() == null) {
            // A DNS-lookup directory has no single host to infer from, so the caller must give the
            // mode.
            if (LdapDirectoryConfigType.ACTIVE_DIRECTORY_DNS_LOOKUP.name().equals(ldapDirectoryConfigMedia.getType())) {
                // This runs after the mismatch check but before the host check, so a DNS-lookup
                // media with no mode throws even when it names no host.
                throw new LdapDirectoryConfigCommunicationModeException();
            }
            if (ldapDirectoryConfigMedia.getDomainControllerHost() == null) {
                // With neither a mode nor a primary host, the media is left with a null mode for
                // the delegate to handle.
                return;
            }
            if (ldapDirectoryConfigMedia.getDomainControllerHost().startsWith("ldaps://")) {
                ldapDirectoryConfigMedia.setCommunicationMode(CommunicationMode.SSL.name());
            } else {
                ldapDirectoryConfigMedia.setCommunicationMode(CommunicationMode.UNSECURE.name());
            }
        }
    }

    @Override
	public ShortLdapDirectoryConfigMedia toShortLdapDirectoryConfigMedia(LdapDirectoryConfig config) {
		return delegate.toShortLdapDirectoryConfigMedia(config);
	}

	@Override
	public ShortLdapDirectoryConfigUIMedia toShortLdapDirectoryConfigUIMedia(LdapDirectoryConfigExtendedData ldapDirectoryConfigExtendedData) {
		return delegate.toShortLdapDirectoryConfigUIMedia(ldapDirectoryConfigExtendedData);
	}

	@Override
	public RetentionPeriodBulkUpdateRequest toRetentionPeriodBulkUpdateRequest(RetentionPeriodBulkUpdateRequestMedia retentionPeriodBulkUpdateRequestMedia) {
		// Like the other conversions that do not build an LdapDirectoryConfig, this forwards
		// without any checks here.
		return delegate.toRetentionPeriodBulkUpdateRequest(retentionPeriodBulkUpdateRequestMedia);
	}

	@Override
	public RetentionPeriodBulkUpdateResponseMedia toRetentionPeriodBulkUpdateResponseMedia(RetentionPeriodBulkUpdateResponse retentionPeriodBulkUpdateResponse) {
		return delegate.toRetentionPeriodBulkUpdateResponseMedia(retentionPeriodBulkUpdateResponse);
	}

	@Override
	public RetryMigratingStatusResponseMedia toRetryMigratingStatusResponseMedia(RetryMigratingStatusResponse retryMigratingStatusResponse) {
		// Because this class is concrete, any abstract method later added to
		// LdapDirectoryConfigMapper has to be implemented here too, normally as another plain
		// forward to the delegate.
		return delegate.toRetryMigratingStatusResponseMedia(retryMigratingStatusResponse);
	}

}
