/*
 * Converts a subject model into its REST media, turning the id into its string form and the type
 * through SubjectMapper.map, which yields null for resource subjects.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.model.Subject;
import com.vmware.vidm.accesscontrol.subject.SubjectMedia;

import org.springframework.stereotype.Component;

@Component
public class SubjectMapperImpl implements SubjectMapper {

    @Override
    public SubjectMedia toSubjectMedia(Subject subject) {
        if ( subject == null ) {
            return null;
        }

        SubjectMedia subjectMedia = new SubjectMedia();

        // A null id leaves the media id unset instead of failing on toString.
        if ( subject.getId() != null ) {
            subjectMedia.setId( subject.getId().toString() );
        }
        subjectMedia.setType( map( subject.getType() ) );

        return subjectMedia;
    }
}
