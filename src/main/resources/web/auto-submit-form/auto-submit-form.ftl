<#ftl output_format="HTML">
<#-- Form that posts itself. Data: uiAutoSubmitFormData (AutoSubmitForm): every formData entry becomes a hidden field
     posted to submitUrl. Without script the user submits it. -->
<#assign d = context.get("uiAutoSubmitFormData")>
<#assign m = context.get("uiMessageResource")>
<#assign loc = context.get("uiPreferredLocale")>
<!DOCTYPE html>
<html lang="${context.get("uiLanguage")!}">
<head>
<meta charset="UTF-8">
<title>${m.getMessage("ui.login.title", loc)}</title>
</head>
<body>
<form id="autoSubmitForm" method="post" action="${d.submitUrl}">
<#list (d.formData)!{} as name, value>
  <input type="hidden" name="${name}" value="${value!}">
</#list>
  <noscript><p><button type="submit">${m.getMessage("ui.login.continue", loc)}</button></p></noscript>
</form>
<script nonce="${context.get("uiNonce")!}">document.getElementById("autoSubmitForm").submit();</script>
</body>
</html>
