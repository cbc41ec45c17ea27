/*
 * Declares the mapping from a JIT user media object to the JitUserInfo business model. MapStruct
 * copies same-named fields, and a hook then fills in the admin rule set ids and the validated
 * attributes. The profile attribute list and the routing context are passed along as context
 * values and are not mapped as sources.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.JitUserInfoMedia;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.EntityFactory;
import com.vmware.vidm.usergroup.model.business.JitUserInfo;
import com.vmware.vidm.usergroup.resource.scim2.validator.JitUserAttributeValidator;

import io.vertx.ext.web.RoutingContext;

import java.util.List;

import org.mapstruct.AfterMapping;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.MappingTarget;
import org.mapstruct.ReportingPolicy;
import org.springframework.beans.factory.annotation.Autowired;

@Mapper(uses = {EntityFactory.class, UtilMapper.class},
		unmappedTargetPolicy = ReportingPolicy.IGNORE)
public abstract class JitUserMapper {

    // Spring injects this validator into the concrete subclass bean, and the hook below needs it
    // before any mapping call.
    @Autowired
    private JitUserAttributeValidator jitUserAttributeValidator;

	public abstract JitUserInfo toBusinessModel(JitUserInfoMedia userInfoMedia,
			@Context List<AttributeAlias> jitProfileAttributes,
			@Context RoutingContext context);

	// Runs after the name-based copy. It checks the raw media attributes against the JIT profile
	// attribute list and hands the result to withAttributes.
	@AfterMapping
    protected void postMappingJitUser(JitUserInfoMedia userInfoMedia,
			@MappingTarget JitUserInfo userInfo,
			@Context List<AttributeAlias> jitProfileAttributes) {
		// Set admin ruleset ids
		userInfo.setAdminRuleSetIds(userInfoMedia.getAdminRulesetIds());

		// Set attributes
        userInfo.withAttributes(jitUserAttributeValidator
				.validateAndMatchUserAttributes(userInfoMedia.getAttributes(),
						jitProfileAttributes));
	}

}
