/*
 * Registers JwksMapper as a Spring bean without changing its behavior.
 */
package com.vmware.vidm.accesscontrol.mapper;

import org.springframework.stereotype.Component;

@Component
public class JwksMapperImpl extends JwksMapper {

}
