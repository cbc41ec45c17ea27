<#ftl output_format="HTML">
<#-- Error page. Data: uiDetailedError (DetailedErrorData). exception.messageKey is a message key or text already
     resolved by the caller (a text is shown as it is); exception.code is the error key or reference id. -->
<#assign d = context.get("uiDetailedError")>
<#assign m = context.get("uiMessageResource")>
<#assign loc = context.get("uiPreferredLocale")>
<!DOCTYPE html>
<html lang="${context.get("uiLanguage")!}">
<head>
<meta charset="UTF-8">
<title>${m.getMessage("ui.error.title", loc)}</title>
</head>
<body>
<h1>${m.getMessage("ui.error.title", loc)}</h1>
<#if d.exception?? && d.exception.messageKey?has_content>
<p role="alert">${m.getMessage(d.exception.messageKey, loc)}</p>
<#else>
<p role="alert">${m.getMessage("ui.error.message", loc)}</p>
</#if>
<p>${m.getMessage("ui.error.status", loc, d.responseStatusCode?c)}</p>
<#if d.exception?? && d.exception.code?has_content>
<p>${m.getMessage("ui.error.reference", loc, d.exception.code)}</p>
</#if>
</body>
</html>
