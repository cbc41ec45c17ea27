/*
 * Declares the MapStruct contract for converting tenant configuration between the transfer media
 * and the model entity, in both directions. Each top-level method copies the five nested settings
 * through the overloaded map methods below, copies displayName directly, and converts metadata
 * through the JsonMappingContext passed as a @Context argument. Model-side instances come from
 * TenantConfigurationService, which is listed in uses, while media-side objects are built
 * directly, as TenantConfigurationMapperImpl shows.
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

import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

/**
 * The imports list lets expression strings name these types without package prefixes, as
 * ClientMetadataTO[].class does in the metadata expression below.
 */
@Mapper(uses = TenantConfigurationService.class, imports = { SigningKeyRotationTo.class,
    DeactivateJitUserTo.class, TokenRetentionTo.class, AllUsersGroupTo.class, MaxTokenTtlTo.class,
    ClientMetadataTO.class, DeactivateJitUser.class, SigningKeyRotation.class,
    TokenRetention.class})
public interface TenantConfigurationMapper {

  // Metadata is not copied as is: an expression turns the media's metadata into JSON through the
  // context. The @Context parameter is handed to that expression and is not treated as a mapping
  // source.
  @Mappings(
      {@Mapping(target = "signingKeyRotation", source = "signingKeyRotation"),
          @Mapping(target = "deactivateJitUser", source = "deactivateJitUser"),
          @Mapping(target = "maxTokenTtl", source = "maxTokenTtl"),
          @Mapping(target = "tokenRetention", source = "tokenRetention"),
          @Mapping(target = "allUsersGroup", source = "allUsersGroup"), @Mapping(target = "metadata",
              expression = "java(context.toJson(media.getMetadata()))"),
          @Mapping(target = "displayName", source = "displayName")})
  TenantConfiguration fromVIDBConfigurationMedia(TenantConfigurationMedia media,
      @Context JsonMappingContext context);

  // Reverse of the method above: the entity's stored JSON metadata is parsed back into a
  // ClientMetadataTO array, so toJson and fromJson must agree on the JSON shape.
  @Mappings(
      {@Mapping(target = "signingKeyRotation", source = "signingKeyRotation"),
          @Mapping(target = "deactivateJitUser", source = "deactivateJitUser"),
          @Mapping(target = "maxTokenTtl", source = "maxTokenTtl"),
          @Mapping(target = "tokenRetention", source = "tokenRetention"),
          @Mapping(target = "allUsersGroup", source = "allUsersGroup"), @Mapping(target = "metadata",
              expression = "java(context.fromJson(entity.getMetadata(), ClientMetadataTO[].class))"),
          @Mapping(target = "displayName", source = "displayName")})
  TenantConfigurationMedia fromVIDBConfiguration(TenantConfiguration entity,
      @Context JsonMappingContext context);

  // Every overload is named map, so calls are resolved by argument type. Each pair covers one
  // nested setting in both directions and lists its fields explicitly.
  @Mappings({@Mapping(target = "enabled", source = "enabled"),
      @Mapping(target = "dormancyThreshold", source = "dormancyThreshold")})
  DeactivateJitUser map(DeactivateJitUserTo deactivateJitUserTo);

  @Mappings({@Mapping(source = "enabled", target = "enabled"),
      @Mapping(source = "dormancyThreshold", target = "dormancyThreshold")})
  DeactivateJitUserTo map(DeactivateJitUser deactivateJitUser);

  @Mappings({@Mapping(source = "enabled", target = "enabled"),
      @Mapping(source = "rotationInterval", target = "rotationInterval")})
  SigningKeyRotation map(SigningKeyRotationTo signingKeyRotationTo);

  @Mappings({@Mapping(source = "enabled", target = "enabled"),
      @Mapping(source = "rotationInterval", target = "rotationInterval")})
  SigningKeyRotationTo map(SigningKeyRotation signingKeyRotation);

  @Mappings({@Mapping(source = "enabled", target = "enabled"),
      @Mapping(source = "maxApiTokenTtl", target = "maxApiTokenTtl"),
      @Mapping(source = "maxAccessTokenTtl", target = "maxAccessTokenTtl")})
  MaxTokenTtlTo map(MaxTokenTtl maxTokenTtl);

  @Mappings({@Mapping(source = "enabled", target = "enabled"),
      @Mapping(source = "maxApiTokenTtl", target = "maxApiTokenTtl"),
      @Mapping(source = "maxAccessTokenTtl", target = "maxAccessTokenTtl")})
  MaxTokenTtl map(MaxTokenTtlTo maxTokenTtlTo);

  @Mappings({@Mapping(source = "enabled", target = "enabled"),
      @Mapping(source = "retentionInterval", target = "retentionInterval")})
  TokenRetentionTo map(TokenRetention tokenRetention);

  @Mappings({@Mapping(source = "enabled", target = "enabled"),
      @Mapping(source = "retentionInterval", target = "retentionInterval")})
  TokenRetention map(TokenRetentionTo tokenRetentionTo);

  // The all-users group carries only the enabled flag in either direction.
  @Mapping(source = "enabled", target = "enabled")
  AllUsersGroup map(AllUsersGroupTo allUsersGroupTo);

  @Mapping(source = "enabled", target = "enabled")
  AllUsersGroupTo map(AllUsersGroup allUsersGroup);

}
