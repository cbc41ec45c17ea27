/*
 * Plain mapper bean under the "delegate" qualifier that the decorators inject. toMedia only
 * creates an empty media for non-null input and leaves every field to the decorator, while
 * toSubjectType converts between the two subject-type enums constant by constant.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.EffectiveRulesMedia;
import com.vmware.vidm.accesscontrol.SubjectTypeTO;
import com.vmware.vidm.accesscontrol.model.EffectiveRules;
import com.vmware.vidm.accesscontrol.model.SubjectType;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

// Suppresses sonarqube warning about non-public constructors.
@SuppressWarnings("java:S1118")
@Component
@Qualifier("delegate")
public class EffectiveRulesMapperImpl_ implements EffectiveRulesMapper {

    @Override
    public EffectiveRulesMedia toMedia(EffectiveRules source) {
        if ( source == null ) {
            return null;
        }

        EffectiveRulesMedia effectiveRulesMedia = new EffectiveRulesMedia();

        return effectiveRulesMedia;
    }

    @Override
    public SubjectType toSubjectType(SubjectTypeTO subjectType) {
        // A null type maps to null, not an exception.
        if ( subjectType == null ) {
            return null;
        }

        SubjectType subjectType1;

        // Each of the four constants maps to the model constant of the same name; any other
        // SubjectTypeTO constant throws IllegalArgumentException naming it.
        switch ( subjectType ) {
            case group: subjectType1 = SubjectType.group;
                break;
            case client: subjectType1 = SubjectType.client;
                break;
            case user: subjectType1 = SubjectType.user;
                break;
            case resource: subjectType1 = SubjectType.resource;
                break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + subjectType );
        }

        return subjectType1;
    }
}
