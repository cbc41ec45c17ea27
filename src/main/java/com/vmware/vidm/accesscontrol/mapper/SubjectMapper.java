package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.model.Subject;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.accesscontrol.subject.MemberType;
import com.vmware.vidm.accesscontrol.subject.SubjectMedia;

import org.mapstruct.Mapper;

@Mapper
public interface SubjectMapper {
    
    default MemberType map(SubjectType subjectType) {
        if(subjectType == null ) {
            return null;
        }
        // resource subjects have no rest member type
        if(subjectType.equals(SubjectType.resource))  {
            return null;
        }
        
        // Upper-casing the name means every SubjectType except resource needs a MemberType
        // constant with that upper-cased name. Otherwise valueOf throws IllegalArgumentException.
        return MemberType.valueOf(subjectType.name().toUpperCase());
    }

    /***
     * Convert Subject model to subject media in rest
     */
    SubjectMedia toSubjectMedia(Subject subject);
}
