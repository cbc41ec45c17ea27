/*
 * Declares two-way conversion between the read-only info media and its database entity. INSTANCE
 * supplies a mapper obtained from MapStruct's Mappers factory, for use without Spring injection.
 */
package com.vmware.vidm.accesscontrol.mapper;

import com.vmware.vidm.accesscontrol.ReadOnlyInfoMedia;
import com.vmware.vidm.accesscontrol.db.entity.ReadOnlyInfoDb;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface ReadOnlyInfoMapper {
    ReadOnlyInfoMapper INSTANCE = Mappers.getMapper(ReadOnlyInfoMapper.class);

    ReadOnlyInfoDb toReadOnlyInfo(ReadOnlyInfoMedia readOnlyInfo);
    ReadOnlyInfoMedia toReadOnlyInfoMedia(ReadOnlyInfoDb readOnlyInfo);
}
