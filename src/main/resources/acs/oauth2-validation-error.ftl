<#ftl output_format="HTML">
<#-- OAuth2 request validation error. ACSResponseHandler puts the OAuth2ValidationRenderResponse under its message key
     "oauthValidationError"; FreeMarkerTemplateRenderer puts the message lookup under "resource". -->
<#assign r = context.get("resource")>
<#assign v = context.get("oauthValidationError")>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${r.getMessage("acs.page.error.title", "")}</title>
</head>
<body>
<h1>${r.getMessage("oauthValidationError", "")}</h1>
<#if v.errorDescription?has_content>
<p role="alert">${v.errorDescription}</p>
</#if>
<#if v.error?has_content>
<p>${r.getMessage("acs.page.error.code", "", v.error)}</p>
</#if>
</body>
</html>
