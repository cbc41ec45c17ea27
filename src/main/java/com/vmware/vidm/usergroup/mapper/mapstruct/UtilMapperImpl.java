/*
 * Empty Spring bean that makes UtilMapper's default methods injectable.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import org.springframework.stereotype.Component;

@Component
public class UtilMapperImpl implements UtilMapper {}
