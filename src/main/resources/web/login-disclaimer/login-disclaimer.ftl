<#ftl output_format="HTML">
<#-- Login disclaimer. Data: uiConsentText (LoginDisclaimerData; consentText is sanitized HTML, see
     LoginDisclaimerRenderer). Accepting posts contextId to submitUrl, as LoginDisclaimerRenderer.parse reads it. -->
<#assign d = context.get("uiConsentText")>
<#assign m = context.get("uiMessageResource")>
<#assign loc = context.get("uiPreferredLocale")>
<!DOCTYPE html>
<html lang="${context.get("uiLanguage")!}">
<head>
<meta charset="UTF-8">
<title>${m.getMessage("ui.disclaimer.title", loc)}</title>
</head>
<body>
<h1>${m.getMessage("ui.disclaimer.title", loc)}</h1>
<div>${(d.consentText!"")?no_esc}</div>
<form method="post" action="${d.submitUrl}">
  <input type="hidden" name="contextId" value="${d.contextId!}">
  <p><button type="submit">${m.getMessage("ui.disclaimer.accept", loc)}</button></p>
</form>
</body>
</html>
