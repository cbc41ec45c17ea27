/*
 * Carries one page of OAuth2 application template media objects through the generic paginated base
 * type, and names the media type string used for list responses.
 */
package com.vmware.vidm.accesscontrol.auth.template;

import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "OAuth2AppTemplateList", description = "The list of OAuth2 Application Templates")
public class OAuth2AppTemplateListMedia extends AbstractPaginatedMedia<OAuth2AppTemplateMedia> {

    public static final String MEDIA_TYPE_LIST = "application/vnd.vmware.horizon.manager.oauth2apptemplate.list+json";
}
