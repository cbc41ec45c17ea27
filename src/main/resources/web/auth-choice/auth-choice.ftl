<#ftl output_format="HTML">
<#-- Choice of sign-in method. Data: uiAuthChoiceFormData (AuthChoiceData). Posts contextId and authChoice (the chosen
     authTypeUuid) to submitUrl, as AuthChoiceRenderer.parse and AuthTypeChoiceResource read them. -->
<#assign d = context.get("uiAuthChoiceFormData")>
<#assign m = context.get("uiMessageResource")>
<#assign loc = context.get("uiPreferredLocale")>
<!DOCTYPE html>
<html lang="${context.get("uiLanguage")!}">
<head>
<meta charset="UTF-8">
<title>${m.getMessage("ui.login.title", loc)}</title>
</head>
<body>
<h1>${m.getMessage("ui.authchoice.title", loc)}</h1>
<form method="post" action="${d.submitUrl}">
  <input type="hidden" name="contextId" value="${d.contextId!}">
<#list (d.authChoices)![] as choice>
  <p><label><input type="radio" name="authChoice" value="${choice.authTypeUuid}" required<#if choice?is_first> checked</#if>>
  <strong>${choice.name!}</strong><#if choice.description?has_content> - ${choice.description}</#if></label></p>
</#list>
  <p><button type="submit">${m.getMessage("ui.login.continue", loc)}</button></p>
</form>
</body>
</html>
