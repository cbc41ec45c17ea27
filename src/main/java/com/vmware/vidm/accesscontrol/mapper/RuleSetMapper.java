package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.RuleSetMedia;
import com.vmware.vidm.accesscontrol.RuleSetV2Media;
import com.vmware.vidm.accesscontrol.db.entity.RuleSetDb;
import com.vmware.vidm.accesscontrol.model.RuleSet;

import java.util.List;

import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;

/**
 * Field-by-field mapping is done by the "delegate" implementation; RuleSetMapperDecorator wraps it
 * to add links to the outward media. Nested rules go through RuleMapper.
 */
@Mapper(uses = RuleMapper.class)
@DecoratedWith(RuleSetMapperDecorator.class)
public interface RuleSetMapper {

    RuleSetMedia toMedia(RuleSet source);

    RuleSetV2Media toMediaV2(RuleSet source);

    RuleSetDb fromMedia(RuleSetMedia source);

    RuleSetDb fromMediaV2(RuleSetV2Media source);

    List<RuleSetMedia> toMedia(List<RuleSet> source);

    List<RuleSetV2Media> toMediaV2(List<RuleSet> source);
}
