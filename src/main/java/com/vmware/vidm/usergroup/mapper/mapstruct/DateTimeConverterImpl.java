/*
 * Registers the interface's default conversion as a Spring bean, adding no behavior.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import org.springframework.stereotype.Component;

@Component
public class DateTimeConverterImpl implements DateTimeConverter { }
