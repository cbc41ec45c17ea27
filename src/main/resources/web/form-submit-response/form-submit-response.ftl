<#ftl output_format="HTML">
<#-- Result of a form post. Data: uiFromSubmit, the text given to FormSubmitRenderer.render. -->
<#assign m = context.get("uiMessageResource")>
<#assign loc = context.get("uiPreferredLocale")>
<!DOCTYPE html>
<html lang="${context.get("uiLanguage")!}">
<head>
<meta charset="UTF-8">
<title>${m.getMessage("ui.login.title", loc)}</title>
</head>
<body>
<p>${context.get("uiFromSubmit")!}</p>
</body>
</html>
