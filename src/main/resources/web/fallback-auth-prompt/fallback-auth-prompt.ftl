<#ftl output_format="HTML">
<#-- Offer to continue with the fallback sign-in method. Data: uiFallbackAuthPrompt
     (FallbackAuthenticationUserPromptData). Continuing posts contextId to submitUrl, as FallbackAuthenticationResource
     reads it. -->
<#assign d = context.get("uiFallbackAuthPrompt")>
<#assign m = context.get("uiMessageResource")>
<#assign loc = context.get("uiPreferredLocale")>
<!DOCTYPE html>
<html lang="${context.get("uiLanguage")!}">
<head>
<meta charset="UTF-8">
<title>${m.getMessage("ui.login.title", loc)}</title>
</head>
<body>
<h1>${m.getMessage("ui.fallback.title", loc)}</h1>
<p>${m.getMessage("ui.fallback.message", loc)}</p>
<form method="post" action="${d.submitUrl}">
  <input type="hidden" name="contextId" value="${d.contextId!}">
  <p><button type="submit">${m.getMessage("ui.login.continue", loc)}</button></p>
</form>
</body>
</html>
