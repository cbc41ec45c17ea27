<#ftl output_format="HTML">
<#-- Access denied. Data: uiAccessDenied (AccessDeniedData; customMessageText is sanitized HTML, see
     AccessDeniedData.withCustomMessageText). -->
<#assign d = context.get("uiAccessDenied")>
<#assign m = context.get("uiMessageResource")>
<#assign loc = context.get("uiPreferredLocale")>
<!DOCTYPE html>
<html lang="${context.get("uiLanguage")!}">
<head>
<meta charset="UTF-8">
<title>${m.getMessage("ui.accessdenied.title", loc)}</title>
</head>
<body>
<h1>${m.getMessage("ui.accessdenied.title", loc)}</h1>
<#if d.customSubheadingMessageKey?has_content>
<h2>${m.getMessage(d.customSubheadingMessageKey, loc)}</h2>
</#if>
<#if d.customMessageText?has_content>
<p>${d.customMessageText?no_esc}</p>
<#else>
<p>${m.getMessage("ui.accessdenied.message", loc)}</p>
</#if>
<#if d.customErrorLinkUrl?has_content>
<p><a href="${d.customErrorLinkUrl}">${(d.customErrorLinkText?has_content)?then(d.customErrorLinkText!, d.customErrorLinkUrl)}</a></p>
</#if>
<#if d.contextId?has_content>
<p>${m.getMessage("ui.error.reference", loc, d.contextId)}</p>
</#if>
</body>
</html>
