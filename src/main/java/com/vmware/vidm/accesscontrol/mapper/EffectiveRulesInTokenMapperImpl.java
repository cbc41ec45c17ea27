/*
 * Concrete Spring bean of the decorator, marked primary so that unqualified injections of the
 * mapper receive the decorated version.
 */
package com.vmware.vidm.accesscontrol.mapper;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class EffectiveRulesInTokenMapperImpl extends EffectiveRulesInTokenMapperDecorator {
}
