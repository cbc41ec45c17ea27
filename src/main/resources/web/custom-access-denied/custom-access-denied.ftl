<#ftl output_format="HTML">
<#-- Access denied with a heading and body given as message keys. Data: uiCustomAccessDenied (CustomAccessDeniedData). -->
<#assign d = context.get("uiCustomAccessDenied")>
<#assign m = context.get("uiMessageResource")>
<#assign loc = context.get("uiPreferredLocale")>
<!DOCTYPE html>
<html lang="${context.get("uiLanguage")!}">
<head>
<meta charset="UTF-8">
<title>${m.getMessage("ui.accessdenied.title", loc)}</title>
</head>
<body>
<h1>${m.getMessageOrDefault(d.customHeadingMessageKey!"", loc, "ui.accessdenied.title")}</h1>
<p>${m.getMessageOrDefault(d.customBodyMessageKey!"", loc, "ui.accessdenied.message")}</p>
<#if d.contextId?has_content>
<p>${m.getMessage("ui.error.reference", loc, d.contextId)}</p>
</#if>
</body>
</html>
