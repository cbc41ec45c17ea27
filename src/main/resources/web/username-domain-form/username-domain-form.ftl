<#ftl output_format="HTML">
<#-- Domain choice for a known username. Data: uiUserNameDomainFormData (UserNameDomainFormData). Posts contextId,
     username and selectedDomain to submitUrl, as UserNameDomainFormRenderer.parse and
     DomainSelectionWithUsernameResource read them. Unless hideChangeUsernameLink is set, a second form lets the user
     send a different username to the username input path (submitUrl without its "/domain" ending). -->
<#assign d = context.get("uiUserNameDomainFormData")>
<#assign m = context.get("uiMessageResource")>
<#assign loc = context.get("uiPreferredLocale")>
<!DOCTYPE html>
<html lang="${context.get("uiLanguage")!}">
<head>
<meta charset="UTF-8">
<title>${m.getMessage("ui.login.title", loc)}</title>
</head>
<body>
<h1>${m.getMessage("ui.login.domain.title", loc)}</h1>
<form method="post" action="${d.submitUrl}">
  <input type="hidden" name="contextId" value="${d.contextId!}">
  <input type="hidden" name="username" value="${d.userName!}">
  <p>${m.getMessage("ui.login.username.label", loc)}: <strong>${d.userName!}</strong></p>
  <p><label for="selectedDomain">${m.getMessage("ui.login.domain.label", loc)}</label><br>
  <select id="selectedDomain" name="selectedDomain" required>
  <#list (d.domainDisplayNames)!{} as domain, displayName>
    <option value="${domain}">${displayName!domain}</option>
  </#list>
  </select></p>
  <p><button type="submit">${m.getMessage("ui.login.next", loc)}</button></p>
</form>
<#if !(d.hideChangeUsernameLink!false)>
<form method="post" action="${d.submitUrl?remove_ending("/domain")}">
  <input type="hidden" name="contextId" value="${d.contextId!}">
  <#if d.clearIdentifierContextParam?has_content>
  <input type="hidden" name="clearIdentifierContextParam" value="${d.clearIdentifierContextParam}">
  </#if>
  <p><label for="otherUsername">${m.getMessage("ui.login.change.username", loc)}</label><br>
  <input type="text" id="otherUsername" name="username" autocomplete="username" required>
  <button type="submit">${m.getMessage("ui.login.next", loc)}</button></p>
</form>
</#if>
</body>
</html>
