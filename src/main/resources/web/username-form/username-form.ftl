<#ftl output_format="HTML">
<#-- Username page. Data: uiUserNameFormData (UserNameFormData). Posts contextId, username, remember and
     clearIdentifierContextParam to submitUrl, as UserNameFormRenderer.parse and UserIdentifierInputResource read them. -->
<#assign d = context.get("uiUserNameFormData")>
<#assign m = context.get("uiMessageResource")>
<#assign loc = context.get("uiPreferredLocale")>
<!DOCTYPE html>
<html lang="${context.get("uiLanguage")!}">
<head>
<meta charset="UTF-8">
<title>${m.getMessage("ui.login.title", loc)}</title>
</head>
<body>
<h1>${m.getMessage("ui.login.title", loc)}</h1>
<#if d.errorKey?has_content>
<p role="alert">${m.getMessage(d.errorKey, loc)}</p>
</#if>
<form method="post" action="${d.submitUrl}">
  <input type="hidden" name="contextId" value="${d.contextId!}">
  <#if d.clearIdentifierContextParam?has_content>
  <input type="hidden" name="clearIdentifierContextParam" value="${d.clearIdentifierContextParam}">
  </#if>
  <#assign hint = (d.userNameHintText?has_content)?then(d.userNameHintText!, m.getMessage(d.userNameHintKey, loc))>
  <p><label for="username">${hint}</label><br>
  <input type="text" id="username" name="username" placeholder="${hint}" autocomplete="username" autofocus required></p>
  <p><label><input type="checkbox" name="remember" value="true"> ${m.getMessage("ui.login.remember", loc)}</label></p>
  <p><button type="submit">${m.getMessage("ui.login.next", loc)}</button></p>
</form>
</body>
</html>
