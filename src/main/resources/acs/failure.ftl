<#ftl output_format="HTML">
<#-- OAuth2 failure page. ACSResponseHandler puts the FailureResponse under its message key "acsError";
     FreeMarkerTemplateRenderer puts the message lookup under "resource". -->
<#assign r = context.get("resource")>
<#assign f = context.get("acsError")>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${r.getMessage("acs.page.error.title", "")}</title>
</head>
<body>
<h1>${r.getMessage("acsError", "")}</h1>
<#if f.errorDescription?has_content>
<p role="alert">${r.getMessage(f.errorDescription, "")}</p>
</#if>
<#if f.error?has_content && f.error != (f.errorDescription!"")>
<p>${r.getMessage("acs.page.error.code", "", f.error)}</p>
</#if>
</body>
</html>
