<#ftl output_format="HTML">
<#-- Signed-out page (LogoutRenderer; it passes no data). -->
<#assign m = context.get("uiMessageResource")>
<#assign loc = context.get("uiPreferredLocale")>
<!DOCTYPE html>
<html lang="${context.get("uiLanguage")!}">
<head>
<meta charset="UTF-8">
<title>${m.getMessage("ui.logout.title", loc)}</title>
</head>
<body>
<h1>${m.getMessage("ui.logout.title", loc)}</h1>
<p>${m.getMessage("ui.logout.message", loc)}</p>
</body>
</html>
