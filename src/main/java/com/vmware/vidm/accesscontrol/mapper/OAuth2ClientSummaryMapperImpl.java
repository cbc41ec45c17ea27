/*
 * Registers the decorated summary mapper as the primary OAuth2ClientSummaryMapper bean.
 */
package com.vmware.vidm.accesscontrol.mapper;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class OAuth2ClientSummaryMapperImpl extends OAuth2ClientSummaryDecorator {

}
