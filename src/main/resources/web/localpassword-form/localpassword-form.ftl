<#ftl output_format="HTML">
<#-- Local password sign-in. Data: uiLocalPasswordFormData (LocalPasswordFormData). Posts loginContext, username,
     password and numAttempted to signInUrl, as LocalPasswordFormRenderer.parse reads them. -->
<#assign d = context.get("uiLocalPasswordFormData")>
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
<form method="post" action="${d.signInUrl}">
  <input type="hidden" name="loginContext" value="${d.loginContext!}">
  <input type="hidden" name="numAttempted" value="${d.numAttempted!}">
  <p><label for="username">${m.getMessage("ui.login.username.label", loc)}</label><br>
  <input type="text" id="username" name="username" autocomplete="username" autofocus required></p>
  <p><label for="password">${m.getMessage("ui.login.password.label", loc)}</label><br>
  <input type="password" id="password" name="password" autocomplete="current-password" required></p>
  <p><button type="submit">${m.getMessage("ui.login.signin", loc)}</button></p>
</form>
</body>
</html>
