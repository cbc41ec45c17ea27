/*
 * Concrete, empty subclass registered as a Spring component so the abstract CORS origins mapper
 * can be injected.
 */
package com.vmware.vidm.accesscontrol.mapper;

import org.springframework.stereotype.Component;

@Component
public class CorsOriginsMapperImpl extends CorsOriginsMapper {
}
