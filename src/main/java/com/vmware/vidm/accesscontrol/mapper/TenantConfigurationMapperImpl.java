/*
 * Implements the tenant configuration mapping with field-by-field copies. The two top-level
 * methods pass each nested setting to the map overload whose parameter type matches the getter's
 * static type, copy displayName, and send metadata through the JsonMappingContext. When mapping
 * transfer objects to the model, each model object is obtained from TenantConfigurationService
 * factory methods. When mapping the other way, transfer objects are created with new. Every method
 * returns null for null input, and a null nested setting becomes a null field on the result.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.AllUsersGroupTo;
import com.vmware.vidm.accesscontrol.ClientMetadataTO;
import com.vmware.vidm.accesscontrol.DeactivateJitUserTo;
import com.vmware.vidm.accesscontrol.MaxTokenTtlTo;
import com.vmware.vidm.accesscontrol.SigningKeyRotationTo;
import com.vmware.vidm.accesscontrol.TenantConfigurationMedia;
import com.vmware.vidm.accesscontrol.TenantConfigurationService;
import com.vmware.vidm.accesscontrol.TokenRetentionTo;
import com.vmware.vidm.accesscontrol.model.AllUsersGroup;
import com.vmware.vidm.accesscontrol.model.DeactivateJitUser;
import com.vmware.vidm.accesscontrol.model.MaxTokenTtl;
import com.vmware.vidm.accesscontrol.model.SigningKeyRotation;
import com.vmware.vidm.accesscontrol.model.TenantConfiguration;
import com.vmware.vidm.accesscontrol.model.TokenRetention;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TenantConfigurationMapperImpl implements TenantConfigurationMapper {

  /**
   * Supplies the model instances that the TO-to-model methods fill in. Because it is
   * field-injected, the mapper must be obtained as a Spring bean for those methods to work, not
   * constructed with new.
   */
  @Autowired
  private TenantConfigurationService tenantConfigurationService;

  @Override
  public TenantConfiguration fromVIDBConfigurationMedia(TenantConfigurationMedia media,
      JsonMappingContext mappingContext) {
    if (media == null) {
      return null;
    }

    // The entity is obtained from the service rather than constructed here, so the service decides
    // how it is created.
    TenantConfiguration tenantConfiguration = tenantConfigurationService.aTenantConfiguration();

    // Each call resolves to the TO-to-model overload by the getter's type. A null nested TO yields
    // null, which replaces whatever the service-made entity held for that setting.
    tenantConfiguration.setSigningKeyRotation(map(media.getSigningKeyRotation()));
    tenantConfiguration.setDeactivateJitUser(map(media.getDeactivateJitUser()));
    tenantConfiguration.setMaxTokenTtl(map(media.getMaxTokenTtl()));
    tenantConfiguration.setTokenRetention(map(media.getTokenRetention()));
    tenantConfiguration.setAllUsersGroup(map(media.getAllUsersGroup()));
    tenantConfiguration.setDisplayName(media.getDisplayName());
    // Metadata is serialised through the caller's context; toJson is called even when the media's
    // metadata is null.
    tenantConfiguration.setMetadata(mappingContext.toJson(media.getMetadata()));

    return tenantConfiguration;
  }

  @Override
  public TenantConfigurationMedia fromVIDBConfiguration(TenantConfiguration entity,
      JsonMappingContext mappingContext) {
    if (entity == null) {
      return null;
    }
    // Media objects are constructed directly; only the model side goes through the service.
    TenantConfigurationMedia tenantConfigurationMedia = new TenantConfigurationMedia();

    tenantConfigurationMedia.setSigningKeyRotation(map(entity.getSigningKeyRotation()));
    tenantConfigurationMedia.setDeactivateJitUser(map(entity.getDeactivateJitUser()));
    tenantConfigurationMedia.setMaxTokenTtl(map(entity.getMaxTokenTtl()));
    tenantConfigurationMedia.setTokenRetention(map(entity.getTokenRetention()));
    tenantConfigurationMedia.setAllUsersGroup(map(entity.getAllUsersGroup()));
    tenantConfigurationMedia.setDisplayName(entity.getDisplayName());
    // The stored JSON is parsed into a ClientMetadataTO array, the inverse of the toJson call in
    // the method above.
    tenantConfigurationMedia.setMetadata(
        mappingContext.fromJson(entity.getMetadata(), ClientMetadataTO[].class));

    return tenantConfigurationMedia;
  }

  @Override
  public DeactivateJitUser map(DeactivateJitUserTo deactivateJitUserTo) {
    if (deactivateJitUserTo == null) {
      return null;
    }

    // Every TO-to-model overload follows this pattern: get the instance from the service, then
    // copy the fields one by one. A TO with enabled true and some dormancy threshold yields a
    // service-made DeactivateJitUser holding those same two values.
    DeactivateJitUser deactivateJitUser = tenantConfigurationService.aDeactivateJitUser();

    deactivateJitUser.setEnabled(deactivateJitUserTo.isEnabled());
    deactivateJitUser.setDormancyThreshold(deactivateJitUserTo.getDormancyThreshold());

    return deactivateJitUser;
  }

  @Override
  public DeactivateJitUserTo map(DeactivateJitUser deactivateJitUser) {
    if (deactivateJitUser == null) {
      return null;
    }

    // Model-to-TO overloads build the TO with new and copy the same fields back, so a round trip
    // through both overloads keeps enabled and dormancyThreshold.
    DeactivateJitUserTo deactivateJitUserTo = new DeactivateJitUserTo();

    deactivateJitUserTo.setEnabled(deactivateJitUser.isEnabled());
    deactivateJitUserTo.setDormancyThreshold(deactivateJitUser.getDormancyThreshold());

    return deactivateJitUserTo;
  }

  @Override
  public SigningKeyRotation map(SigningKeyRotationTo signingKeyRotationTo) {
    if (signingKeyRotationTo == null) {
      return null;
    }

    SigningKeyRotation signingKeyRotation = tenantConfigurationService.aSigningKeyRotation();

    signingKeyRotation.setEnabled(signingKeyRotationTo.isEnabled());
    signingKeyRotation.setRotationInterval(signingKeyRotationTo.getRotationInterval());

    return signingKeyRotation;
  }

  @Override
  public SigningKeyRotationTo map(SigningKeyRotation signingKeyRotation) {
    if (signingKeyRotation == null) {
      return null;
    }

    SigningKeyRotationTo signingKeyRotationTo = new SigningKeyRotationTo();

    signingKeyRotationTo.setEnabled(signingKeyRotation.isEnabled());
    signingKeyRotationTo.setRotationInterval(signingKeyRotation.getRotationInterval());

    return signingKeyRotationTo;
  }

  @Override
  public MaxTokenTtlTo map(MaxTokenTtl maxTokenTtl) {
    if (maxTokenTtl == null) {
      return null;
    }

    MaxTokenTtlTo maxTokenTtlTo = new MaxTokenTtlTo();

    maxTokenTtlTo.setEnabled(maxTokenTtl.isEnabled());
    // Both limits are copied separately alongside the flag; neither is checked or adjusted here.
    maxTokenTtlTo.setMaxApiTokenTtl(maxTokenTtl.getMaxApiTokenTtl());
    maxTokenTtlTo.setMaxAccessTokenTtl(maxTokenTtl.getMaxAccessTokenTtl());

    return maxTokenTtlTo;
  }

  @Override
  public MaxTokenTtl map(MaxTokenTtlTo maxTokenTtlTo) {
    if (maxTokenTtlTo == null) {
      return null;
    }

    MaxTokenTtl maxTokenTtl = tenantConfigurationService.aMaxTokenTtl();

    maxTokenTtl.setEnabled(maxTokenTtlTo.isEnabled());
    maxTokenTtl.setMaxApiTokenTtl(maxTokenTtlTo.getMaxApiTokenTtl());
    maxTokenTtl.setMaxAccessTokenTtl(maxTokenTtlTo.getMaxAccessTokenTtl());

    return maxTokenTtl;
  }

  @Override
  public TokenRetentionTo map(TokenRetention tokenRetention) {
    if (tokenRetention == null) {
      return null;
    }

    TokenRetentionTo tokenRetentionTo = new TokenRetentionTo();

    tokenRetentionTo.setEnabled(tokenRetention.isEnabled());
    tokenRetentionTo.setRetentionInterval(tokenRetention.getRetentionInterval());

    return tokenRetentionTo;
  }

  @Override
  public TokenRetention map(TokenRetentionTo tokenRetentionTo) {
    if (tokenRetentionTo == null) {
      return null;
    }

    TokenRetention tokenRetention = tenantConfigurationService.aTokenRetention();

    tokenRetention.setEnabled(tokenRetentionTo.isEnabled());
    tokenRetention.setRetentionInterval(tokenRetentionTo.getRetentionInterval());

    return tokenRetention;
  }

  @Override
  public AllUsersGroup map(AllUsersGroupTo allUsersGroupTo) {
    if (allUsersGroupTo == null) {
      return null;
    }

    // The enabled flag is the only field copied for the all-users group.
    AllUsersGroup allUsersGroup = tenantConfigurationService.aAllUsersGroup();

    allUsersGroup.setEnabled(allUsersGroupTo.isEnabled());

    return allUsersGroup;
  }

  @Override
  public AllUsersGroupTo map(AllUsersGroup allUsersGroup) {
    if (allUsersGroup == null) {
      return null;
    }

    AllUsersGroupTo allUsersGroupTo = new AllUsersGroupTo();

    allUsersGroupTo.setEnabled(allUsersGroup.isEnabled());

    return allUsersGroupTo;
  }
}
