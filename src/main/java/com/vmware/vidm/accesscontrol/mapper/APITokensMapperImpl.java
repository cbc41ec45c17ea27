/*
 * @Primary makes this decorator subclass the bean injected for APITokensMapper.
 */
package com.vmware.vidm.accesscontrol.mapper;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class APITokensMapperImpl extends APITokensMapperDecorator {}
